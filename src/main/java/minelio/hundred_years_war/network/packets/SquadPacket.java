/*
 * Holds a squad's entity UUIDs and moves them through a buffer as an int count followed by that
 * many UUIDs; decode reads the same layout encode writes. SquadSelectPacket builds one from a
 * squad's UUIDs and sends it to the player.
 */
package minelio.hundred_years_war.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

public class SquadPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "squad_packet");
    private final List<UUID> entityUUIDs;

    public SquadPacket(List<UUID> entityUUIDs) {
        this.entityUUIDs = entityUUIDs;
    }

    public List<UUID> getEntityUUIDs() {
        return entityUUIDs;
    }

    public static SquadPacket decode(class_2540 buf) {
        int size = buf.readInt();
        List<UUID> entityUUIDs = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            entityUUIDs.add(buf.method_10790());
        }
        return new SquadPacket(entityUUIDs);
    }

    public void encode(class_2540 buf) {
        buf.writeInt(entityUUIDs.size());
        for (UUID uuid : entityUUIDs) {
            buf.method_10797(uuid);
        }
    }
}
