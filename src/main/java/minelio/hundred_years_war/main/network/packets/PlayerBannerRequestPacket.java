/*
 * The sender's banner sync is the only reply: handle queues work through the packet context, reads
 * the sender there, and asks ServerPacketHandler to send that player's banner. encode and decode
 * move no bytes, since the request carries nothing.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

/**
 * Client-to-server request with no payload; the server answers with the sender's saved banner
 * (PlayerBannerSyncPacket).
 */
public class PlayerBannerRequestPacket {
    public PlayerBannerRequestPacket() {
    }

    public static void encode(PlayerBannerRequestPacket packet, FriendlyByteBuf buf) {
    }

    public static PlayerBannerRequestPacket decode(FriendlyByteBuf buf) {
        return new PlayerBannerRequestPacket();
    }

    public static void handle(PlayerBannerRequestPacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sending player is dropped with no reply.
            if (player != null) {
                ServerPacketHandler.sendPlayerBannerSync(player);
            }
        });
        context.setPacketHandled(true);
    }
}
