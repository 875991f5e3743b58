/*
 * Block tests for vertical movement: which blocks count as ladders, whether a column of cells is
 * free for an entity's height, and where a downward move may end. Climbable means the climbable
 * tag minus the vine family. Column passability reuses the trapdoor ladder-traversal rule, so air,
 * ladders, open trapdoors and wooden trapdoors all count as free. findDownwardTarget walks down
 * one cell at a time and returns the first ladder cell, ladder entry or sturdy landing. It stops
 * with null at the first blocked column, below the build floor, or past the fall limit.
 * canDescendDirectly builds on that search, accepting a target only if it is the first one found.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class VerticalTraversalHelper {
    private VerticalTraversalHelper() {
        // Утилитный класс.
    }

    public static boolean isPathfindingClimbable(BlockState state) {
        // Null is never climbable; vines in the climbable tag are excluded.
        return state != null && state.is(BlockTags.CLIMBABLE) && !isIgnoredVine(state);
    }

    // Вьюнки не считаются лестницей при поиске пути.
    public static boolean isIgnoredVine(BlockState state) {
        return state != null && (state.is(Blocks.VINE)
            || state.is(Blocks.CAVE_VINES)
            || state.is(Blocks.CAVE_VINES_PLANT)
            || state.is(Blocks.TWISTING_VINES)
            || state.is(Blocks.TWISTING_VINES_PLANT)
            || state.is(Blocks.WEEPING_VINES)
            || state.is(Blocks.WEEPING_VINES_PLANT));
    }

    public static boolean hasClimbableBelow(BlockGetter level, BlockPos fromPos, int maxFallDistance) {
        if (level == null || fromPos == null) {
            return false;
        }

        // The limit is at least 1, so zero or negative distances still check the cell directly
        // below. Example: limit 3 from y 70 checks 69, 68 and 67.
        int limit = Math.max(1, maxFallDistance);
        int minY = level.getMinBuildHeight();
        for (int drop = 1; drop <= limit; drop++) {
            BlockPos checkPos = fromPos.below(drop);
            if (checkPos.getY() < minY) {
                break;
            }
            if (isPathfindingClimbable(level.getBlockState(checkPos))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPassableLadderEntry(BlockGetter level, BlockPos pos, int entityHeight) {
        // An entry needs a free column from pos up and a climbable block directly under pos.
        return level != null
            && pos != null
            && hasPassableColumn(level, pos, entityHeight)
            && isPathfindingClimbable(level.getBlockState(pos.below()));
    }

    public static boolean isLadderTraversalCell(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        // Any trapdoor, open or closed, counts when a climbable block sits directly above or below
        // it, as in a trapdoor capping a ladder shaft.
        return isPathfindingClimbable(state)
            || (TrapdoorPathingHelper.isTrapdoor(state)
            && (isPathfindingClimbable(level.getBlockState(pos.below()))
            || isPathfindingClimbable(level.getBlockState(pos.above()))));
    }

    public static boolean isStandableLanding(BlockGetter level, BlockPos pos, int entityHeight) {
        if (level == null || pos == null || !hasPassableColumn(level, pos, entityHeight)) {
            return false;
        }

        BlockPos belowPos = pos.below();
        // The landing needs a free column and a block below whose top face is sturdy.
        return level.getBlockState(belowPos).isFaceSturdy(level, belowPos, Direction.UP);
    }

    // Ищет ближайшую цель спуска без перепрыгивания через твердые слои поверхности.
    public static BlockPos findDownwardTarget(BlockGetter level, BlockPos fromPos, int entityHeight, int maxFallDistance) {
        if (level == null || fromPos == null) {
            return null;
        }

        int limit = Math.max(1, maxFallDistance);
        int minY = level.getMinBuildHeight();
        for (int drop = 1; drop <= limit; drop++) {
            BlockPos candidate = fromPos.below(drop);
            if (candidate.getY() < minY) {
                break;
            }
            // A blocked column ends the search with null instead of trying deeper cells.
            if (!hasPassableColumn(level, candidate, entityHeight)) {
                return null;
            }

            BlockState state = level.getBlockState(candidate);
            // Example with height 2 from y 70: candidate 69 needs 69 and 70 free; if 68 has a
            // sturdy top, 69 is returned, otherwise the scan moves to 68.
            if (isPathfindingClimbable(state)
                || isPassableLadderEntry(level, candidate, entityHeight)
                || isStandableLanding(level, candidate, entityHeight)) {
                return candidate;
            }
        }
        return null;
    }

    public static boolean canDescendDirectly(BlockGetter level, BlockPos fromPos, BlockPos targetPos, int entityHeight, int maxFallDistance) {
        BlockPos next = findDownwardTarget(level, fromPos, entityHeight, maxFallDistance);
        // A deeper targetPos behind a nearer valid target yields false, because only the first
        // target found is compared.
        return next != null && next.equals(targetPos);
    }

    public static boolean hasPassableColumn(BlockGetter level, BlockPos pos, int entityHeight) {
        if (level == null || pos == null) {
            return false;
        }

        // Height is at least 1; height 2 checks pos and the cell above it.
        int height = Math.max(1, entityHeight);
        for (int dy = 0; dy < height; dy++) {
            BlockPos checkPos = pos.above(dy);
            if (!isPassableCell(level.getBlockState(checkPos))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPassableCell(BlockState state) {
        // Uses the ladder-traversal rule, so closed wooden trapdoors count as free cells in
        // columns.
        return TrapdoorPathingHelper.isPassableForLadderTraversal(state);
    }
}
