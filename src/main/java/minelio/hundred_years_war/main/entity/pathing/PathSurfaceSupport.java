/*
 * Finds where an entity can stand on a block by reading its collision shape at points in the
 * block's local 0..1 x/z square. findSupportingTop is the core: for most blocks it takes the
 * highest box covering the sampled point, stairs use the whole shape's top, and copycat slabs and
 * slopes, matched by registry key, get their own handling. The public methods build on it to test
 * the centre or a multi-block footprint, or to choose a floor level. NaN means no support
 * throughout.
 */
package minelio.hundred_years_war.main.entity.pathing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PathSurfaceSupport {
    /**
     * Local sample coordinates: the centre, plus the inset of the four corner samples at 0.25 and
     * 0.75.
     */
    private static final double CENTER = 0.5;
    private static final double SAMPLE_RADIUS = 0.25;
    /**
     * A tolerance that keeps points on a box edge out of that box, and keeps tops at 0 or 1 from
     * counting as partial.
     */
    private static final double EPSILON = 1.0E-4;

    private PathSurfaceSupport() {
    }

    public static boolean hasCenterSupport(BlockGetter level, BlockPos supportPos) {
        return !Double.isNaN(findSupportingTop(level, supportPos, CENTER, CENTER));
    }

    /**
     * True only for a top strictly between 0 and 1, such as a bottom slab at 0.5; a full block
     * with top 1.0 is excluded.
     */
    public static boolean hasPartialCenterSupport(BlockGetter level, BlockPos supportPos) {
        double top = findSupportingTop(level, supportPos, CENTER, CENTER);
        return !Double.isNaN(top) && top > EPSILON && top < 1.0 - EPSILON;
    }

    public static double getCenterSupportFloorLevel(BlockGetter level, BlockPos supportPos) {
        double top = findSupportingTop(level, supportPos, CENTER, CENTER);
        return Double.isNaN(top) ? Double.NaN : supportPos.getY() + top;
    }

    /**
     * Compares the centre floors of pos and of the block below and returns the one closer to
     * entityY, with ties going to pos. If only one has support, that one is used; if neither has,
     * the result is NaN. Example: entityY 64.1 with floors 64.5 and 64.0 picks 64.0.
     */
    public static double getNearestSupportFloorLevel(BlockGetter level, BlockPos pos, double entityY) {
        if (level == null || pos == null) {
            return Double.NaN;
        }

        double currentFloor = getCenterSupportFloorLevel(level, pos);
        double belowFloor = getCenterSupportFloorLevel(level, pos.below());
        if (Double.isNaN(currentFloor)) {
            return belowFloor;
        }
        if (Double.isNaN(belowFloor)) {
            return currentFloor;
        }
        return Math.abs(entityY - currentFloor) <= Math.abs(entityY - belowFloor)
                ? currentFloor
                : belowFloor;
    }

    /**
     * Checks a width x width square of columns that starts at nodePos and extends in +x and +z. A
     * column passes if its node block is a partial-height surface at the centre and all four
     * corner samples, or if the block below supports at the centre and all four corners. A width
     * below 1 counts as 1.
     */
    public static boolean hasFootprintSupport(BlockGetter level, BlockPos nodePos, int width) {
        if (level == null || nodePos == null) {
            return false;
        }

        int footprintWidth = Math.max(1, width);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < footprintWidth; dx++) {
            for (int dz = 0; dz < footprintWidth; dz++) {
                mutable.set(nodePos.getX() + dx, nodePos.getY(), nodePos.getZ() + dz);
                if (!hasPartialSampledSupport(level, mutable) && !hasSampledSupport(level, mutable.below())) {
                    return false;
                }
            }
        }
        return true;
    }

    public static double getSupportedFloorLevel(BlockGetter level, BlockPos nodePos) {
        if (level == null || nodePos == null) {
            return Double.NaN;
        }

        // A partial-height block in the node itself (slab, slope) forms the floor; otherwise use the block below.
        double currentTop = findSupportingTop(level, nodePos, CENTER, CENTER);
        if (!Double.isNaN(currentTop) && currentTop > EPSILON && currentTop < 1.0 - EPSILON) {
            return nodePos.getY() + currentTop;
        }

        // A full-height block in the node cell, with top 1.0, is passed over here, and the floor
        // comes from below: a full block at y 63 gives 64.0.
        BlockPos supportPos = nodePos.below();
        double top = findSupportingTop(level, supportPos, CENTER, CENTER);
        if (Double.isNaN(top)) {
            return Double.NaN;
        }
        return supportPos.getY() + top;
    }

    private static boolean hasPartialSampledSupport(BlockGetter level, BlockPos supportPos) {
        return hasPartialCenterSupport(level, supportPos)
                && isPartialSupport(level, supportPos, SAMPLE_RADIUS, SAMPLE_RADIUS)
                && isPartialSupport(level, supportPos, SAMPLE_RADIUS, 1.0 - SAMPLE_RADIUS)
                && isPartialSupport(level, supportPos, 1.0 - SAMPLE_RADIUS, SAMPLE_RADIUS)
                && isPartialSupport(level, supportPos, 1.0 - SAMPLE_RADIUS, 1.0 - SAMPLE_RADIUS);
    }

    private static boolean hasSampledSupport(BlockGetter level, BlockPos supportPos) {
        return hasCenterSupport(level, supportPos)
                && !Double.isNaN(findSupportingTop(level, supportPos, SAMPLE_RADIUS, SAMPLE_RADIUS))
                && !Double.isNaN(findSupportingTop(level, supportPos, SAMPLE_RADIUS, 1.0 - SAMPLE_RADIUS))
                && !Double.isNaN(findSupportingTop(level, supportPos, 1.0 - SAMPLE_RADIUS, SAMPLE_RADIUS))
                && !Double.isNaN(findSupportingTop(level, supportPos, 1.0 - SAMPLE_RADIUS, 1.0 - SAMPLE_RADIUS));
    }

    private static boolean isPartialSupport(BlockGetter level, BlockPos supportPos, double localX, double localZ) {
        double top = findSupportingTop(level, supportPos, localX, localZ);
        return !Double.isNaN(top) && top > EPSILON && top < 1.0 - EPSILON;
    }

    /**
     * Copycat checks run before the stair check and the general sampler; an empty collision shape
     * gives NaN.
     */
    private static double findSupportingTop(BlockGetter level, BlockPos supportPos, double localX, double localZ) {
        if (level == null || supportPos == null) {
            return Double.NaN;
        }

        BlockState state = level.getBlockState(supportPos);
        VoxelShape shape = state.getCollisionShape(level, supportPos);
        if (shape.isEmpty()) {
            return Double.NaN;
        }

        if (isCopycatSlab(state)) {
            return findCopycatSlabSupportingTop(state, shape, localX, localZ);
        }

        if (isCopycatStepLikeSupport(state)) {
            double sampledTop = findSampledSupportingTop(shape, localX, localZ);
            // If no box covers the sample point, the result falls back to the shape's overall top,
            // so a slope still offers support anywhere in its cell.
            return Double.isNaN(sampledTop) ? shape.max(Direction.Axis.Y) : sampledTop;
        }

        if (state.getBlock() instanceof StairBlock) {
            // Stairs report their highest point at every sample, so a stair cell is treated as
            // flat at its top.
            return shape.max(Direction.Axis.Y);
        }

        return findSampledSupportingTop(shape, localX, localZ);
    }

    private static double findCopycatSlabSupportingTop(BlockState state, VoxelShape shape, double localX, double localZ) {
        // Only horizontal (Y-axis) copycat slabs count as support.
        if (!state.hasProperty(BlockStateProperties.AXIS) || state.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) {
            return Double.NaN;
        }
        // Uses the same fallback as slopes: the sampled box top first, then the whole shape's top.
        double sampledTop = findSampledSupportingTop(shape, localX, localZ);
        return Double.isNaN(sampledTop) ? shape.max(Direction.Axis.Y) : sampledTop;
    }

    private static boolean isCopycatSlab(BlockState state) {
        return isCopycatBlock(state, "copycat_slab");
    }

    private static boolean isCopycatStepLikeSupport(BlockState state) {
        return isCopycatBlock(state, "copycat_slope") || isCopycatBlock(state, "copycat_slope_layer");
    }

    private static boolean isCopycatBlock(BlockState state, String path) {
        if (state == null || path == null) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Matches only when the key's namespace is the fixed one checked here and its path equals
        // the given name exactly.
        return key != null && "copycats".equals(key.getNamespace()) && path.equals(key.getPath());
    }

    /**
     * Returns the highest maxY among boxes that strictly contain the point in x and z, ignoring
     * boxes whose top is at or below EPSILON, or NaN if none. Example: a bottom-slab box spanning
     * 0..1 in x and z with top 0.5, sampled at (0.25, 0.25), gives 0.5, while a point at exactly
     * 0.0 lies on the edge and is excluded.
     */
    private static double findSampledSupportingTop(VoxelShape shape, double localX, double localZ) {
        double bestTop = Double.NaN;
        for (AABB box : shape.toAabbs()) {
            if (box.maxY <= EPSILON) {
                continue;
            }
            if (localX <= box.minX + EPSILON
                    || localX >= box.maxX - EPSILON
                    || localZ <= box.minZ + EPSILON
                    || localZ >= box.maxZ - EPSILON) {
                continue;
            }
            if (Double.isNaN(bestTop) || box.maxY > bestTop) {
                bestTop = box.maxY;
            }
        }
        return bestTop;
    }
}
