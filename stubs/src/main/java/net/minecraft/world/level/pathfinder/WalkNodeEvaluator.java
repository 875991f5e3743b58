// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.WalkNodeEvaluator: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

/** The walking search itself is game behaviour: this stand-in starts at the mob and offers no neighbours. */
public class WalkNodeEvaluator extends NodeEvaluator {
    public static final double SPACE_BETWEEN_WALL_POSTS = 0.5D;

    @Override
    public Node getStart() {
        BlockPos pos = this.mob.blockPosition();
        Node node = this.getNode(pos);
        node.type = this.getPathType(this.currentContext, pos.getX(), pos.getY(), pos.getZ());
        node.costMalus = this.mob.getPathfindingMalus(node.type);
        return node;
    }

    @Override
    public Target getTarget(double x, double y, double z) {
        return this.getTargetNodeAt(x, y, z);
    }

    @Override
    public int getNeighbors(Node[] output, Node node) {
        return 0;
    }

    @Override
    public PathType getPathTypeOfMob(PathfindingContext context, int x, int y, int z, Mob mob) {
        return this.getPathType(context, x, y, z);
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        return context == null ? PathType.BLOCKED : context.getPathTypeFromState(x, y, z);
    }

    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        return mob.level().getBlockState(pos).isAir() ? PathType.OPEN : PathType.BLOCKED;
    }

    /** The floor under a node: the top of the block below it, taken as a full block. */
    public static double getFloorLevel(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isAir() ? (double) below.getY() : (double) pos.getY();
    }
}
