/*
 * Sends the chunk visibility bounds of one dimension to the client, as the dimension's resource
 * location followed by whatever ChunkVisibilityBounds.encode writes. In the compact constructor a
 * null bounds becomes ChunkVisibilityBounds.UNBOUNDED, so encode always has an object to call.
 * handle queues ClientPacketHandler.onHywHiddenChunkSync with this record.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * Sends the server's chunk visibility window to the client for one dimension.
 */
public record HywHiddenChunkSyncPacket(
        ResourceKey<Level> dimension,
        ChunkVisibilityBounds bounds
) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "hyw_hidden_chunks_sync");

    public HywHiddenChunkSyncPacket {
        bounds = bounds == null ? ChunkVisibilityBounds.UNBOUNDED : bounds;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeResourceLocation(dimension.location());
        // The dimension comes first and the bounds second, the same order decode reads them in;
        // the bounds' own layout is whatever ChunkVisibilityBounds.encode and decode use.
        bounds.encode(buf);
    }

    public static HywHiddenChunkSyncPacket decode(FriendlyByteBuf buf) {
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buf.readResourceLocation());
        // Built through the compact constructor, so a decoded packet gets the same null handling
        // as one built on the sending side.
        return new HywHiddenChunkSyncPacket(dimension, ChunkVisibilityBounds.decode(buf));
    }

    public void handle(Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketHandler.onHywHiddenChunkSync(this));
        ctx.get().setPacketHandled(true);
    }
}
