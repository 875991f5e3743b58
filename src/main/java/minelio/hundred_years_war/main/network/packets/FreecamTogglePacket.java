/*
 * Turns server-side freecam on or off for the sending player. handle queues handlePacket. A
 * request to enable is first checked with RtsFreecamServerConfig.canUse, and a refused player is
 * switched fully off, resynced and shown a message. Enabling clamps the start point to the allowed
 * range, records the state and position in FreecamStateManager, starts view tracking there and,
 * when the server config enables it, creates a player puppet. disableServerFreecam, which is
 * public, clears the state, removes the puppet, stops view tracking and refreshes entity tracking.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.FreecamStateManager;
import minelio.hundred_years_war.main.utils.FreecamTrackingHelper;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.PuppetManager;

public class FreecamTogglePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "freecam_toggle_packet");

    private final boolean isEnabled;

    public FreecamTogglePacket(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public static void encode(FreecamTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.isEnabled);
    }

    public static FreecamTogglePacket decode(FriendlyByteBuf buf) {
        boolean isEnabled = buf.readBoolean();
        return new FreecamTogglePacket(isEnabled);
    }

    public static void handle(FreecamTogglePacket packet, Supplier<PacketContext> ctx) {
        final PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, FreecamTogglePacket packet) {
        // handlePacket is public and can be called directly, so it checks here for a null player
        // and a client-side level instead of relying on handle.
        if (player == null || player.level().isClientSide) {
            return;
        }

        if (packet.isEnabled) {
            if (!RtsFreecamServerConfig.canUse(player)) {
                rejectFreecam(player);
                return;
            }
            enableServerFreecam(player);
        } else {
            disableServerFreecam(player);
        }
    }

    private static void enableServerFreecam(ServerPlayer player) {
        // The position is clamped once, and that one value is used for both the stored freecam
        // position and the view tracker.
        Vec3 initialPosition = FreecamTrackingHelper.clampToAllowedRange(player, player.position());
        FreecamStateManager.setPlayerFreecamState(player, true);
        FreecamStateManager.setPlayerFreecamPosition(player, initialPosition);
        FreecamViewTracker.enable(player, initialPosition);
        // A puppet is created only when the server config enables player puppets.
        if (ServerModConfig.INSTANCE.isEnablePlayerPuppets()) {
            PuppetManager.createPuppetForPlayer(player);
        }
    }

    public static void disableServerFreecam(ServerPlayer player) {
        FreecamStateManager.setPlayerFreecamState(player, false);
        // The puppet is removed every time freecam is disabled, whatever the config says now, so a
        // puppet created under an earlier setting is still cleaned up.
        PuppetManager.removePuppetForPlayer(player);
        FreecamViewTracker.disable(player);
        // Entity tracking is refreshed after the view tracker is disabled, so tracking is
        // recomputed without the freecam view.
        FreecamViewTracker.refreshEntityTracking(player);
    }

    private static void rejectFreecam(ServerPlayer player) {
        // A refusal runs the full disable path, so a player who had freecam on before the
        // permission changed is switched off as well.
        disableServerFreecam(player);

        // Push the authoritative permission state to the client that just requested freecam.
        ServerPacketHandler.sendFreecamSettingsSync(player);
        // Passing true to displayClientMessage shows the message on the action bar instead of in
        // chat.
        player.displayClientMessage(Component.translatable("msg.hyw.rts_freecam.restrictedByServer"), true);
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
