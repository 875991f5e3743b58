/*
 * Carries a dimension, a region UUID and a min/max chunk X and Z range from the sending side to
 * the client. encode writes the fields in a fixed order and decode reads them back in that same
 * order. On receipt, handle queues a call that passes the whole record to
 * ClientPacketHandler.onHywNaturalGenerationLightComplete.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public record HywNaturalGenerationLightCompletePacket(
        ResourceKey<Level> dimension,
        UUID regionId,
        int minChunkX,
        int maxChunkX,
        int minChunkZ,
        int maxChunkZ
) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "hyw_natural_generation_light_complete"
    );

    public void encode(FriendlyByteBuf buf) {
        // Only the dimension's location is written; decode rebuilds the key under
        // Registries.DIMENSION, so the registry is implied by the packet type.
        buf.writeResourceLocation(dimension.location());
        buf.writeUUID(regionId);
        buf.writeInt(minChunkX);
        buf.writeInt(maxChunkX);
        buf.writeInt(minChunkZ);
        buf.writeInt(maxChunkZ);
    }

    public static HywNaturalGenerationLightCompletePacket decode(FriendlyByteBuf buf) {
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buf.readResourceLocation());
        // Java evaluates constructor arguments left to right, so these reads consume the UUID,
        // then min X, max X, min Z and max Z, in the exact order encode wrote them.
        return new HywNaturalGenerationLightCompletePacket(
                dimension,
                buf.readUUID(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt()
        );
    }

    public void handle(Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketHandler.onHywNaturalGenerationLightComplete(this));
        // The packet is marked handled right after queuing, without waiting for the queued client
        // callback to run.
        ctx.get().setPacketHandled(true);
    }
}
