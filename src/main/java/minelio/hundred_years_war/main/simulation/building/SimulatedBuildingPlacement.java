/*
 * Holds where a simulated building sits, namely entrance, rotation, bounding corners, anchor chunk
 * and the packed keys of the chunks it needs, and round-trips them through NBT. The compact
 * constructor normalizes every input so save never meets a null, and load rebuilds through that
 * same constructor.
 */
package minelio.hundred_years_war.main.simulation.building;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public record SimulatedBuildingPlacement(BlockPos entrancePos,
                                         int rotation,
                                         BlockPos minPos,
                                         BlockPos maxPos,
                                         ChunkPos anchorChunk,
                                         Set<Long> requiredChunks) {
    public SimulatedBuildingPlacement {
        // Null positions become the origin and mutable positions are frozen with immutable, so
        // later changes to a caller's BlockPos do not reach the record.
        entrancePos = entrancePos == null ? BlockPos.ZERO : entrancePos.immutable();
        minPos = minPos == null ? BlockPos.ZERO : minPos.immutable();
        maxPos = maxPos == null ? BlockPos.ZERO : maxPos.immutable();
        anchorChunk = anchorChunk == null ? new ChunkPos(0, 0) : anchorChunk;
        // The set is copied in insertion order and wrapped as unmodifiable; a null set becomes
        // empty.
        requiredChunks = requiredChunks == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(requiredChunks));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Each position and the anchor chunk is packed into a single long, which load unpacks with
        // BlockPos.of and the ChunkPos long constructor.
        tag.putLong("entrancePos", entrancePos.asLong());
        tag.putInt("rotation", rotation);
        tag.putLong("minPos", minPos.asLong());
        tag.putLong("maxPos", maxPos.asLong());
        tag.putLong("anchorChunk", anchorChunk.toLong());
        long[] chunkKeys = requiredChunks.stream().mapToLong(Long::longValue).toArray();
        tag.putLongArray("requiredChunks", chunkKeys);
        return tag;
    }

    public static SimulatedBuildingPlacement load(CompoundTag tag) {
        // A null tag yields the same all-origin placement the constructor would produce from
        // nulls.
        if (tag == null) {
            return new SimulatedBuildingPlacement(BlockPos.ZERO, 0, BlockPos.ZERO, BlockPos.ZERO, new ChunkPos(0, 0), Set.of());
        }

        Set<Long> requiredChunks = new LinkedHashSet<>();
        for (long chunkKey : tag.getLongArray("requiredChunks")) {
            requiredChunks.add(chunkKey);
        }

        return new SimulatedBuildingPlacement(
                BlockPos.of(tag.getLong("entrancePos")),
                tag.getInt("rotation"),
                BlockPos.of(tag.getLong("minPos")),
                BlockPos.of(tag.getLong("maxPos")),
                new ChunkPos(tag.getLong("anchorChunk")),
                requiredChunks
        );
    }

    @Override
    public BlockPos entrancePos() {
        return entrancePos.immutable();
    }

    @Override
    public BlockPos minPos() {
        return minPos.immutable();
    }

    @Override
    public BlockPos maxPos() {
        return maxPos.immutable();
    }
}
