/*
 * Sends the player's current formation choice, and the last choice that was not none, to the
 * server, which stores both under the player's UUID through PlayerSettingsManager.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.PlayerSettingsManager;

public class FormationSelectionUpdatePacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "formation_selection_update");

    /**
     * Both strings are stored as received; this class does not check them.
     */
    private final String currentFormation;
    private final String lastNonNoneFormation;

    public FormationSelectionUpdatePacket(String currentFormation, String lastNonNoneFormation) {
        this.currentFormation = currentFormation;
        this.lastNonNoneFormation = lastNonNoneFormation;
    }

    public static void encode(FormationSelectionUpdatePacket packet, FriendlyByteBuf buf) {
        // Written as two UTF strings, current first, which decode reads back in the same order.
        buf.writeUtf(packet.currentFormation);
        buf.writeUtf(packet.lastNonNoneFormation);
    }

    public static FormationSelectionUpdatePacket decode(FriendlyByteBuf buf) {
        String current = buf.readUtf();
        String last = buf.readUtf();
        return new FormationSelectionUpdatePacket(current, last);
    }

    /**
     * 服务端处理包的逻辑
     */
    private static void handlePacket(ServerPlayer player, FormationSelectionUpdatePacket packet) {
        // Settings are keyed by the player's UUID rather than by the player object.
        PlayerSettingsManager.updateFormation(
                player.getUUID(),
                packet.currentFormation,
                packet.lastNonNoneFormation
        );
    }

    public static void handle(FormationSelectionUpdatePacket packet, Supplier<PacketContext> ctx) {
        final PacketContext context = ctx.get();
        // The update runs on the queued work, and is skipped when the context has no sending
        // player.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
