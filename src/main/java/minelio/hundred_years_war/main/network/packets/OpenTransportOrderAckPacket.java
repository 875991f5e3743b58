/*
 * Client-to-server acknowledgment that a transport order open request was received, identified
 * only by its request UUID. encode and decode carry just that UUID. handle defers
 * ServerPacketHandler.handleTransportOrderAck with the whole packet, then marks it handled.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class OpenTransportOrderAckPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "open_transport_order_ack");
    /**
     * Sent as two longs by writeUUID; it is the value that getRequestId hands to the server
     * handler.
     */
    private final UUID requestId;

    public OpenTransportOrderAckPacket(UUID requestId) {
        this.requestId = requestId;
    }

    public static void encode(OpenTransportOrderAckPacket msg, FriendlyByteBuf buf) {
        buf.writeUUID(msg.requestId);
    }

    public static OpenTransportOrderAckPacket decode(FriendlyByteBuf buf) {
        UUID requestId = buf.readUUID();
        return new OpenTransportOrderAckPacket(requestId);
    }

    public static void handle(OpenTransportOrderAckPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The packet is passed whole, so the server handler reads the id through getRequestId.
        context.enqueueWork(() -> ServerPacketHandler.handleTransportOrderAck(msg));
        context.setPacketHandled(true);
    }

    public UUID getRequestId() {
        return requestId;
    }
}
