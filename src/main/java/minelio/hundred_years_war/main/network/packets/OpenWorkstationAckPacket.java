/*
 * Client-to-server acknowledgment for a workstation open request, carrying only the request UUID.
 * encode and decode write and read that UUID in the same order. handle defers
 * ServerPacketHandler.handleWorkstationAck with the packet, then marks it handled.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class OpenWorkstationAckPacket {
    /**
     * Exposed through getRequestId so the server handler can match the acknowledgment.
     */
    private final UUID requestId;

    public OpenWorkstationAckPacket(UUID requestId) {
        this.requestId = requestId;
    }

    public static void encode(OpenWorkstationAckPacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.requestId);
    }

    public static OpenWorkstationAckPacket decode(FriendlyByteBuf buf) {
        UUID requestId = buf.readUUID();
        return new OpenWorkstationAckPacket(requestId);
    }

    public static void handle(OpenWorkstationAckPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Deferred through the context's work queue; the packet is marked handled before that work
        // runs.
        context.enqueueWork(() -> ServerPacketHandler.handleWorkstationAck(msg));
        context.setPacketHandled(true);
    }

    public UUID getRequestId() {
        return requestId;
    }
}
