/*
 * Turns a raycast hit into the block position a command should act on. A miss maps to the block
 * containing the hit point, and a top or bottom face maps to the hit block itself. A side face
 * normally maps one block out from that face and one block down. The exception is a block whose
 * collision shape is below full height and has a top surface over its center, which is targeted
 * directly.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 方块命令目标解析工具。
 */
public final class BlockTargetingHelper {

    private BlockTargetingHelper() {
    }

    /**
     * 将射线检测结果解析为命令执行位置。
     * <p>
     * 横向面命中时返回命中面前方一格再向下一格的位置；
     * 顶面/底面命中使用实际命中的方块位置。
     */
    public static BlockPos resolveCommandTargetPos(BlockHitResult hitResult) {
        // Without a level, hasPartialWalkableTop returns false, so side hits always take the
        // offset-and-down position.
        return resolveCommandTargetPos(null, hitResult);
    }

    /**
     * 将射线检测结果解析为命令执行位置。
     * <p>
     * 当横向命中的方块存在非完整高度且居中的顶面时，
     * 直接以该方块为目标。
     */
    public static BlockPos resolveCommandTargetPos(BlockGetter level, BlockHitResult hitResult) {
        if (hitResult == null) {
            return null;
        }
        if (hitResult.getType() == HitResult.Type.MISS) {
            // A miss has no meaningful block position, so the hit location is rounded down to its
            // containing block instead.
            return BlockPos.containing(hitResult.getLocation());
        }

        BlockPos blockPos = hitResult.getBlockPos();
        Direction face = hitResult.getDirection();
        if (face == null || !face.getAxis().isHorizontal()) {
            return blockPos;
        }

        if (hasPartialWalkableTop(level, blockPos)) {
            return blockPos;
        }

        // Hitting the east face of the block at (10, 64, 5) gives (11, 63, 5).
        return blockPos.relative(face).below();
    }

    /**
     * 判断方块碰撞形状是否不是完整高度，且在中心列暴露了上表面。
     */
    private static boolean hasPartialWalkableTop(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        BlockState state = level.getBlockState(pos);

        VoxelShape shape = state.getCollisionShape(level, pos);
        // Shapes with no collision, such as non-colliding blocks, are never treated as walkable
        // tops.
        if (shape.isEmpty()) {
            return false;
        }

        for (AABB box : shape.toAabbs()) {
            // A box counts as partial if it starts above the floor or ends below the top, with a
            // small tolerance; a full 0-to-1 cube never passes. The first partial box sends the
            // whole shape to the center test.
            if (box.minY > 0.0001 || box.maxY < 0.9999) {
                return hasCenteredTopSurface(shape);
            }
        }

        return false;
    }

    /**
     * 判断 collision shape 是否在块中心列暴露了向上的有效表面。
     */
    private static boolean hasCenteredTopSurface(VoxelShape shape) {
        for (AABB box : shape.toAabbs()) {
            // Boxes that end at the floor provide no upward surface and are skipped.
            if (box.maxY <= 0.0001) {
                continue;
            }
            // The block center (0.5, 0.5) must lie strictly inside the box's horizontal footprint.
            // A bottom slab box spanning 0 to 1 in x and z passes, as does a post from 0.375 to
            // 0.625.
            if (0.5 > box.minX + 0.0001
                    && 0.5 < box.maxX - 0.0001
                    && 0.5 > box.minZ + 0.0001
                    && 0.5 < box.maxZ - 0.0001) {
                return true;
            }
        }
        return false;
    }
}
