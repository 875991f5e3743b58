/*
 * Tells the client to open a workstation screen for a block position, giving the workstation kind
 * and a request UUID. encode writes the UUID, the position and the enum in that order, and decode
 * reads them back in the same order. handle defers handlePacket behind a client-dist check, and
 * handlePacket forwards the whole packet to ClientPacketHandler, which can read it through the
 * three getters.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class OpenWorkstationSyncPacket {
    /**
     * writeEnum sends the constant's ordinal, so both sides need this same order; FISHING goes out
     * as 3, and inserting a constant earlier would shift the meaning of later ones.
     */
    public enum WorkstationType { FARMING, MINING, TRANSPORT, FISHING, LUMBER, CRAFTING, BREEDING, WAREHOUSE, SUPPLY_POINT, SPAWN_POINT }

    private final UUID requestId;
    private final BlockPos pos;
    private final WorkstationType type;

    public OpenWorkstationSyncPacket(UUID requestId, BlockPos pos, WorkstationType type) {
        this.requestId = requestId;
        this.pos = pos;
        this.type = type;
    }

    public static void encode(OpenWorkstationSyncPacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.requestId);
        // Unlike the optional fields of the transport order sync, pos and type have no presence
        // flag, so both must be non-null when encoded.
        buf.writeBlockPos(msg.pos);
        buf.writeEnum(msg.type);
    }

    public static OpenWorkstationSyncPacket decode(FriendlyByteBuf buf) {
        UUID requestId = buf.readUUID();
        BlockPos pos = buf.readBlockPos();
        WorkstationType type = buf.readEnum(WorkstationType.class);
        return new OpenWorkstationSyncPacket(requestId, pos, type);
    }

    public static void handle(OpenWorkstationSyncPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The client handler is wrapped in nested suppliers and only runs through
        // NeoForgeDistExecutor's Dist.CLIENT check.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(msg)));
        context.setPacketHandled(true);
    }

    private static void handlePacket(OpenWorkstationSyncPacket msg) {
        ClientPacketHandler.onOpenWorkstationSync(msg);
    }

    public UUID getRequestId() { return requestId; }
    public BlockPos getPos() { return pos; }
    public WorkstationType getType() { return type; }
}
