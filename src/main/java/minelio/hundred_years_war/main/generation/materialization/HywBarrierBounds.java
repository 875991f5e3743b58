/*
 * An axis-aligned rectangle in block X and Z that covers the chunk bounding box of a region's
 * hidden chunks in one dimension, with no vertical limit. from builds it from a region record, and
 * blocks and intersects test a position or a box against it.
 */
package minelio.hundred_years_war.main.generation.materialization;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public record HywBarrierBounds(
        UUID regionId,
        ResourceKey<Level> dimension,
        int minBlockX,
        int maxBlockXExclusive,
        int minBlockZ,
        int maxBlockZExclusive
) {
    /**
     * Returns null for a null region or a region with no hidden chunks. Otherwise it spans the
     * minimum and maximum chunk coordinates, so gaps between hidden chunks are covered too. For
     * example, chunks (2,3) and (4,-1) give X 32 to 80 and Z -16 to 64.
     */
    public static HywBarrierBounds from(HYWGenerationRegionRecord region) {
        if (region == null) {
            return null;
        }
        Set<Long> hiddenChunks = region.hiddenChunks();
        if (hiddenChunks == null || hiddenChunks.isEmpty()) {
            return null;
        }
        int minChunkX = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        for (long chunkKey : hiddenChunks) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            minChunkX = Math.min(minChunkX, chunkPos.x);
            maxChunkX = Math.max(maxChunkX, chunkPos.x);
            minChunkZ = Math.min(minChunkZ, chunkPos.z);
            maxChunkZ = Math.max(maxChunkZ, chunkPos.z);
        }
        return fromChunkRange(region.regionId(), region.dimension(), minChunkX, maxChunkX, minChunkZ, maxChunkZ);
    }

    /**
     * Shifting left by 4 multiplies by 16 blocks per chunk and keeps the sign (-1 << 4 is -16).
     * Adding 1 before shifting gives the exclusive far edge.
     */
    private static HywBarrierBounds fromChunkRange(
            UUID regionId,
            ResourceKey<Level> dimension,
            int minChunkX,
            int maxChunkX,
            int minChunkZ,
            int maxChunkZ
    ) {
        return new HywBarrierBounds(
                regionId,
                dimension,
                minChunkX << 4,
                (maxChunkX + 1) << 4,
                minChunkZ << 4,
                (maxChunkZ + 1) << 4
        );
    }

    /**
     * Min edges are inclusive and max edges exclusive, so with maxBlockXExclusive 80, x = 79 is
     * blocked and x = 80 is not. Y is ignored.
     */
    public boolean blocks(ResourceKey<Level> levelKey, BlockPos pos) {
        if (levelKey == null || pos == null || !dimension.equals(levelKey)) {
            return false;
        }
        return pos.getX() >= minBlockX
                && pos.getX() < maxBlockXExclusive
                && pos.getZ() >= minBlockZ
                && pos.getZ() < maxBlockZExclusive;
    }

    /**
     * Strict comparisons mean a box that only touches an edge, such as maxX equal to minBlockX,
     * does not intersect.
     */
    public boolean intersects(ResourceKey<Level> levelKey, AABB box) {
        if (levelKey == null || box == null || !dimension.equals(levelKey)) {
            return false;
        }
        return box.minX < maxBlockXExclusive
                && box.maxX > minBlockX
                && box.minZ < maxBlockZExclusive
                && box.maxZ > minBlockZ;
    }
}
