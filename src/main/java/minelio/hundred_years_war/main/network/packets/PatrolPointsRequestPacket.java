/*
 * Client asks the server for a combat entity's patrol points by UUID, and the server answers the
 * same player with a PatrolPointsPacket. The sender is read before queueing. The queued task looks
 * the entity up in the sender's own level through EntityAccessor. A reply is sent only when that
 * entity is a BaseCombatEntity with at least one patrol point.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class PatrolPointsRequestPacket {
    private final UUID entityUUID;

    public PatrolPointsRequestPacket(UUID entityUUID) {
        this.entityUUID = entityUUID;
    }

    public static void encode(PatrolPointsRequestPacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.entityUUID);
    }

    public static PatrolPointsRequestPacket decode(FriendlyByteBuf buf) {
        UUID entityUUID = buf.readUUID();
        return new PatrolPointsRequestPacket(entityUUID);
    }

    public static void handle(PatrolPointsRequestPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Captured outside the queued task and then used inside it; a null sender makes the task
        // do nothing.
        ServerPlayer player = context.getSender();

        context.enqueueWork(() -> {
            if (player != null) {
                // Only the sender's level is searched, so an entity in another level returns null
                // and gets no reply.
                ServerLevel world = (ServerLevel) ((EntityAccessor) player).getLevel();
                Entity entity = world.getEntity(msg.entityUUID);

                if (entity instanceof BaseCombatEntity baseEntity) {
                    List<BlockPos> patrolPoints = baseEntity.getPatrolPoints();

                    // With an empty list no packet is sent, so the client receives nothing rather
                    // than an empty list.
                    if (!patrolPoints.isEmpty()) {
                        // The entity's list is handed over as is, and it is serialized when the
                        // response is encoded.
                        PatrolPointsPacket responsePacket = new PatrolPointsPacket(msg.entityUUID, patrolPoints);
                        ServerPacketHandler.sendToPlayer(responsePacket, player);
                    }
                }
            }
        });
        context.setPacketHandled(true);
    }
}
