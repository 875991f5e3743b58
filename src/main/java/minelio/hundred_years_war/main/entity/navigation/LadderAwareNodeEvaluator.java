package minelio.hundred_years_war.main.entity.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * Walk evaluator that also climbs: besides the walking neighbours, a node in or over a ladder
 * column links to the cell above (climbing up, or stepping off at the ladder top) and to the
 * nearest cell below it can climb or drop down to. Fence gates and trapdoors get the path types
 * the helpers give them: a usable gate counts as a door, an open trapdoor in a trapdoor cell
 * blocks, and no walking neighbour stands over or in an open trapdoor.
 */
public class LadderAwareNodeEvaluator extends WalkNodeEvaluator {
    /** The longest drop looked for below a ladder, the same as a mob's default safe fall. */
    private static final int MAX_LADDER_DROP = 3;

    @Override
    public int getNeighbors(Node[] output, Node node) {
        // Walking neighbours come first; the filter and ladder moves below work on this list.
        int count = super.getNeighbors(output, node);
        // Without a context nothing can be looked up, so the walking neighbours pass through
        // unfiltered.
        if (this.currentContext == null) {
            return count;
        }
        BlockGetter level = this.currentContext.level();
        // No walking neighbour stands over or in an open trapdoor: it would leave no floor.
        int kept = 0;
        for (int i = 0; i < count; i++) {
            if (!TrapdoorPathingHelper.blocksStandingNode(level, output[i].asBlockPos())) {
                // Compacts in place; kept never passes i, so no unread entry is overwritten.
                output[kept++] = output[i];
            }
        }
        count = kept;
        BlockPos pos = node.asBlockPos();
        // At least one cell tall, so the column checks always test the target cell.
        int height = Math.max(1, this.entityHeight);

        // A node standing on a climbable block also counts, so a mob at a ladder top can climb
        // down.
        boolean onLadder = VerticalTraversalHelper.isLadderTraversalCell(level, pos)
                || VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(pos.below()));
        if (!onLadder) {
            return count;
        }

        // Up the ladder, or off its top onto the cell above.
        BlockPos above = pos.above();
        // When output is full the move is skipped instead of overflowing the array.
        if (count < output.length && VerticalTraversalHelper.hasPassableColumn(level, above, height)
                && (VerticalTraversalHelper.isLadderTraversalCell(level, above)
                || VerticalTraversalHelper.isPassableLadderEntry(level, above, height))) {
            count = this.addNeighbor(output, count, node, above, PathType.WALKABLE);
        }

        // Down the ladder to the nearest cell to climb or land on.
        BlockPos down = VerticalTraversalHelper.findDownwardTarget(level, pos, height, MAX_LADDER_DROP);
        if (count < output.length && down != null) {
            count = this.addNeighbor(output, count, node, down, PathType.WALKABLE);
        }
        return count;
    }

    private int addNeighbor(Node[] output, int count, Node from, BlockPos pos, PathType type) {
        Node neighbor = this.getNode(pos);
        if (neighbor.closed || neighbor.equals(from)) {
            return count;
        }
        // The base pass may already hold this node, so duplicates are dropped.
        for (int i = 0; i < count; i++) {
            if (output[i] != null && output[i].equals(neighbor)) {
                return count;
            }
        }
        neighbor.type = type;
        // Keeps any higher malus already on the node; with no mob the malus adds nothing.
        neighbor.costMalus = Math.max(neighbor.costMalus, this.mob != null ? this.mob.getPathfindingMalus(type) : 0.0F);
        output[count] = neighbor;
        return count + 1;
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        PathType type = super.getPathType(context, x, y, z);
        if (context == null) {
            return type;
        }
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = context.getBlockState(pos);
        // Climbable blocks become walkable before the gate and trapdoor rules can change them.
        if (VerticalTraversalHelper.isPathfindingClimbable(state)) {
            return PathType.WALKABLE;
        }
        type = FenceGatePathingHelper.adjustBlockPathType(state, type, this.canOpenDoors, this.canPassDoors);
        // The trapdoor rule gets the gate rule's result, so it decides last.
        return TrapdoorPathingHelper.adjustBlockPathType(state, type, this.canOpenDoors, this.canPassDoors);
    }

    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        // The mob's own type uses the same single-cell check; the mob argument is not used.
        return this.getPathType(context, x, y, z);
    }
}
