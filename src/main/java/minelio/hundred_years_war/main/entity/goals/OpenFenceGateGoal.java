/*
 * Lets a mob with ground navigation open a fence gate at its own block or at one of the next three
 * path nodes, if the gate centre is within 2 blocks horizontally, and can close it again once the
 * mob has walked through. canUse scans those positions and tryUseGate records the first match in
 * gatePos and hasGate. start stores the horizontal direction from the mob to the gate, and tick
 * uses it to detect passing. The goal ends when the mob has passed, when its 20-tick limit runs
 * out, or at once if closing is off. stop closes the gate only when closing is on.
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

import minelio.hundred_years_war.main.entity.navigation.FenceGatePathingHelper;

public class OpenFenceGateGoal extends Goal {
    /**
     * Squared horizontal limit, so a gate centre may be at most 2 blocks from the mob, measured at
     * the mob's own height.
     */
    private static final double MAX_USE_DISTANCE_SQ = 4.0D;

    protected final Mob mob;
    protected BlockPos gatePos = BlockPos.ZERO;
    protected boolean hasGate;

    /**
     * When false, canContinueToUse is false right after start, so the goal ends at once and stop
     * leaves the gate open.
     */
    private final boolean closeGate;
    private boolean passed;
    private int forgetTime;
    /**
     * Horizontal vector from the mob to the gate centre, fixed in start and compared against in
     * tick.
     */
    private double gateOpenDirX;
    private double gateOpenDirZ;

    public OpenFenceGateGoal(Mob mob, boolean closeGate) {
        this.mob = mob;
        this.closeGate = closeGate;
        // canUse casts the navigation to GroundPathNavigation, so mobs without it are rejected
        // here.
        if (!GoalUtils.hasGroundPathNavigation(mob)) {
            throw new IllegalArgumentException("Unsupported mob type for OpenFenceGateGoal");
        }
    }

    @Override
    public boolean canUse() {
        if (!GoalUtils.hasGroundPathNavigation(this.mob)) {
            return false;
        } else {
            GroundPathNavigation groundPathNavigation = (GroundPathNavigation)this.mob.getNavigation();
            Path path = groundPathNavigation.getPath();
            if (path != null
                    && !path.isDone()
                    && groundPathNavigation.canOpenDoors()) {
                // Cleared before scanning so a gate from an earlier run is not reused; tryUseGate
                // sets it again on a match.
                hasGate = false;
                if (tryUseGate(this.mob.blockPosition())) {
                    return true;
                } else {
                    // Scans the next node and up to two after it, capped at the path length; e.g.
                    // next index 5 on a 7-node path checks nodes 5 and 6.
                    int nodeCount = Math.min(path.getNextNodeIndex() + 3, path.getNodeCount());

                    for (int nodeIndex = path.getNextNodeIndex(); nodeIndex < nodeCount; ++nodeIndex) {
                        Node node = path.getNode(nodeIndex);
                        if (tryUseGate(new BlockPos(node.x, node.y, node.z))) {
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
        return closeGate && hasGate && forgetTime > 0 && !passed;
    }

    @Override
    public void start() {
        this.passed = false;
        this.forgetTime = 20;
        this.gateOpenDirX = (double)this.gatePos.getX() + 0.5D - this.mob.getX();
        this.gateOpenDirZ = (double)this.gatePos.getZ() + 0.5D - this.mob.getZ();
        this.setOpen(true);
    }

    @Override
    public void stop() {
        if (closeGate && hasGate) {
            this.setOpen(false);
        }

        this.hasGate = false;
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

        // The open state is reapplied on every tick while the goal runs, not only in start.
        this.setOpen(true);
        double currentDirX = (double)this.gatePos.getX() + 0.5D - this.mob.getX();
        double currentDirZ = (double)this.gatePos.getZ() + 0.5D - this.mob.getZ();
        // A negative dot product means the gate centre is now behind the mob compared with the
        // start direction; e.g. start (1, 0) and now (-0.3, 0) gives -0.3, so passed is set.
        if (this.gateOpenDirX * currentDirX + this.gateOpenDirZ * currentDirZ < 0.0D) {
            this.passed = true;
        }
    }

    private boolean tryUseGate(BlockPos pos) {
        BlockState state = this.mob.level().getBlockState(pos);
        if (!FenceGatePathingHelper.isUsableFenceGate(state)) {
            return false;
        } else {
            double centerX = (double)pos.getX() + 0.5D;
            double centerZ = (double)pos.getZ() + 0.5D;
            if (this.mob.distanceToSqr(centerX, this.mob.getY(), centerZ) > MAX_USE_DISTANCE_SQ) {
                return false;
            } else {
                // Stores an immutable copy so a mutable position passed in cannot change gatePos
                // later.
                this.gatePos = pos.immutable();
                this.hasGate = true;
                return true;
            }
        }
    }

    private void setOpen(boolean open) {
        // Does nothing without a recorded gate, so start, tick and stop have no effect when
        // hasGate is false.
        if (this.hasGate) {
            FenceGatePathingHelper.setOpen(this.mob.level(), this.gatePos, open);
        }
    }
}
