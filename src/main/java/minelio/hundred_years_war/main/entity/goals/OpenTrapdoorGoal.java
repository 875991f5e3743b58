/*
 * Finds a trapdoor at or around the mob or the next three path nodes, and accepts it only when the
 * helper calls it hand-openable, a pathfinding-climbable block sits directly above or below it,
 * and its centre is within 2 blocks horizontally. canUse records the first match in trapdoorPos
 * and hasTrapdoor, start opens it, and tick keeps it open. Unlike a direction check, passing is
 * judged by horizontal distance alone, so the goal ends once the mob is more than 2 blocks away or
 * after 20 ticks. With closing on, stop then shuts the trapdoor.
 */
package minelio.hundred_years_war.main.entity.goals;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.util.GoalUtils;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

import minelio.hundred_years_war.main.entity.navigation.TrapdoorPathingHelper;
import minelio.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;

/**
 * Opens hand-openable trapdoors that sit next to a climbable block on or near the
 * current path, and optionally closes them again once the mob has moved away.
 */
public class OpenTrapdoorGoal extends Goal {
    /**
     * One squared limit serves both for choosing a trapdoor and for the passed check in tick, so a
     * trapdoor counts as passed as soon as it leaves the range it was chosen in.
     */
    private static final double MAX_USE_DISTANCE_SQ = 4.0D;

    protected final Mob mob;
    protected BlockPos trapdoorPos = BlockPos.ZERO;
    protected boolean hasTrapdoor;

    /**
     * When false, canContinueToUse fails on the first check, so the goal ends right away and stop
     * leaves the trapdoor open.
     */
    private final boolean closeTrapdoor;
    private boolean passed;
    private int forgetTime;

    public OpenTrapdoorGoal(Mob mob, boolean closeTrapdoor) {
        this.mob = mob;
        this.closeTrapdoor = closeTrapdoor;
        // canUse casts the navigation to GroundPathNavigation, so any other navigation type is
        // refused here.
        if (!GoalUtils.hasGroundPathNavigation(mob)) {
            throw new IllegalArgumentException("Unsupported mob type for OpenTrapdoorGoal");
        }
    }

    @Override
    public boolean canUse() {
        if (!GoalUtils.hasGroundPathNavigation(this.mob)) {
            return false;
        } else {
            GroundPathNavigation groundPathNavigation = (GroundPathNavigation)this.mob.getNavigation();
            Path path = groundPathNavigation.getPath();
            if (path != null && !path.isDone() && groundPathNavigation.canOpenDoors()) {
                // Cleared before scanning so a trapdoor from an earlier run cannot be reused.
                hasTrapdoor = false;
                // Checks the block the mob stands in, then the block at head height above it.
                if (tryUseTrapdoor(this.mob.blockPosition()) || tryUseTrapdoor(this.mob.blockPosition().above())) {
                    return true;
                } else {
                    // Scans the next node and at most two after it, capped by the node count.
                    int nodeCount = Math.min(path.getNextNodeIndex() + 3, path.getNodeCount());

                    for (int nodeIndex = path.getNextNodeIndex(); nodeIndex < nodeCount; ++nodeIndex) {
                        Node node = path.getNode(nodeIndex);
                        // For each node the order is the node block, then one above, then one
                        // below; the first trapdoor that passes every check wins.
                        if (tryUseTrapdoor(new BlockPos(node.x, node.y, node.z))
                                || tryUseTrapdoor(new BlockPos(node.x, node.y + 1, node.z))
                                || tryUseTrapdoor(new BlockPos(node.x, node.y - 1, node.z))) {
                            return true;
                        }
                    }

                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean canContinueToUse() {
        // Every condition must hold; the goal stops after 20 ticks even if the mob has not moved
        // away.
        return closeTrapdoor && hasTrapdoor && forgetTime > 0 && !passed;
    }

    @Override
    public void start() {
        this.passed = false;
        this.forgetTime = 20;
        this.setOpen(true);
    }

    @Override
    public void stop() {
        if (closeTrapdoor && hasTrapdoor) {
            this.setOpen(false);
        }

        this.hasTrapdoor = false;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (forgetTime > 0) {
            --forgetTime;
        }

        this.setOpen(true);
        // The mob counts as past once it is horizontally farther from the trapdoor than the use
        // distance; that ends the goal and lets stop close it.
        double centerX = (double)this.trapdoorPos.getX() + 0.5D;
        double centerZ = (double)this.trapdoorPos.getZ() + 0.5D;
        if (this.mob.distanceToSqr(centerX, this.mob.getY(), centerZ) > MAX_USE_DISTANCE_SQ) {
            this.passed = true;
        }
    }

    private boolean tryUseTrapdoor(BlockPos pos) {
        BlockState state = this.mob.level().getBlockState(pos);
        if (!TrapdoorPathingHelper.isHandOpenableTrapdoor(state)) {
            return false;
        } else if (!isLadderTrapdoor(pos)) {
            return false;
        } else {
            double centerX = (double)pos.getX() + 0.5D;
            double centerZ = (double)pos.getZ() + 0.5D;
            // Distance is horizontal only, because the mob's own Y is used for the centre point.
            if (this.mob.distanceToSqr(centerX, this.mob.getY(), centerZ) > MAX_USE_DISTANCE_SQ) {
                return false;
            } else {
                this.trapdoorPos = pos.immutable();
                this.hasTrapdoor = true;
                return true;
            }
        }
    }

    private boolean isLadderTrapdoor(BlockPos pos) {
        // Looks only at the blocks directly below and directly above the trapdoor.
        return VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(pos.below()))
                || VerticalTraversalHelper.isPathfindingClimbable(this.mob.level().getBlockState(pos.above()));
    }

    private void setOpen(boolean open) {
        // Does nothing unless a trapdoor was recorded by tryUseTrapdoor.
        if (this.hasTrapdoor) {
            TrapdoorPathingHelper.setOpen(this.mob.level(), this.trapdoorPos, open);
        }
    }
}
