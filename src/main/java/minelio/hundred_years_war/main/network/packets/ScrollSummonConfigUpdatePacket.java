/*
 * Applies a scroll-summon configuration sent by a player to that player's creative-mode settings.
 * The packet carries one ScrollSummonConfig, which the config class itself writes to and reads
 * from the buffer. handle defers the change through the packet context, and handlePacket stores
 * the config and then pushes a creative-settings sync back to the sender.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;

public class ScrollSummonConfigUpdatePacket {
    private final ScrollSummonConfig config;

    public ScrollSummonConfigUpdatePacket(ScrollSummonConfig config) {
        this.config = config;
    }

    public ScrollSummonConfig getConfig() {
        return config;
    }

    public static void encode(ScrollSummonConfigUpdatePacket packet, FriendlyByteBuf buffer) {
        packet.config.encode(buffer);
    }

    public static ScrollSummonConfigUpdatePacket decode(FriendlyByteBuf buffer) {
        return new ScrollSummonConfigUpdatePacket(ScrollSummonConfig.decode(buffer));
    }

    public static void handle(ScrollSummonConfigUpdatePacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> handlePacket(context.getSender(), packet));
        // Marked handled straight after enqueueing, whether or not the deferred work later returns
        // early.
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, ScrollSummonConfigUpdatePacket message) {
        // A missing sender or a player not in creative mode leaves the stored settings untouched
        // and gets no sync reply.
        if (player == null || !player.isCreative()) {
            return;
        }

        CreativeModeSettings.setScrollSummonConfig(player, message.getConfig());
        // The sync runs only after the store, so the reply reflects the config just saved.
        ServerPacketHandler.sendCreativeSettingsSync(player);
    }
}
