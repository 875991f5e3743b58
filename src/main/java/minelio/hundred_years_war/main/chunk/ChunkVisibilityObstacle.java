/*
 * Describes a rectangle of chunk coordinates whose bounds are inclusive on all four sides. It can
 * be built as the bounding box of a set of chunk keys. It can be tested against a square window
 * around a chunk, or against a range whose sides may each be open.
 */
package minelio.hundred_years_war.main.chunk;

import java.util.Collection;

import net.minecraft.world.level.ChunkPos;

public record ChunkVisibilityObstacle(
        int minChunkX,
        int maxChunkX,
        int minChunkZ,
        int maxChunkZ
) {
    /**
     * A single-chunk box has min equal to max, so only strictly inverted bounds are rejected.
     */
    public ChunkVisibilityObstacle {
        if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) {
            throw new IllegalArgumentException("Invalid visibility obstacle bounds");
        }
    }

    /**
     * Returns null for a null or empty collection and for one holding only null keys. Otherwise it
     * returns the smallest box covering every key: for example, chunks (2,5) and (-1,7) give x
     * -1..2 and z 5..7.
     */
    public static ChunkVisibilityObstacle fromChunks(Collection<Long> chunkKeys) {
        if (chunkKeys == null || chunkKeys.isEmpty()) {
            return null;
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Long boxedKey : chunkKeys) {
            if (boxedKey == null) {
                continue;
            }
            ChunkPos pos = new ChunkPos(boxedKey);
            minX = Math.min(minX, pos.x);
            maxX = Math.max(maxX, pos.x);
            minZ = Math.min(minZ, pos.z);
            maxZ = Math.max(maxZ, pos.z);
        }
        // Only null keys were present
        return minX == Integer.MAX_VALUE ? null : new ChunkVisibilityObstacle(minX, maxX, minZ, maxZ);
    }

    public boolean intersectsWindow(ChunkPos center, int radius) {
        // A negative radius is treated as zero, so the window is just the centre chunk. For
        // example, centre (10,10) with radius 2 covers x 8..12 and z 8..12, both inclusive.
        int safeRadius = Math.max(0, radius);
        return maxChunkX >= center.x - safeRadius
                && minChunkX <= center.x + safeRadius
                && maxChunkZ >= center.z - safeRadius
                && minChunkZ <= center.z + safeRadius;
    }

    // A null bound means that side is unbounded; east and south are exclusive
    public boolean intersectsVisibleRange(Integer west, Integer east, Integer north, Integer south) {
        // For example, west 0 and east 4 cover chunks 0..3, so an obstacle starting at minChunkX 4
        // does not intersect.
        return (west == null || maxChunkX >= west)
                && (east == null || minChunkX < east)
                && (north == null || maxChunkZ >= north)
                && (south == null || minChunkZ < south);
    }
}
