/*
 * Walks a BaseCombatEntity along its patrol point list, waits maxStayTicks at each point, then
 * picks the next index with advancePatrolIndex. On each tick the current point is passed through
 * setTargetPos, which on the server asks GroupPathingManager for an adjusted target and elsewhere
 * raises it above a solid block. The tick then checks for arrival and moves either by a shared
 * group path assignment or by the mob's own navigation path. Mobs heading to the same point under
 * the same owner share one group id built from the owner UUID and the target. A combat target, or
 * the pause after losing one, suspends patrol: navigation stops, the group is left, and the first
 * suspension stores the current block as the home position.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class PatrolGoal extends Goal {
    private final BaseCombatEntity mob;
    private final double speed;
    /**
     * Index into the patrol point list; it is clamped on every tick because the list can shrink
     * between ticks.
     */
    private int currentIndex = 0;
    /**
     * Direction flag used only by the ping-pong walk in advancePatrolIndex.
     */
    private boolean reverse = false;
    private int stayTicks = 0; // 在每个巡逻点停留的计数器 (tick)
    private final int maxStayTicks; // 需要停留的总时间 (tick)
    private Path currentPath; // 存储当前计算的路径
    private BlockPos targetPos; // 当前移动的目标方块坐标
    /**
     * Stays true while the stay counter runs, even if the mob drifts, until a new point is chosen
     * or the resolved target changes.
     */
    private boolean arrived;
    /**
     * Group and target of the last registration; refreshGroupPathRegistration compares against
     * them so it does not register again every tick.
     */
    private UUID groupPathGroupId;
    private BlockPos groupPathTargetPos;
    /**
     * Makes the home position get stored only once per combat suspension; start resets it.
     */
    private boolean pausedForCombat;

    /**
     * 构造函数
     * @param mob 巡逻实体
     * @param speed 移动速度
     * @param maxStayTicks 在每个点停留的时间 (20 ticks = 1秒)
     */
    public PatrolGoal(BaseCombatEntity mob, double speed, int maxStayTicks) {
        this.mob = mob;
        this.speed = speed;
        this.maxStayTicks = maxStayTicks;
        // Claims MOVE so other movement goals cannot steer the mob at the same time.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!this.mob.canExecuteCrewDependentLogic()) {
            return false;
        }
        if (this.mob.commandHold()) {
            return false;
        }
        if (this.shouldSuspendPatrolForCombat()) {
            return false;
        }
        // A patrol needs at least one point; the other checks mirror canContinueToUse so the goal
        // ends under the same conditions it refuses to start.
        return !this.mob.getPatrolPoints().isEmpty();
    }

    @Override
    public boolean canContinueToUse() {
        if (!this.mob.canExecuteCrewDependentLogic()) {
            return false;
        }
        if (this.mob.commandHold()) {
            return false;
        }
        if (this.shouldSuspendPatrolForCombat()) {
            return false;
        }
        return !this.mob.getPatrolPoints().isEmpty();
    }

    @Override
    public void stop() {
        // When stopped because of a target, the suspension path also stores the home position;
        // otherwise only the navigation state is cleared.
        if (this.hasCombatTarget()) {
            this.suspendPatrolForCombat();
        } else {
            this.clearPatrolNavigationState();
        }
    }

    @Override
    public void start() {
        // currentIndex, reverse and stayTicks are not reset, so a resumed patrol continues from
        // the point it was heading to.
        this.mob.clearIdleFacingDirection();
        this.arrived = false;
        this.currentPath = null;
        this.pausedForCombat = false;
    }

    @Override
    public void tick() {
        if (this.mob.commandHold()) {
            return;
        }

        // Suspension is checked before the target-loss pause, so only a live target stores the
        // home position.
        if (this.hasCombatTarget()) {
            this.suspendPatrolForCombat();
            return;
        }
        if (this.mob.shouldPauseCombatMovementAfterTargetLoss()) {
            this.clearPatrolNavigationState();
            return;
        }
        List<BlockPos> patrolPoints = this.mob.getPatrolPoints();
        if (patrolPoints.isEmpty()) {
            this.clearPatrolNavigationState();
            return;
        }

        // 防止索引越界
        if(this.currentIndex > patrolPoints.size() - 1) this.currentIndex = patrolPoints.size() - 1;
        else if (this.currentIndex < 0) this.currentIndex = 0;

        // A null entry keeps the previous target instead of clearing it.
        if (patrolPoints.get(this.currentIndex) != null) {
            this.setTargetPos(patrolPoints.get(this.currentIndex));
        }
        if (targetPos != null) {
            // Navigation is stopped and the group left only on the first arriving tick; later
            // ticks just keep arrived true.
            if (hasArrivedAtCurrentPoint()) {
                if (!arrived) {
                    this.mob.getNavigation().stop();
                    this.currentPath = null;
                    this.unregisterGroupPath();
                }
                this.arrived = true;
            } else if (!arrived) {
                // Registers for the group path first; the mob's own path is used only when
                // updateGroupPath reports that it did not handle movement.
                this.refreshGroupPathRegistration();
                boolean usedGroupPath = this.updateGroupPath();
                if (!usedGroupPath) {
                    this.moveToCurrentPoint();
                }
            }

            if (arrived) {
                // With maxStayTicks 40 the counter climbs from 0 to 40 over 40 arrived ticks, and
                // the next arrived tick moves on; with 0 the mob leaves on the tick it arrives.
                if (this.stayTicks < this.maxStayTicks) {
                    this.stayTicks++;
                } else {
                    this.stayTicks = 0;
                    this.moveToNextPoint();
                    this.arrived = false;
                }
            }
        } else {
            this.unregisterGroupPath();
        }
    }

    private void moveToCurrentPoint() {
        BlockPos navigationTarget = this.mob.resolveNavigationTarget(this.targetPos);
            // The cached path is kept while navigation is still running and rebuilt when it is
            // missing, finished or navigation has gone idle.
            if (this.currentPath == null || this.currentPath.isDone() || !this.mob.getNavigation().isInProgress()) {
                this.currentPath = this.mob.getNavigation().createPath(navigationTarget, 0, 16);
            }
            this.mob.getNavigation().moveTo(this.currentPath, this.speed);

            // With no path in progress, the mob gets a direct horizontal push of 0.05 toward the
            // target when within ten times its arrival distance; e.g. delta (3, 4) gives distance
            // 5 and step (0.03, 0.04). The step is worked out in the target's space, projected to
            // world space, and vertical speed is kept.
            if (!this.mob.getNavigation().isInProgress()) {
                net.minecraft.world.phys.Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, navigationTarget);
                double deltaX = (double) navigationTarget.getX() - currentPos.x;
                double deltaZ = (double) navigationTarget.getZ() - currentPos.z;
                double distance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

                if (distance < 10 * this.mob.getArrivalDistance() && distance > 0.01) {
                    double smallMoveSpeed = 0.05;
                    net.minecraft.world.phys.Vec3 localStep = new net.minecraft.world.phys.Vec3(
                            (deltaX / distance) * smallMoveSpeed,
                            0,
                            (deltaZ / distance) * smallMoveSpeed
                    );
                    net.minecraft.world.phys.Vec3 worldStep = SableEntityRotationCompat.projectLocalOffsetToWorld(this.mob, localStep);
                    this.mob.setDeltaMovement(worldStep.x, this.mob.getDeltaMovement().y, worldStep.z);
                }
                // Direct movement aims at the centre of targetPos itself, not at the resolved
                // navigation target.
                this.startDirectMovementIfUseful(net.minecraft.world.phys.Vec3.atCenterOf(targetPos));
            }
    }

    private void moveToNextPoint() {
        List<BlockPos> patrolPoints = this.mob.getPatrolPoints();
        if (patrolPoints.isEmpty()) {
            this.clearPatrolNavigationState();
            return;
        }

        // Clearing currentPath afterwards makes moveToCurrentPoint build a new path to the new
        // point.
        this.advancePatrolIndex(patrolPoints);

        this.currentPath = null;

        if (patrolPoints.get(this.currentIndex) != null) {
            this.setTargetPos(patrolPoints.get(this.currentIndex));
            this.refreshGroupPathRegistration();
            boolean usedGroupPath = this.updateGroupPath();
            if (!usedGroupPath) {
                this.moveToCurrentPoint();
            }
        } else {
            this.unregisterGroupPath();
        }
    }

    /**
     * Advances to the next patrol point: round-robin when the route is closed
     * (first point equals last point), ping-pong otherwise.
     */
    private void advancePatrolIndex(List<BlockPos> patrolPoints) {
        int size = patrolPoints.size();
        if (size <= 1) {
            this.currentIndex = 0;
            this.reverse = false;
            return;
        }

        // A route counts as closed when its first and last points are equal, and maxIndex then
        // skips the duplicate end point; e.g. A, B, C, A gives maxIndex 2 and visits 0, 1, 2, 0.
        boolean loopedPatrol = patrolPoints.get(0).equals(patrolPoints.get(size - 1));
        int maxIndex = loopedPatrol ? size - 2 : size - 1;
        // Covers a closed route of two equal points, which has only one real stop.
        if (maxIndex <= 0) {
            this.currentIndex = 0;
            this.reverse = false;
            return;
        }

        // Clamps a stale index before stepping, since the list may have changed since the last
        // advance.
        this.currentIndex = Math.max(0, Math.min(this.currentIndex, maxIndex));

        if (loopedPatrol) {
            // Round-robin cycles through unique vertices only (exclude duplicate end anchor).
            this.currentIndex++;
            if (this.currentIndex > maxIndex) {
                this.currentIndex = 0;
            }
            this.reverse = false;
            return;
        }

        // Ping-pong mode between the first and last points.
        if (this.reverse) {
            if (this.currentIndex <= 0) {
                this.reverse = false;
                // Reached only when reverse is already set at index 0; the walk turns and steps to
                // 1.
                this.currentIndex = 1;
            } else {
                this.currentIndex--;
                if (this.currentIndex <= 0) {
                    this.reverse = false;
                }
            }
        } else {
            if (this.currentIndex >= maxIndex) {
                this.reverse = true;
                // Reached only when reverse is still false at the last index; the walk turns back
                // one step.
                this.currentIndex = maxIndex - 1;
            } else {
                this.currentIndex++;
                if (this.currentIndex >= maxIndex) {
                    this.reverse = true;
                }
            }
        }
        this.currentIndex = Math.max(0, Math.min(this.currentIndex, maxIndex));
    }

    /**
     * 设置目标点并重置路径
     */
    public void setTargetPos(BlockPos targetPos) {
        // A null resolution clears the target, the path and arrival, and tick then leaves the
        // group.
        BlockPos resolvedTargetPos = this.resolveSafeTargetPos(targetPos);
        if (resolvedTargetPos == null) {
            this.targetPos = null;
            this.currentPath = null;
            this.arrived = false;
            return;
        }

        // This is called on every tick, so the path and arrival are reset only when the resolved
        // target really changes.
        if (!resolvedTargetPos.equals(this.targetPos)) {
            this.currentPath = null; // 切换点位时，清空旧路径
            this.arrived = false;
        }
        this.targetPos = resolvedTargetPos;
    }

    private BlockPos resolveSafeTargetPos(BlockPos targetPos) {
        if (targetPos == null) {
            return null;
        }
        // On the server the adjustment is left to GroupPathingManager; elsewhere a solid, non-air
        // block is replaced by the block above it.
        if (this.mob.level() instanceof ServerLevel serverLevel) {
            return GroupPathingManager.resolveAdjustedCommandTarget(serverLevel, this.mob, targetPos);
        }
        try {
            BlockState blockState = ((EntityAccessor) this.mob).getLevel().getBlockState(targetPos);
            if (!blockState.isSolidRender(((EntityAccessor) this.mob).getLevel(), targetPos) || blockState.isAir()) {
                return targetPos;
            } else {
                return targetPos.above();
            }
        } catch (RuntimeException | LinkageError ignored) {
            return targetPos;
        }
    }

    private boolean hasArrivedAtCurrentPoint() {
        if (this.targetPos == null) return false;
        BlockPos navigationTarget = this.mob.resolveNavigationTarget(this.targetPos);

        net.minecraft.world.phys.Vec3 entityPos =
                SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob.getPathingPositionTarget(), navigationTarget);
        // The mob's position in the target's space is floored to a block, which must be closer
        // than the arrival distance in block coordinates and within 1 vertically of the target
        // block centre; e.g. target Y 64 accepts Y from 63.5 to 65.5.
        BlockPos currentPos = new BlockPos(
                (int) Math.floor(entityPos.x),
                (int) Math.floor(entityPos.y),
                (int) Math.floor(entityPos.z)
        );
        if(currentPos.closerThan(navigationTarget, this.mob.getArrivalDistance())) {
            if(Math.abs(entityPos.y - (navigationTarget.getY() + 0.5)) <= 1) {
                return true;
            }
        }
        return  false;
    }

    private void startDirectMovementIfUseful(net.minecraft.world.phys.Vec3 logicalTarget) {
        if (logicalTarget == null) {
            return;
        }
        this.mob.updateDirectResolvedMovement(logicalTarget, this.speed);
    }

    private void refreshGroupPathRegistration() {
        if (this.targetPos == null) {
            this.unregisterGroupPath();
            return;
        }
        if (!(this.mob.level() instanceof ServerLevel serverLevel)) {
            this.unregisterGroupPath();
            return;
        }

        // The id depends only on owner and target, so every mob of one owner heading to the same
        // point joins the same group.
        UUID nextGroupId = this.createPatrolGroupId(this.targetPos);
        if (nextGroupId.equals(this.groupPathGroupId) && this.targetPos.equals(this.groupPathTargetPos)) {
            return;
        }

        // The old group is left before joining the new one, so a mob is never registered in two
        // groups.
        this.unregisterGroupPath();
        this.groupPathGroupId = nextGroupId;
        this.groupPathTargetPos = this.targetPos;
        GroupPathingManager.get(serverLevel).registerEntity(this.groupPathGroupId, this.groupPathTargetPos, this.mob);
    }

    private UUID createPatrolGroupId(BlockPos patrolTargetPos) {
        UUID ownerUUID = this.mob.getOwnerUUID();
        // Ownerless mobs share the key "none", so all of them patrolling the same point are
        // grouped together.
        String ownerKey = ownerUUID == null ? "none" : ownerUUID.toString();
        String groupKey = "patrol:" + ownerKey + ":" + patrolTargetPos.asLong();
        return UUID.nameUUIDFromBytes(groupKey.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private boolean isNearGroupPathTarget(double distance) {
        if (this.groupPathTargetPos == null) {
            return false;
        }
        net.minecraft.world.phys.Vec3 currentPos =
                SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob.getPathingPositionTarget(), this.groupPathTargetPos);
        double dx = currentPos.x - (this.groupPathTargetPos.getX() + 0.5);
        double dy = currentPos.y - (this.groupPathTargetPos.getY() + 0.5);
        double dz = currentPos.z - (this.groupPathTargetPos.getZ() + 0.5);
        // Compares the 3D squared distance to the target block centre, avoiding a square root.
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    private void unregisterGroupPath() {
        if (this.groupPathGroupId != null && this.mob.level() instanceof ServerLevel serverLevel) {
            // Leaving the group in the manager happens only on the server, but the local fields
            // are cleared in all cases.
            GroupPathingManager.get(serverLevel).unregisterEntity(this.groupPathGroupId, this.mob.getUUID());
        }
        this.groupPathGroupId = null;
        this.groupPathTargetPos = null;
    }

    private GroupPathingManager.PathAssignment getGroupPathAssignment() {
        if (this.groupPathGroupId == null || this.groupPathTargetPos == null) {
            return null;
        }
        if (!(this.mob.level() instanceof ServerLevel serverLevel)) {
            return null;
        }
        return GroupPathingManager.get(serverLevel).getAssignment(this.groupPathGroupId, this.mob.getUUID());
    }

    private boolean shouldSuspendPatrolForCombat() {
        return this.hasCombatTarget() || this.mob.shouldPauseCombatMovementAfterTargetLoss();
    }

    private boolean hasCombatTarget() {
        return this.mob.getHywTarget() != null;
    }

    private void suspendPatrolForCombat() {
        if (!this.pausedForCombat) {
            // Stores the current block only on the first suspending call; later calls just clear
            // navigation.
            this.mob.setHomePosition(this.mob.blockPosition());
            this.pausedForCombat = true;
        }
        this.clearPatrolNavigationState();
    }

    private void clearPatrolNavigationState() {
        this.currentPath = null;
        this.mob.getNavigation().stop();
        this.mob.stopCrossDomainMovement();
        this.unregisterGroupPath();
    }

    /**
     * Returns true when the group assignment handled movement this tick and false when the caller
     * must path on its own. A connecting assignment first brings the mob to the connect node, then
     * switches to following the shared path.
     */
    private boolean updateGroupPath() {
        if (!(this.mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        GroupPathingManager.PathAssignment assignment = this.getGroupPathAssignment();
        if (assignment == null) {
            return false;
        }

        if (assignment.isConnecting()) {
            BlockPos connectPos = assignment.getConnectNode();
            // Reaching the connect block, or being near it, switches the assignment to following;
            // no move is issued this tick.
            if (this.mob.blockPosition().equals(connectPos) || assignment.isNearConnectNode(this.mob)) {
                assignment.markFollowing();
                return true;
            }

            boolean shouldIssueConnect = !assignment.isConnectIssued();
            if (!shouldIssueConnect) {
                Path navigationPath = this.mob.getNavigation().getPath();
                BlockPos endPos = navigationPath != null && navigationPath.getEndNode() != null
                        ? navigationPath.getEndNode().asBlockPos() : null;
                // A connect move is reissued when navigation no longer ends at the connect node,
                // e.g. after another goal changed the path.
                if (endPos == null || !connectPos.equals(endPos)) {
                    shouldIssueConnect = true;
                }
            }

            if (shouldIssueConnect) {
                this.mob.getNavigation().stop();
                this.currentPath = null;
                PathfindingUtil.moveToWithRangeStrict(this.mob, connectPos, this.speed, assignment.getConnectRange(), null);
                assignment.markConnectIssued(serverLevel.getGameTime());
            } else if (assignment.shouldRetryConnect(serverLevel.getGameTime()) && this.mob.getNavigation().isDone()) {
                assignment.resetConnectIssued();
            }
            return true;
        }

        if (assignment.isFollowing()) {
            // The connect range is clamped to 2 to 4 blocks; e.g. range 6 gives 4 and range 1
            // gives 2.
            double progressRange = Math.max(2.0D, Math.min(assignment.getConnectRange(), 4.0D));
            assignment.updateProgress(this.mob, progressRange);
            if (assignment.isFollowIssued()) {
                Path navigationPath = this.mob.getNavigation().getPath();
                Path lastIssued = assignment.getLastIssuedPath();
                boolean nearTarget = this.isNearGroupPathTarget(Math.max(2.0D, this.mob.getDefaultArrivalDistance()));
                // Paths are compared by identity, so any replaced navigation path forces a new
                // follow path unless the mob is already near the target.
                if (!nearTarget && (lastIssued == null || navigationPath == null || navigationPath != lastIssued)) {
                    assignment.invalidateFollowIssued();
                }
            }
            if (!assignment.isFollowIssued()) {
                this.mob.getNavigation().stop();
                net.minecraft.world.level.pathfinder.Path path = assignment.createPath(this.mob);
                // Without a shared path the assignment is abandoned and false makes tick fall back
                // to moveToCurrentPoint.
                if (path == null) {
                    assignment.abandon();
                    return false;
                }
                this.mob.getNavigation().moveTo(path, this.speed);
                // The path actually held by navigation is recorded, so the identity check above
                // matches it on later ticks.
                this.currentPath = this.mob.getNavigation().getPath();
                if (this.currentPath == null) {
                    this.currentPath = path;
                }
                assignment.markFollowIssued(serverLevel.getGameTime(), this.currentPath);
            } else if (assignment.shouldRetryFollow(serverLevel.getGameTime()) && this.mob.getNavigation().isDone()) {
                assignment.resetFollowIssued();
            }
            return true;
        }

        // An assignment that is neither connecting nor following leaves movement to the caller.
        return false;
    }

}
