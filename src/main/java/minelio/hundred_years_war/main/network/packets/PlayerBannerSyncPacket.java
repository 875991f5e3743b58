/*
 * Server-to-client packet carrying one banner stack, which is handed to
 * ClientPacketHandler.onPlayerBannerSync on receipt. encode and decode use LegacyItemStackBuffer.
 * The constructor runs PlayerBannerHelper.sanitizeBanner, so the stack is sanitized both when
 * built for sending and when rebuilt by decode.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.banner.PlayerBannerHelper;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class PlayerBannerSyncPacket {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "player_banner_sync");

    private final ItemStack bannerStack;

    public PlayerBannerSyncPacket(ItemStack bannerStack) {
        // Runs on both sides, because decode also goes through this constructor.
        this.bannerStack = PlayerBannerHelper.sanitizeBanner(bannerStack);
    }

    public static void encode(PlayerBannerSyncPacket packet, FriendlyByteBuf buffer) {
        LegacyItemStackBuffer.writeItem(buffer, packet.bannerStack);
    }

    public static PlayerBannerSyncPacket decode(FriendlyByteBuf buffer) {
        return new PlayerBannerSyncPacket(LegacyItemStackBuffer.readItem(buffer));
    }

    private static void handlePacket(PlayerBannerSyncPacket packet) {
        ClientPacketHandler.onPlayerBannerSync(packet);
    }

    public static void handle(PlayerBannerSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The hook is queued and then invoked only when running on Dist.CLIENT. The packet is
        // marked handled immediately after queuing.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)));
        context.setPacketHandled(true);
    }

    public ItemStack getBannerStack() {
        // The copy keeps the packet's stack unchanged by callers.
        return bannerStack.copy();
    }
}
