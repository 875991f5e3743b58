/*
 * Asks the server for one entity's patrol points. The handler looks the UUID up in the player's
 * world. If it names a combat entity with at least one patrol point, it encodes a
 * PatrolPointsPacket into a new buffer and sends it back to that player only.
 */
package minelio.hundred_years_war.network.packets;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.mixins.EntityAccessor;

public class PatrolPointsRequestPacket {
    public static final class_2960 ID = new class_2960("hundred_years_war", "patrol_points_request_packet");

    private final UUID entityUUID;

    public PatrolPointsRequestPacket(UUID entityUUID) {
        this.entityUUID = entityUUID;
    }

    public UUID getEntityUUID() {
        return entityUUID;
    }

    public static PatrolPointsRequestPacket decode(class_2540 buf) {
        UUID entityUUID = buf.method_10790();
        return new PatrolPointsRequestPacket(entityUUID);
    }

    public void encode(class_2540 buf) {
        buf.method_10797(entityUUID);
    }

    public static void handle(class_3222 player, PatrolPointsRequestPacket packet) {
        class_3218 world = (class_3218) ((EntityAccessor) player).getLevel();
        class_1297 entity = world.method_14190(packet.getEntityUUID());
        if (entity instanceof BaseCombatEntity) {
            List<class_2338> patrolPoints = ((BaseCombatEntity) entity).getPatrolPoints();
            // A missing entity, a non-combat entity or an empty list produces no reply at all, so
            // the requester receives nothing rather than an empty list.
            if (!patrolPoints.isEmpty()) {
                PatrolPointsPacket responsePacket = new PatrolPointsPacket(packet.getEntityUUID(), patrolPoints);
                class_2540 responseBuf = new class_2540(Unpooled.buffer());
                // The points are written into the buffer here, so later changes to the entity's
                // live list do not change what is sent.
                responsePacket.encode(responseBuf);
                ServerPlayNetworking.send(player, PatrolPointsPacket.ID, responseBuf);
            }
        }
    }
}
