/*
 * Static helpers that let pathfinding treat fence gates like doors and open or close them in the
 * world.
 */
package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;

public final class FenceGatePathingHelper {
    private FenceGatePathingHelper() {
        // Утилитный класс.
    }

    public static boolean isFenceGate(BlockState state) {
        return state.getBlock() instanceof FenceGateBlock;
    }

    public static boolean isOpen(BlockState state) {
        return isFenceGate(state) && state.getValue(FenceGateBlock.OPEN);
    }

    public static boolean isUsableFenceGate(BlockState state) {
        return isFenceGate(state);
    }

    public static PathType adjustBlockPathType(BlockState state, PathType originalType, boolean canOpenDoors, boolean canPassDoors) {
        if (!isFenceGate(state)) {
            return originalType;
        }

        if (isOpen(state)) {
            // An open gate becomes a walkable door when the mob can pass doors; a closed one also
            // needs canOpenDoors. Non-gates keep their type.
            return canPassDoors ? PathType.WALKABLE_DOOR : originalType;
        }

        return canOpenDoors && canPassDoors ? PathType.WALKABLE_DOOR : originalType;
    }

    public static boolean setOpen(Level level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        // Returns false with no change for non-gates or gates already in the requested state.
        if (!isFenceGate(state) || isOpen(state) == open) {
            return false;
        }

        // Flag 2 sends the change to clients; the level event that follows is picked by the new
        // state.
        level.setBlock(pos, state.setValue(FenceGateBlock.OPEN, Boolean.valueOf(open)), 2);
        level.levelEvent(null, open ? 1008 : 1014, pos, 0);
        return true;
    }
}
