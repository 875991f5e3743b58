/*
 * Decides whether generation effects apply. Only the overworld qualifies, and within it any chunk,
 * block or bounding box that SablePlotCompat reports as inside or intersecting a plot is excluded.
 * Every check returns false for a null level or a null position before consulting SablePlotCompat,
 * so callers can pass unchecked values. The long-key overload rebuilds a ChunkPos from the packed
 * chunk key and reuses the ChunkPos check.
 */
package minelio.hundred_years_war.main.generation;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.utils.SablePlotCompat;

public final class GenerationScope {
    private GenerationScope() {
    }

    public static boolean isGenerationDimension(ResourceKey<Level> dimension) {
        // The constant is the receiver of equals, so a null dimension yields false instead of
        // throwing.
        return Level.OVERWORLD.equals(dimension);
    }

    public static boolean isGenerationLevel(Level level) {
        return level != null && isGenerationDimension(level.dimension());
    }

    public static boolean shouldAffectWorldChunk(Level level, ChunkPos chunkPos) {
        if (!isGenerationLevel(level) || chunkPos == null) {
            return false;
        }

        return !SablePlotCompat.isInSablePlot(level, chunkPos);
    }

    public static boolean shouldAffectWorldChunk(Level level, long chunkKey) {
        return shouldAffectWorldChunk(level, new ChunkPos(chunkKey));
    }

    public static boolean shouldAffectWorldBlock(Level level, BlockPos blockPos) {
        if (!isGenerationLevel(level) || blockPos == null) {
            return false;
        }

        return !SablePlotCompat.isInSablePlot(level, blockPos);
    }

    public static boolean shouldAffectWorldBounds(Level level, AABB bounds) {
        if (!isGenerationLevel(level) || bounds == null) {
            return false;
        }

        // This is an intersection test, so a box that only partly overlaps a plot is still
        // rejected.
        return !SablePlotCompat.intersectsSablePlot(level, bounds);
    }
}
