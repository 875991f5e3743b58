/*
 * Stores a set of hidden chunk keys for each dimension; callers replace, add to or remove from
 * these sets. It answers whether a world-space box touches a hidden chunk, and which hidden chunk
 * columns the box touches. A dimension with no hidden chunks has no map entry: both replace with
 * an empty collection and a remove that empties the set drop it. Box queries turn block
 * coordinates into chunk coordinates by flooring and shifting right by four.
 */
package minelio.hundred_years_war.main.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class HiddenChunkIndex {
    // Keeps the max edge of a box exclusive when mapping it to chunks
    private static final double MAX_EPSILON = 1.0E-7;

    /**
     * Insertion-ordered map; a dimension is present only while its set holds at least one key.
     */
    private final Map<ResourceKey<Level>, LongOpenHashSet> hiddenChunksByDimension = new LinkedHashMap<>();

    public void replace(ResourceKey<Level> dimension, Collection<Long> chunkKeys) {
        if (dimension == null) {
            return;
        }
        if (chunkKeys == null || chunkKeys.isEmpty()) {
            this.hiddenChunksByDimension.remove(dimension);
            return;
        }

        // A new set is built from the keys, and it replaces any earlier set for the dimension
        // wholesale.
        LongOpenHashSet hiddenChunks = new LongOpenHashSet(chunkKeys);
        this.hiddenChunksByDimension.put(dimension, hiddenChunks);
    }

    public void add(ResourceKey<Level> dimension, Collection<Long> chunkKeys) {
        if (dimension == null || chunkKeys == null || chunkKeys.isEmpty()) {
            return;
        }

        // The set is created on the first add for a dimension.
        this.hiddenChunksByDimension
                .computeIfAbsent(dimension, ignored -> new LongOpenHashSet())
                .addAll(chunkKeys);
    }

    public void remove(ResourceKey<Level> dimension, Collection<Long> chunkKeys) {
        if (dimension == null || chunkKeys == null || chunkKeys.isEmpty()) {
            return;
        }

        LongOpenHashSet hiddenChunks = this.hiddenChunksByDimension.get(dimension);
        if (hiddenChunks == null) {
            return;
        }

        hiddenChunks.removeAll(chunkKeys);
        // Dropping the emptied set keeps the rule that only dimensions with hidden chunks have
        // entries.
        if (hiddenChunks.isEmpty()) {
            this.hiddenChunksByDimension.remove(dimension);
        }
    }

    public boolean contains(ResourceKey<Level> dimension, long chunkKey) {
        if (dimension == null) {
            return false;
        }

        LongOpenHashSet hiddenChunks = this.hiddenChunksByDimension.get(dimension);
        return hiddenChunks != null && hiddenChunks.contains(chunkKey);
    }

    public boolean intersects(ResourceKey<Level> dimension, AABB bounds) {
        if (dimension == null || bounds == null) {
            return false;
        }

        LongOpenHashSet hiddenChunks = this.hiddenChunksByDimension.get(dimension);
        if (hiddenChunks == null || hiddenChunks.isEmpty()) {
            return false;
        }

        // The arithmetic shift floors negative values too: minX -0.5 floors to -1, and -1 >> 4
        // gives chunk -1. For the max edge, maxX 16.0 becomes 15.9999999, floors to 15 and maps to
        // chunk 0, so a box ending exactly on a boundary does not reach the next chunk. A
        // zero-width box lying on a boundary gets a max below its min and scans nothing.
        int minChunkX = Mth.floor(bounds.minX) >> 4;
        int minChunkZ = Mth.floor(bounds.minZ) >> 4;
        int maxChunkX = Mth.floor(bounds.maxX - MAX_EPSILON) >> 4;
        int maxChunkZ = Mth.floor(bounds.maxZ - MAX_EPSILON) >> 4;

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (hiddenChunks.contains(ChunkPos.asLong(chunkX, chunkZ))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each column spans the full 16x16 chunk horizontally and minY..maxY vertically; it is not
     * clipped to the box. An empty or inverted Y range returns an empty list. The result is
     * immutable.
     */
    public List<AABB> collectIntersectingChunkColumns(ResourceKey<Level> dimension, AABB bounds, int minY, int maxY) {
        if (dimension == null || bounds == null || minY >= maxY) {
            return List.of();
        }

        LongOpenHashSet hiddenChunks = this.hiddenChunksByDimension.get(dimension);
        if (hiddenChunks == null || hiddenChunks.isEmpty()) {
            return List.of();
        }

        int minChunkX = Mth.floor(bounds.minX) >> 4;
        int minChunkZ = Mth.floor(bounds.minZ) >> 4;
        int maxChunkX = Mth.floor(bounds.maxX - MAX_EPSILON) >> 4;
        int maxChunkZ = Mth.floor(bounds.maxZ - MAX_EPSILON) >> 4;

        List<AABB> columns = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!hiddenChunks.contains(ChunkPos.asLong(chunkX, chunkZ))) {
                    continue;
                }
                columns.add(new AABB(
                        chunkX << 4,
                        minY,
                        chunkZ << 4,
                        (chunkX + 1) << 4,
                        maxY,
                        (chunkZ + 1) << 4
                ));
            }
        }
        return List.copyOf(columns);
    }

    public Set<Long> snapshot(ResourceKey<Level> dimension) {
        if (dimension == null) {
            return Set.of();
        }

        LongOpenHashSet hiddenChunks = this.hiddenChunksByDimension.get(dimension);
        if (hiddenChunks == null || hiddenChunks.isEmpty()) {
            return Set.of();
        }
        // An immutable copy, so later changes to the index do not show through it.
        return Set.copyOf(hiddenChunks);
    }

    public void clear() {
        this.hiddenChunksByDimension.clear();
    }
}
