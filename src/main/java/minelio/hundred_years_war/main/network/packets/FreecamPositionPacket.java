package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.FreecamStateManager;
import minelio.hundred_years_war.main.utils.FreecamTrackingHelper;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;

/**
 * Client-to-server update of the freecam camera position, so the server keeps the chunks and
 * entities around the camera in the player's view.
 */
public class FreecamPositionPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "freecam_position_packet");

    private final Vec3 position;

    public FreecamPositionPacket(Vec3 position) {
        this.position = position;
    }

    /**
     * Written as x, y, z; decode reads the doubles back in that same order.
     */
    public static void encode(FreecamPositionPacket packet, FriendlyByteBuf buf) {
        buf.writeDouble(packet.position.x);
        buf.writeDouble(packet.position.y);
        buf.writeDouble(packet.position.z);
    }

    public static FreecamPositionPacket decode(FriendlyByteBuf buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        return new FreecamPositionPacket(new Vec3(x, y, z));
    }

    public static void handle(FreecamPositionPacket packet, Supplier<PacketContext> ctx) {
        final PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            // The sender is looked up on the main thread. A clientbound arrival yields null and
            // the packet is dropped.
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }

    /**
     * Positions from players whose server-side freecam is off are ignored, since FreecamTogglePacket
     * decides who may use it. The position is clamped to the allowed range before it is stored, as
     * on enabling.
     */
    public static void handlePacket(ServerPlayer player, FreecamPositionPacket packet) {
        // Also drops positions that decoded to null or that arrive on a client level.
        if (player == null || player.level().isClientSide || packet.position == null) {
            return;
        }
        if (!FreecamStateManager.isPlayerInFreecam(player)) {
            return;
        }

        // The clamped position, not the raw one, is both stored and given to the view tracker, so
        // the two always agree.
        Vec3 position = FreecamTrackingHelper.clampToAllowedRange(player, packet.position);
        FreecamStateManager.setPlayerFreecamPosition(player, position);
        FreecamViewTracker.update(player, position);
    }

    public Vec3 getPosition() {
        return position;
    }
}
