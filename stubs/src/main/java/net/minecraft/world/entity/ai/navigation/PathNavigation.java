// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.ai.navigation.PathNavigation: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable protected Path path;
    protected double speedModifier;
    protected int tick;
    protected int lastStuckCheck;
    protected Vec3 lastStuckCheckPos = Vec3.ZERO;
    protected boolean isStuck;
    protected float maxDistanceToWaypoint = 0.5F;
    protected boolean hasDelayedRecomputation;
    protected NodeEvaluator nodeEvaluator;
    @Nullable private BlockPos targetPos;
    private int reachRange;
    private float maxVisitedNodesMultiplier = 1.0F;
    private final PathFinder pathFinder;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        int range = (int) Math.floor(mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0D);
        this.pathFinder = this.createPathFinder(range);
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected abstract Vec3 getTempMobPos();

    protected abstract boolean canUpdatePath();

    public void resetMaxVisitedNodesMultiplier() { this.maxVisitedNodesMultiplier = 1.0F; }

    public void setMaxVisitedNodesMultiplier(float multiplier) { this.maxVisitedNodesMultiplier = multiplier; }

    @Nullable
    public BlockPos getTargetPos() { return this.targetPos; }

    public void setSpeedModifier(double speedModifier) { this.speedModifier = speedModifier; }

    /**
     * Unlike the real class, this doesn't limit recomputing to once per 20 game ticks, never
     * clears hasDelayedRecomputation, and keeps the old path, so while that path is unfinished
     * createPath hands it back unchanged.
     */
    public void recomputePath() {
        if (this.targetPos != null) {
            this.path = this.createPath(this.targetPos, this.reachRange);
        }
    }

    @Nullable
    public final Path createPath(double x, double y, double z, int accuracy) {
        return this.createPath(BlockPos.containing(x, y, z), accuracy);
    }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) { return this.createPath(ImmutableSet.of(pos), 8, false, accuracy); }

    @Nullable
    public Path createPath(BlockPos pos, int regionOffset, int accuracy) { return this.createPath(ImmutableSet.of(pos), 8, false, regionOffset, (float) this.mob.getAttributeValue(Attributes.FOLLOW_RANGE)); }

    @Nullable
    public Path createPath(Entity entity, int accuracy) { return this.createPath(ImmutableSet.of(entity.blockPosition()), 16, true, accuracy); }

    @Nullable
    public Path createPath(Set<BlockPos> targets, int accuracy) { return this.createPath(targets, 8, false, accuracy); }

    @Nullable
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy) {
        return this.createPath(targets, regionOffset, offsetUpward, accuracy, (float) this.mob.getAttributeValue(Attributes.FOLLOW_RANGE));
    }

    @Nullable
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        if (targets.isEmpty() || this.mob.getY() < (double) this.level.getMinBuildHeight() || !this.canUpdatePath()) {
            return null;
        }
        if (this.path != null && !this.path.isDone() && targets.contains(this.targetPos)) {
            return this.path;
        }
        BlockPos origin = offsetUpward ? this.mob.blockPosition().above() : this.mob.blockPosition();
        int radius = (int) (followRange + (float) regionOffset);
        PathNavigationRegion region = new PathNavigationRegion(this.level, origin.offset(-radius, -radius, -radius), origin.offset(radius, radius, radius));
        Path found = this.pathFinder.findPath(region, this.mob, targets, followRange, accuracy, this.maxVisitedNodesMultiplier);
        if (found != null && found.getTarget() != null) {
            this.targetPos = found.getTarget();
            this.reachRange = accuracy;
        }
        return found;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return this.moveTo(this.createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) {
        return this.moveTo(this.createPath(x, y, z, accuracy), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path found = this.createPath(entity, 1);
        return found != null && this.moveTo(found, speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        if (!path.sameAs(this.path)) {
            this.path = path;
        }
        if (this.isDone()) {
            return false;
        }
        if (this.path.getNodeCount() <= 0) {
            return false;
        }
        this.speedModifier = speed;
        this.lastStuckCheck = this.tick;
        this.lastStuckCheckPos = this.getTempMobPos();
        return true;
    }

    @Nullable
    public Path getPath() { return this.path; }

    public void tick() {
        this.tick++;
        if (this.hasDelayedRecomputation) {
            this.recomputePath();
        }
        if (!this.isDone() && this.canUpdatePath()) {
            this.followThePath();
        }
        if (!this.isDone()) {
            Vec3 next = this.path.getNextEntityPos(this.mob);
            this.mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, this.speedModifier);
        }
    }

    /** Steps to the next node once the mob stands within reach of the current one. */
    protected void followThePath() {
        Vec3 pos = this.getTempMobPos();
        this.maxDistanceToWaypoint = this.mob.getBbWidth() > 0.75F ? this.mob.getBbWidth() / 2.0F : 0.75F - this.mob.getBbWidth() / 2.0F;
        Vec3 next = this.path.getNextEntityPos(this.mob);
        if (Math.abs(this.mob.getX() - next.x) < (double) this.maxDistanceToWaypoint
                && Math.abs(this.mob.getZ() - next.z) < (double) this.maxDistanceToWaypoint
                && Math.abs(this.mob.getY() - next.y) < 1.0D) {
            this.path.advance();
        }
        this.doStuckDetection(pos);
    }

    /**
     * This has only the 100-tick distance check; the real class also gives up on a node that takes
     * too long to reach.
     */
    protected void doStuckDetection(Vec3 pos) {
        if (this.tick - this.lastStuckCheck > 100) {
            float speed = this.mob.getSpeed() >= 1.0F ? this.mob.getSpeed() : this.mob.getSpeed() * this.mob.getSpeed();
            if (pos.distanceToSqr(this.lastStuckCheckPos) < (double) (speed * 100.0F * 0.25F) * (double) (speed * 100.0F * 0.25F)) {
                this.isStuck = true;
                this.stop();
            } else {
                this.isStuck = false;
            }
            this.lastStuckCheck = this.tick;
            this.lastStuckCheckPos = pos;
        }
    }

    public boolean isDone() { return this.path == null || this.path.isDone(); }

    public boolean isInProgress() { return !this.isDone(); }

    public void stop() { this.path = null; }

    public boolean isStuck() { return this.isStuck; }

    protected boolean isInLiquid() { return this.mob.isInWaterOrBubble() || this.mob.isInLava(); }

    /**
     * Any block that isn't air counts here, while the real class needs a solid full block below.
     */
    public boolean isStableDestination(BlockPos pos) {
        return !this.level.getBlockState(pos.below()).isAir();
    }

    public NodeEvaluator getNodeEvaluator() { return this.nodeEvaluator; }

    public void setCanFloat(boolean canFloat) { this.nodeEvaluator.setCanFloat(canFloat); }

    public boolean canFloat() { return this.nodeEvaluator.canFloat(); }

    /**
     * The real class compares against a point halfway between mob and end node, with a radius
     * equal to the nodes left, not a fixed 1.
     */
    public boolean shouldRecomputePath(BlockPos pos) {
        if (this.hasDelayedRecomputation || this.path == null || this.path.isDone() || this.path.getNodeCount() == 0) {
            return false;
        }
        return this.path.getEndNode() != null && pos.closerToCenterThan(this.path.getEndNode().asVec3(), 1.0D);
    }

    public float getMaxDistanceToWaypoint() { return this.maxDistanceToWaypoint; }

    /**
     * This always allows corner cutting; the real class refuses it for fire, other danger and
     * doors.
     */
    public boolean canCutCorner(net.minecraft.world.level.pathfinder.PathType type) { return true; }
}
