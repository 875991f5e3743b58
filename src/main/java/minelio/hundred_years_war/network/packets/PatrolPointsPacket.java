/*
 * Carries one entity's list of patrol points; the request handler in this package sends it to the
 * client as its reply. On the wire it is the entity UUID, an int count, then that many positions.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

public class PatrolPointsPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "patrol_points_packet");

    private final UUID entityUUID;
    private final List<class_2338> patrolPoints;

    public PatrolPointsPacket(UUID entityUUID, List<class_2338> patrolPoints) {
        this.entityUUID = entityUUID;
        // The list is kept by reference and getPatrolPoints returns that same list, so a caller's
        // later changes to it show up in the packet.
        this.patrolPoints = patrolPoints;
    }

    public UUID getEntityUUID() {
        return entityUUID;
    }

    public List<class_2338> getPatrolPoints() {
        return patrolPoints;
    }

    public static PatrolPointsPacket decode(class_2540 buf) {
        UUID entityUUID = buf.method_10790();
        // A count of zero or below never enters the loop and gives an empty list. The count must
        // equal the number of positions encode wrote, or every later read is misaligned.
        int size = buf.readInt();
        List<class_2338> patrolPoints = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            patrolPoints.add(buf.method_10811());
        }
        return new PatrolPointsPacket(entityUUID, patrolPoints);
    }

    public void encode(class_2540 buf) {
        buf.method_10797(entityUUID);
        buf.writeInt(patrolPoints.size());
        for (class_2338 pos : patrolPoints) {
            buf.method_10807(pos);
        }
    }
}
