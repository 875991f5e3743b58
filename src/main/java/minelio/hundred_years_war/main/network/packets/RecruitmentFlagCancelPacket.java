/*
 * Asks the server to cancel one recruitment order identified by a UUID, the packet's only payload.
 * On receipt, queued work takes the sending player, calls cancelOrder on the
 * RecruitmentOrderManager for that player's server level, and shows the returned message to the
 * player as an action-bar overlay.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.recruitment.RecruitmentOrderManager;

public class RecruitmentFlagCancelPacket {
    private final UUID orderId;
    
    public RecruitmentFlagCancelPacket(UUID orderId) {
        this.orderId = orderId;
    }
    
    public static void encode(RecruitmentFlagCancelPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.orderId);
    }
    
    public static RecruitmentFlagCancelPacket decode(FriendlyByteBuf buf) {
        return new RecruitmentFlagCancelPacket(buf.readUUID());
    }
    
    public static void handlePacket(ServerPlayer player, RecruitmentFlagCancelPacket packet) {
        // The manager is looked up from the sender's current server level, and the sending player
        // is passed along with the order id.
        RecruitmentOrderManager.CancellationResult result = RecruitmentOrderManager.get(player.serverLevel())
                .cancelOrder(player, packet.orderId);
        player.displayClientMessage(result.message(), true);
    }
    
    public static void handle(RecruitmentFlagCancelPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending ServerPlayer the work does nothing, yet the packet is still marked
            // handled below.
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
    
    public UUID getOrderId() {
        return orderId;
    }
}
