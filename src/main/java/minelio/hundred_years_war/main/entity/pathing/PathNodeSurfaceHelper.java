/*
 * Gives the y coordinate an entity should stand at for a path node: the PathSurfaceSupport floor
 * when that finds support, otherwise the vanilla walk evaluator's floor level, and the node's own
 * y if that call throws.
 */
package minelio.hundred_years_war.main.entity.pathing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

final class PathNodeSurfaceHelper {
    private PathNodeSurfaceHelper() {
    }

    static double getFloorLevel(BlockGetter level, BlockPos nodePos) {
        // A null level falls back to the node's y; a null node gives 0.
        if (level == null || nodePos == null) {
            return nodePos == null ? 0.0 : nodePos.getY();
        }

        double copycatFloor = PathSurfaceSupport.getSupportedFloorLevel(level, nodePos);
        if (!Double.isNaN(copycatFloor)) {
            return copycatFloor;
        }

        // Runtime and linkage errors from the vanilla call are absorbed and fall back to the
        // block's y instead of propagating.
        try {
            return WalkNodeEvaluator.getFloorLevel(level, nodePos);
        } catch (RuntimeException | LinkageError ignored) {
            return nodePos.getY();
        }
    }
}
