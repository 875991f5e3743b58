/*
 * Client-to-server request that stores a player's chosen banner. The constructor passes the stack
 * through PlayerBannerHelper.sanitizeBanner, so both the outgoing stack and the one rebuilt by
 * decode are sanitized. On the server, handle queues work that saves the banner under the sender's
 * UUID in PlayerBannerData and sends it back through ServerPacketHandler.sendPlayerBannerSync.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.banner.PlayerBannerData;
import minelio.hundred_years_war.main.banner.PlayerBannerHelper;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class PlayerBannerSavePacket {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "player_banner_save");

    private final ItemStack bannerStack;

    /**
     * Because decode also goes through this constructor, the server sanitizes whatever stack
     * arrives, whatever the client wrote.
     */
    public PlayerBannerSavePacket(ItemStack bannerStack) {
        this.bannerStack = PlayerBannerHelper.sanitizeBanner(bannerStack);
    }

    public static void encode(PlayerBannerSavePacket packet, FriendlyByteBuf buffer) {
        // Uses LegacyItemStackBuffer's format, which decode reads back with the matching readItem.
        LegacyItemStackBuffer.writeItem(buffer, packet.bannerStack);
    }

    public static PlayerBannerSavePacket decode(FriendlyByteBuf buffer) {
        return new PlayerBannerSavePacket(LegacyItemStackBuffer.readItem(buffer));
    }

    private static void handlePacket(ServerPlayer player, PlayerBannerSavePacket packet) {
        // Stored under the player's UUID in the data for the player's current server level. The
        // same sanitized stack is then sent back to that player.
        PlayerBannerData.get(player.serverLevel()).setBanner(player.getUUID(), packet.bannerStack);
        ServerPacketHandler.sendPlayerBannerSync(player, packet.bannerStack);
    }

    public static void handle(PlayerBannerSavePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sending player has no effect.
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public ItemStack getBannerStack() {
        // Returns a copy, so callers cannot change the stored stack.
        return bannerStack.copy();
    }
}
