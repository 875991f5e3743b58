/*
 * Static trapdoor rules for navigation: which states are trapdoors, which are wooden and so
 * hand-openable, what counts as passable, and how to toggle one. Two passability tests coexist:
 * plain navigation accepts only air, while ladder traversal also accepts climbable blocks, open
 * trapdoors and wooden trapdoors even when closed. Open trapdoors block standing nodes and turn
 * TRAPDOOR cells into blocked ones.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathType;

public final class TrapdoorPathingHelper {
    private TrapdoorPathingHelper() {
        // Utility class.
    }

    public static boolean isHandOpenableTrapdoor(BlockState state) {
        return isTrapdoor(state) && state.is(BlockTags.WOODEN_TRAPDOORS);
    }

    public static boolean isUsableTrapdoor(BlockState state) {
        return isHandOpenableTrapdoor(state);
    }

    public static boolean isPassableForNavigation(BlockState state) {
        // Only air passes, so open trapdoors and other non-solid blocks still fail the headroom
        // checks that use this.
        return state.isAir();
    }

    public static boolean isPassableForLadderTraversal(BlockState state) {
        // A closed wooden trapdoor passes because it is hand-openable; a closed trapdoor of any
        // other kind fails.
        return state.isAir()
            || state.is(BlockTags.CLIMBABLE)
            || isTrapdoorOpen(state)
            || isUsableTrapdoor(state);
    }

    public static boolean blocksStandingNode(BlockGetter level, BlockPos nodePos) {
        // Null level or position answers false rather than throwing.
        if (level == null || nodePos == null) {
            return false;
        }

        // An open trapdoor in the node cell or the cell below makes the node unfit to stand on.
        return isTrapdoorOpen(level.getBlockState(nodePos))
            || isTrapdoorOpen(level.getBlockState(nodePos.below()));
    }

    // Открытый люк делает ячейку типа TRAPDOOR непроходимой.
    public static PathType adjustBlockPathType(BlockState state, PathType originalType, boolean canOpenDoors, boolean canPassDoors) {
        // A closed trapdoor keeps TRAPDOOR; any other original type is returned unchanged even for
        // trapdoor states.
        if (originalType == PathType.TRAPDOOR && isTrapdoor(state)) {
            return isTrapdoorOpen(state) ? PathType.BLOCKED : originalType;
        }

        return originalType;
    }

    public static boolean setOpen(Level level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        // Returns false with no change when the block is not a trapdoor or is already in the
        // requested state.
        if (!isTrapdoor(state) || isTrapdoorOpen(state) == open) {
            return false;
        }

        level.setBlock(pos, state.setValue(TrapDoorBlock.OPEN, Boolean.valueOf(open)), 2);
        if (state.getValue(TrapDoorBlock.WATERLOGGED)) {
            // After a waterlogged trapdoor changes state, a water tick is scheduled so the
            // contained water is updated.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return true;
    }

    public static boolean isTrapdoor(BlockState state) {
        return state.getBlock() instanceof TrapDoorBlock;
    }

    public static boolean isTrapdoorOpen(BlockState state) {
        return isTrapdoor(state) && state.getValue(TrapDoorBlock.OPEN);
    }
}
