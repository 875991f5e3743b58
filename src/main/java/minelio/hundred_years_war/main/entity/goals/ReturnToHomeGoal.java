/*
 * Walks a BaseCombatEntity back to its home position when it is away from it and nothing else
 * should hold it in place. canUse checks crew logic, the presence of a home, the post-target-loss
 * pause, the ignore-home flag, any position or unload target, and whether the mob is already
 * within arrival distance plus one. While running, each tick keeps the mob registered in a
 * GroupPathingManager group keyed by owner and home. The group's assignment drives movement
 * through a connect phase and then a follow phase. Plain PathfindingUtil.moveTo is used whenever
 * no assignment applies. Arriving, pausing or stopping all go through one teardown that clears the
 * returning-home flag, navigation, owned pathing tasks and the group registration.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class ReturnToHomeGoal extends Goal {
    private final BaseCombatEntity mob;
    private final double speed;
    /**
     * Group this mob is registered in; null when unregistered, and always cleared together with
     * groupPathTargetPos.
     */
    private UUID groupPathGroupId;
    /**
     * Home position used for the current registration; compared in refreshGroupPathRegistration to
     * detect a home change.
     */
    private BlockPos groupPathTargetPos;

    public ReturnToHomeGoal(BaseCombatEntity mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!this.mob.canExecuteCrewDependentLogic()) {
            return false;
        }

        // 检查是否有home位置
        if (this.mob.getHomePosition() == null) {
            return false;
        }

        if (this.mob.shouldPauseCombatMovementAfterTargetLoss()) {
            return false;
        }

        // 应忽略home位置时，保持留在原地
        if (this.mob.shouldIgnoreHomePosition()) {
            return false;
        }

        // 如果正在攻击某个位置，不要返回家
        if (this.mob instanceof PositionAttackable positionAttackable &&
                positionAttackable.hasPositionTarget()) {
            return false;
        }

        // 有卸载目标时，不要启动返回家目标
        if (this.mob instanceof UnloadPassengerable unloadPassengerable &&
                unloadPassengerable.hasUnloadTarget()) {
            return false;
        }

        // 如果已经在家的位置附近，不启动目标
        return !hasReachedHome(this.mob.getArrivalDistance() + 1.0);
    }

    @Override
    public void start() {
        this.mob.setReturningHomeMovement(true);
        // Only registers the mob; movement is issued from tick.
        refreshGroupPathRegistration();
    }

    @Override
    public void tick() {
        if (this.mob.shouldPauseCombatMovementAfterTargetLoss()) {
            // The default canContinueToUse re-runs canUse, which also fails during the pause, so
            // the goal ends after this teardown.
            stopReturnToHomeNavigation();
            return;
        }

        double arrivalThreshold = this.mob.getArrivalDistance() + 1.0;
        if (hasReachedHome(arrivalThreshold)) {
            stopReturnToHomeNavigation();
            return;
        }
        // The flag and registration are re-asserted every tick, so a home that changed mid-run
        // moves the mob to the matching group.
        this.mob.setReturningHomeMovement(true);
        refreshGroupPathRegistration();
        // When the group assignment handled movement this tick, the individual path below is
        // skipped.
        if (updateGroupPath()) {
            return;
        }
        // 继续移动到home位置
        BlockPos homePosition = this.mob.getHomePosition();
        if (homePosition != null) {
            PathfindingUtil.moveTo(this.mob, homePosition, this.speed, null);
        }
    }

    private void refreshGroupPathRegistration() {
        BlockPos homePosition = this.mob.getHomePosition();
        // With no home, or off the server, any existing registration is dropped.
        if (homePosition == null || !(this.mob.level() instanceof ServerLevel serverLevel)) {
            unregisterGroupPath();
            return;
        }

        UUID nextGroupId = createReturnHomeGroupId(homePosition);
        // 按主人和家的位置分组；分组未变化时无需重新注册。
        if (nextGroupId.equals(this.groupPathGroupId) && homePosition.equals(this.groupPathTargetPos)) {
            return;
        }

        // The old group is left before the new one is joined, so the mob is registered in only one
        // group at a time.
        unregisterGroupPath();
        this.groupPathGroupId = nextGroupId;
        this.groupPathTargetPos = homePosition;
        GroupPathingManager.get(serverLevel).registerEntity(
                this.groupPathGroupId,
                this.groupPathTargetPos,
                this.mob
        );
    }

    private UUID createReturnHomeGroupId(BlockPos homePosition) {
        UUID ownerUUID = this.mob.getOwnerUUID();
        // Every unowned mob uses the key "none", so unowned mobs sharing a home share a group.
        String ownerKey = ownerUUID == null ? "none" : ownerUUID.toString();
        String groupKey = "return_home:" + ownerKey + ":" + homePosition.asLong();
        // nameUUIDFromBytes produces a name-based (MD5) UUID, so the same owner and home always
        // produce the same group id.
        return UUID.nameUUIDFromBytes(groupKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns true when group pathing took charge of movement this tick; false sends tick to
     * individual pathing.
     */
    private boolean updateGroupPath() {
        if (this.groupPathGroupId == null || this.groupPathTargetPos == null) {
            return false;
        }
        if (!(this.mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        GroupPathingManager.PathAssignment assignment = GroupPathingManager.get(serverLevel).getAssignment(this.groupPathGroupId, this.mob.getUUID());
        if (assignment == null) {
            return false;
        }

        if (assignment.isConnecting()) {
            BlockPos connectPos = assignment.getConnectNode();
            // Still away from the connect node, so keep moving toward it on a free path.
            if (!this.mob.blockPosition().equals(connectPos) && !assignment.isNearConnectNode(this.mob)) {
                // A connect move is issued if none was issued yet, or if the current navigation
                // path no longer ends at the connect node.
                boolean shouldIssueConnect = !assignment.isConnectIssued();
                if (!shouldIssueConnect) {
                    Path navigationPath = this.mob.getNavigation().getPath();
                    BlockPos endPos = navigationPath != null && navigationPath.getEndNode() != null
                            ? navigationPath.getEndNode().asBlockPos()
                            : null;
                    if (endPos == null || !connectPos.equals(endPos)) {
                        shouldIssueConnect = true;
                    }
                }
                if (shouldIssueConnect) {
                    // 切换到自由寻路前先清掉旧导航和原有寻路任务。
                    this.mob.getNavigation().stop();
                    PathfindingUtil.clearMovement(this.mob);
                    clearOwnedPathingTasks();
                    PathfindingUtil.moveToWithRangeStrict(this.mob, connectPos, this.speed, assignment.getConnectRange(), null);
                    assignment.markConnectIssued(serverLevel.getGameTime());
                } else if (assignment.shouldRetryConnect(serverLevel.getGameTime()) && this.mob.getNavigation().isDone()) {
                    assignment.resetConnectIssued();
                }
                return true;
            }
            // At or near the node the mob switches to following; no move is issued this tick, so
            // following starts on the next tick.
            assignment.markFollowing();
            clearOwnedPathingTasks();
            return true;
        }

        if (assignment.isFollowing()) {
            // Connect range is clamped to 2..4 blocks, e.g. 6 becomes 4 and 1 becomes 2.
            double progressRange = Math.max(2.0, Math.min(assignment.getConnectRange(), 4.0));
            assignment.updateProgress(this.mob, progressRange);
            if (assignment.isFollowIssued()) {
                Path navigationPath = this.mob.getNavigation().getPath();
                Path lastIssuedPath = assignment.getLastIssuedPath();
                boolean nearTarget = isNearGroupPathTarget(Math.max(2.0, this.mob.getDefaultArrivalDistance()));
                // Paths are compared by identity: away from the target, any path other than the
                // one last issued means the follow move was replaced, so it is invalidated and
                // reissued below.
                if (!nearTarget && (lastIssuedPath == null || navigationPath == null || navigationPath != lastIssuedPath)) {
                    assignment.invalidateFollowIssued();
                }
            }
            if (!assignment.isFollowIssued()) {
                // follow 阶段同理：先清掉旧导航和原有寻路任务。
                this.mob.getNavigation().stop();
                PathfindingUtil.clearMovement(this.mob);
                clearOwnedPathingTasks();
                Path path = assignment.createPath(this.mob);
                if (path == null) {
                    // Without a path the assignment is abandoned and tick falls back to individual
                    // pathing this same tick.
                    assignment.abandon();
                    return false;
                }
                this.mob.getNavigation().moveTo(path, this.speed);
                Path issuedPath = this.mob.getNavigation().getPath();
                // Records the object navigation actually holds, so the identity check above
                // matches it; falls back to the created path if navigation holds none.
                assignment.markFollowIssued(serverLevel.getGameTime(), issuedPath == null ? path : issuedPath);
            } else if (assignment.shouldRetryFollow(serverLevel.getGameTime()) && this.mob.getNavigation().isDone()) {
                // As in the connect phase, an idle follow move past its retry time is reset so it
                // is reissued next tick.
                assignment.resetFollowIssued();
            }
            return true;
        }
        return false;
    }

    private boolean isNearGroupPathTarget(double distance) {
        if (this.groupPathTargetPos == null) {
            return false;
        }
        Vec3 currentPosition = SableEntityRotationCompat.getEntityPositionInTargetSpace(
                this.mob.getPathingPositionTarget(),
                this.groupPathTargetPos
        );
        // Measures to the full block centre, including y+0.5, and the test is strict (<).
        double dx = currentPosition.x - (this.groupPathTargetPos.getX() + 0.5);
        double dy = currentPosition.y - (this.groupPathTargetPos.getY() + 0.5);
        double dz = currentPosition.z - (this.groupPathTargetPos.getZ() + 0.5);
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }


    // 检查是否已经到达home附近 - 允许每个位置有一定的落地范围
    private boolean hasReachedHome(double arrivalDistance) {
        BlockPos homePosition = this.mob.getHomePosition();
        if (homePosition == null) {
            return false;
        }
        // Floors the threshold at 0.1 so a zero or negative arrival distance still allows a small
        // landing area.
        double threshold = Math.max(arrivalDistance, 0.1);
        // 先解析出导航用的家坐标，再在其坐标空间内做到达判定。
        BlockPos navigationHome = this.mob.resolveNavigationTarget(homePosition);
        return isPositionWithinHomePosition(
                SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob.getPathingPositionTarget(), navigationHome),
                navigationHome,
                threshold
        );
    }

    // 检查当前位置在水平方向上是否在home方块所在列的范围内（按方块边界而不仅仅是中点）
    private boolean isPositionWithinHomeColumn(Vec3 currentPos, BlockPos homePosition, double threshold) {
        if (homePosition == null || currentPos == null) {
            return false;
        }
        // Distance is measured to the edges of the block's 1x1 column and is zero anywhere inside
        // it; e.g. home x=10 and position x=11.5 give dx=0.5.
        double minX = homePosition.getX();
        double maxX = homePosition.getX() + 1.0;
        double minZ = homePosition.getZ();
        double maxZ = homePosition.getZ() + 1.0;
        double dx = 0.0;
        double dz = 0.0;
        if (currentPos.x < minX) {
            dx = minX - currentPos.x;
        } else if (currentPos.x > maxX) {
            dx = currentPos.x - maxX;
        }

        if (currentPos.z < minZ) {
            dz = minZ - currentPos.z;
        } else if (currentPos.z > maxZ) {
            dz = currentPos.z - maxZ;
        }

        return dx * dx + dz * dz <= threshold * threshold;
    }

    // 检查当前位置是否在home位置的范围内（考虑xyz坐标范围而不仅仅是中点）
    private boolean isPositionWithinHomePosition(Vec3 currentPos, BlockPos homePosition, double threshold) {
        if (!isPositionWithinHomeColumn(currentPos, homePosition, threshold)) {
            return false;
        }

        // Tolerance is ±1 around the block centre, so for home y=64 any y from 63.5 to 65.5
        // counts.
        double targetY = homePosition.getY() + 0.5;
        double verticalTolerance = 1.0; // 允许±1格的垂直偏差
        return Math.abs(currentPos.y - targetY) <= verticalTolerance;
    }

    private void clearOwnedPathingTasks() {
        // Removes this mob's queued tasks from the task manager registered under its owner's UUID.
        PathingTaskManagerRegistry.getInstance()
                .getTaskManager(this.mob.getOwnerUUID())
                .clearTasksForEntity(this.mob);
    }

    private void unregisterGroupPath() {
        if (this.groupPathGroupId != null && this.mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).unregisterEntity(this.groupPathGroupId, this.mob.getUUID());
        }
        this.groupPathGroupId = null;
        this.groupPathTargetPos = null;
    }

    @Override
    public void stop() {
        stopReturnToHomeNavigation();
    }

    // 停止回家移动，并清理导航、寻路任务和分组注册
    private void stopReturnToHomeNavigation() {
        // Every teardown path (arrival, pause, stop) runs through here, so the flag, navigation,
        // movement state, tasks and group registration are cleared together.
        this.mob.setReturningHomeMovement(false);
        this.mob.getNavigation().stop();
        this.mob.stopCrossDomainMovement();
        PathfindingUtil.clearMovement(this.mob);
        clearOwnedPathingTasks();
        unregisterGroupPath();
    }
}
