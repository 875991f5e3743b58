// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.BlockGetter: only what this mod calls.
package net.minecraft.world.level;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /**
     * Always 0 here, unlike the game, which gives the light that the block state at the position
     * emits.
     */
    default int getLightEmission(BlockPos pos) { return 0; }

    default int getMaxLightLevel() { return 15; }

    /**
     * Walks the blocks along the segment (a voxel traversal) and returns the first hit on a
     * block's shape as the context picks it (collision or outline, and fluids if asked).
     */
    default BlockHitResult clip(ClipContext context) {
        return traverseBlocks(context.getFrom(), context.getTo(), context,
                (ctx, pos) -> clipBlock(ctx, pos.immutable(), ctx.getFrom(), ctx.getTo()),
                ctx -> {
                    Vec3 d = ctx.getFrom().subtract(ctx.getTo());
                    return BlockHitResult.miss(ctx.getTo(), Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(ctx.getTo()));
                });
    }

    /**
     * Walks the blocks the segment passes through, in order (a voxel traversal), and returns the
     * first non-null result of the hit function, or the miss function's result.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, java.util.function.BiFunction<C, BlockPos, T> hitFunction,
                                   java.util.function.Function<C, T> missFunction) {
        if (from.equals(to)) return missFunction.apply(context);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1.0 - (from.x - Math.floor(from.x)) : from.x - Math.floor(from.x));
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1.0 - (from.y - Math.floor(from.y)) : from.y - Math.floor(from.y));
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1.0 - (from.z - Math.floor(from.z)) : from.z - Math.floor(from.z));
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, y, z);
        T result = hitFunction.apply(context, cursor);
        if (result != null) return result;
        int guard = 0;
        // The walk stops after 16384 steps here, a cap the game's traversal does not have.
        while ((x != endX || y != endY || z != endZ) && guard++ < 16384) {
            double entered;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                entered = tMaxX;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                entered = tMaxY;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                entered = tMaxZ;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
            if (entered > 1.0) break;
            result = hitFunction.apply(context, cursor.set(x, y, z));
            if (result != null) return result;
        }
        return missFunction.apply(context);
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = context.getBlockShape(state, this, pos);
        BlockHitResult best = clipShape(shape, pos, from, to);
        if (context.isFluidIncluded(getFluidState(pos))) {
            FluidState fluid = getFluidState(pos);
            // The fluid box reaches only the fluid's own height here, even with the same fluid
            // above, where the game's fluid shape fills the whole block.
            VoxelShape fluidShape = net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0, 1, fluid.getOwnHeight(), 1);
            BlockHitResult fluidHit = clipShape(fluidShape, pos, from, to);
            if (fluidHit != null && (best == null || from.distanceToSqr(fluidHit.getLocation()) < from.distanceToSqr(best.getLocation()))) {
                best = fluidHit;
            }
        }
        return best;
    }

    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : shape.toAabbs()) {
            AABB moved = box.move(pos);
            // A ray that starts inside the shape hits it where it starts, facing back along the ray.
            boolean inside = moved.contains(from);
            Optional<Vec3> hit = inside ? Optional.of(from) : moved.clip(from, to);
            if (hit.isPresent()) {
                double d = from.distanceToSqr(hit.get());
                if (d < bestDist) {
                    bestDist = d;
                    Direction face = inside ? Direction.getNearest(from.x - to.x, from.y - to.y, from.z - to.z) : faceOf(moved, hit.get());
                    best = new BlockHitResult(hit.get(), face, pos, inside);
                }
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
