package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Client-to-server reply to HywNaturalGenerationLightCompletePacket: the client has marked the
 * region's render sections for rebuild. It carries the region id from that packet.
 */
public record HywNaturalGenerationLightReadyAckPacket(UUID regionId) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "hyw_natural_generation_light_ready_ack"
    );

    public void encode(FriendlyByteBuf buf) {
        // regionId must not be null; writeUUID reads both halves of the id and throws on null.
        buf.writeUUID(regionId);
    }

    public static HywNaturalGenerationLightReadyAckPacket decode(FriendlyByteBuf buf) {
        return new HywNaturalGenerationLightReadyAckPacket(buf.readUUID());
    }

    /**
     * Nothing on the server waits on this acknowledgement; it is recorded in the natural
     * generation debug log so the round trip can be followed.
     */
    public void handle(Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With the debug flag off, the acknowledgement is received and dropped without any
            // effect.
            if (player != null && HywLogger.ENABLE_NATURAL_GENERATION_DEBUG) {
                HywLogger.LOGGER.info("Natural generation light ready ack | player={} | region={}",
                        player.getGameProfile().getName(), regionId);
            }
        });
        // Marked handled at once, before the queued log line runs.
        context.setPacketHandled(true);
    }
}
