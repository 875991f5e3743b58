// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.WalkNodeEvaluator: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;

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

    /**
     * The four cells beside the node where the mob can stand: on the same level, one step up (with
     * room above the node), or after a drop of up to its safe fall.
     */
    @Override
    public int getNeighbors(Node[] output, Node node) {
        int count = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            int x = node.x + direction.getStepX();
            int z = node.z + direction.getStepZ();
            for (int y = node.y + 1; y >= node.y - this.mob.getMaxFallDistance() && count < output.length; y--) {
                if (this.canStandAt(x, y, z)) {
                    Node next = this.getNode(x, y, z);
                    if (!next.closed && (y <= node.y || this.isPassable(node.x, node.y + this.entityHeight, node.z))) {
                        // Every neighbour is WALKABLE here; the game gives each node its own type.
                        next.type = PathType.WALKABLE;
                        next.costMalus = this.mob.getPathfindingMalus(PathType.WALKABLE);
                        output[count++] = next;
                    }
                    break;
                }
                if (y <= node.y && !this.isPassable(x, y, z)) {
                    break;
                }
            }
        }
        return count;
    }

    private boolean isPassable(int x, int y, int z) {
        return this.mob.getPathfindingMalus(this.getPathType(this.currentContext, x, y, z)) >= 0.0F;
    }

    /** A blocked cell below and room for the mob's height. */
    private boolean canStandAt(int x, int y, int z) {
        if (this.getPathType(this.currentContext, x, y - 1, z) != PathType.BLOCKED) {
            return false;
        }
        for (int i = 0; i < this.entityHeight; i++) {
            if (!this.isPassable(x, y + i, z)) {
                return false;
            }
        }
        return true;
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
        // Air or not only; the game sorts blocks into many types.
        return mob.level().getBlockState(pos).isAir() ? PathType.OPEN : PathType.BLOCKED;
    }

    /** The floor under a node: the top of the block below it, taken as a full block. */
    public static double getFloorLevel(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isAir() ? (double) below.getY() : (double) pos.getY();
    }
}
