/*
 * Tells the client which chunks of one dimension should be shown again, as a dimension key and a
 * set of long chunk keys. The compact constructor turns null into an empty set and otherwise
 * copies the input into an unmodifiable set with Set.copyOf. handle queues
 * ClientPacketHandler.onHywHiddenChunkRemove with this record.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * Incrementally restores hidden-area visibility for the given chunks in a dimension.
 */
public record HywHiddenChunkRemovePacket(
        ResourceKey<Level> dimension,
        Set<Long> chunkKeys
) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "hyw_hidden_chunks_remove");

    public HywHiddenChunkRemovePacket {
        // Set.copyOf throws on null elements, so a set that contains null fails at construction;
        // the caller's set is copied into an unmodifiable one.
        chunkKeys = chunkKeys == null ? Set.of() : Set.copyOf(chunkKeys);
    }

    public void encode(FriendlyByteBuf buf) {
        // Only the dimension's resource location is sent, and decode rebuilds the key under
        // Registries.DIMENSION.
        buf.writeResourceLocation(dimension.location());
        buf.writeVarInt(chunkKeys.size());
        for (long chunkKey : chunkKeys) {
            buf.writeLong(chunkKey);
        }
    }

    public static HywHiddenChunkRemovePacket decode(FriendlyByteBuf buf) {
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buf.readResourceLocation());
        int size = buf.readVarInt();
        // Duplicate keys read from the buffer collapse into one entry.
        Set<Long> chunkKeys = new LinkedHashSet<>(size);
        for (int i = 0; i < size; i++) {
            chunkKeys.add(buf.readLong());
        }
        return new HywHiddenChunkRemovePacket(dimension, chunkKeys);
    }

    public void handle(Supplier<PacketContext> ctx) {
        // handle is an instance method, so the queued task passes this record itself to the client
        // handler.
        ctx.get().enqueueWork(() -> ClientPacketHandler.onHywHiddenChunkRemove(this));
        ctx.get().setPacketHandled(true);
    }
}
