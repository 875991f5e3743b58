/*
 * Carries an entity's UUID and its list of patrol positions from server to client. encode writes
 * the UUID, an int count, then each position. decode reads the count and fills a new list. handle
 * queues handlePacket only when the reception side is the client, and handlePacket hands the
 * packet to ClientPacketHandler; elsewhere the packet is only marked handled.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public class PatrolPointsPacket {
    private final UUID entityUUID;
    /**
     * Kept by reference rather than copied, so its contents are whatever the list holds when
     * encode runs.
     */
    private final List<BlockPos> patrolPoints;

    public UUID getEntityUUID() { return entityUUID; }
    public List<BlockPos> getPatrolPoints() { return patrolPoints; }

    public PatrolPointsPacket(UUID entityUUID, List<BlockPos> patrolPoints) {
        this.entityUUID = entityUUID;
        this.patrolPoints = patrolPoints;
    }

    public static void encode(PatrolPointsPacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.entityUUID);
        // The count comes before the entries; two points, for example, are sent as the UUID, 2,
        // then the two positions.
        buf.writeInt(msg.patrolPoints.size());
        for (BlockPos pos : msg.patrolPoints) {
            buf.writeBlockPos(pos);
        }
    }

    public static PatrolPointsPacket decode(FriendlyByteBuf buf) {
        UUID entityUUID = buf.readUUID();
        // A count of zero or less skips the loop and yields an empty list.
        int size = buf.readInt();
        List<BlockPos> patrolPoints = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            patrolPoints.add(buf.readBlockPos());
        }
        return new PatrolPointsPacket(entityUUID, patrolPoints);
    }

    public static void handle(PatrolPointsPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // This direction check stops a server that receives this packet from calling client code.
        if (context.getDirection().getReceptionSide().isClient()) {
            context.enqueueWork(msg::handlePacket);
        }
        context.setPacketHandled(true);
    }

    private void handlePacket() {
        ClientPacketHandler.onPatrolPoints(this);
    }
}
