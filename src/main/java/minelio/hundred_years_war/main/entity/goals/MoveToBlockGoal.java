/*
 * Drives a combat entity to a commanded block position as an AI goal holding the MOVE flag, and
 * hands control to the entity's next command once the entity arrives. setTargetPos adjusts the
 * target and records whether the entity already shares the target's coordinate space. start
 * registers the entity with the formation's group pathing manager and issues a move. Each tick
 * first waits for the entity to stand stably in the target's coordinate space, then follows a
 * group path assignment (connect to a node, then follow a shared path), or falls back to
 * individual pathfinding through PathfindingUtil. Arrival is tested in both target space and
 * projected world space, and the combat-alert variants also update alert state or ask for a return
 * when the path is unreachable.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class MoveToBlockGoal extends Goal implements CommandedGoal, MoveGoal {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoveToBlockGoal.class);
    /**
     * Only reported as the reach value in the connect-start debug log; the connect request itself
     * uses the assignment's connect range.
     */
    private static final int CONNECT_REACH_RANGE = 0;
    private static final int ARRIVAL_DEBUG_INTERVAL_TICKS = 20;
    /**
     * True until the first start, which does the one-time command setup (facing, formation id,
     * move command, hold flag); later starts only refresh the home position and group
     * registration.
     */
    private boolean init = true;
    /**
     * When null, the entity is never registered with GroupPathingManager, updateGroupPath always
     * returns false, and the unreachable combat-alert check is skipped.
     */
    private final UUID FormationUUID;
    /**
     * Once set, canUse and canContinueToUse both return false, so the goal stops and cannot
     * restart; it is set on arrival, on an unreachable combat-alert path and by
     * markCombatAlertReplaced.
     */
    private boolean shouldRemove = false;
    private BaseCombatEntity mob;
    private final double speed;
    private BlockPos targetPos;
    private boolean pathGenerated = false;
    private boolean pathRequestPending = false;
    /**
     * Bumped whenever in-flight path requests should be disregarded; the connect callback captures
     * the value and clears pathRequestPending only if the counter still matches.
     */
    private int pathRequestId = 0;
    /**
     * Coordinate space of targetPos as returned by SableEntityRotationCompat, cached so membership
     * checks compare against it; null when there is no mob or target.
     */
    private Object targetCoordinateSpace = null;
    /**
     * False means the entity was outside the target's coordinate space when the target was set, so
     * tick must issue a fresh path request once the entity enters that space.
     */
    private boolean targetSpacePathRequested = true;
    private int lastArrivalDebugTick = Integer.MIN_VALUE;
    private int lastTargetSpacePathWaitDebugTick = Integer.MIN_VALUE;
    private boolean loggedUnexpectedStop = false;
    private final boolean combatAlertMovement;
    private final boolean combatAlertReturnMovement;

    public MoveToBlockGoal(BaseCombatEntity mob, double speed, UUID formationUUID) {
        this(mob, speed, formationUUID, false, false);
    }

    public MoveToBlockGoal(BaseCombatEntity mob, double speed, UUID formationUUID, boolean combatAlertMovement, boolean combatAlertReturnMovement) {
        this.mob = mob;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
        this.FormationUUID = formationUUID;
        this.combatAlertMovement = combatAlertMovement;
        // Return movement only counts as such when it is also combat-alert movement, so passing
        // (false, true) leaves both flags false.
        this.combatAlertReturnMovement = combatAlertMovement && combatAlertReturnMovement;
    }

    public boolean isCombatAlertMovement() {
        return combatAlertMovement;
    }

    public boolean isCombatAlertReturnMovement() {
        return combatAlertReturnMovement;
    }

    public void markCombatAlertReplaced() {
        shouldRemove = true;
    }

    /**
     * Stores the adjusted target, not the raw one, and recomputes the cached space before checking
     * membership; if the entity already shares the target's space, no deferred request is needed.
     */
    public void setTargetPos(BlockPos targetPos) {
        this.targetPos = resolveSafeTargetPos(targetPos);
        refreshTargetCoordinateSpace();
        this.targetSpacePathRequested = this.mob == null
                || targetPos == null
                || isEntityInTargetCoordinateSpace();
    }

    /**
     * On a server level the adjustment is delegated to GroupPathingManager; otherwise a
     * solid-rendered, non-air block is replaced by the block above it, e.g. a stone block at
     * (5,64,5) becomes (5,65,5). Any failure logs a warning and keeps the raw target.
     */
    private BlockPos resolveSafeTargetPos(BlockPos targetPos) {
        if (targetPos == null) {
            return null;
        }
        if (this.mob != null && this.mob.level() instanceof ServerLevel serverLevel) {
            return GroupPathingManager.resolveAdjustedCommandTarget(serverLevel, this.mob, targetPos);
        }
        try {
            net.minecraft.world.level.block.state.BlockState blockState = ((EntityAccessor)this.mob).getLevel().getBlockState(targetPos);
            if (!blockState.isSolidRender(((EntityAccessor)this.mob).getLevel(), targetPos) || blockState.isAir()) {
                return targetPos;
            }
            return targetPos.above();
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("Failed to resolve move target for entity {} to {}", this.mob == null ? null : this.mob.getUUID(), targetPos, e);
            return targetPos;
        }
    }

    @Override
    public boolean canUse() {
        // Without a target there is nothing to move to, so the goal never activates.
        if (this.targetPos == null) {
            return false;
        }
        return !this.shouldRemove;
    }

    @Override
    public boolean canContinueToUse() {
        return !this.shouldRemove;
    }

    @Override
    public void start() {
        if (this.init) {
            this.mob.clearIdleFacingDirection();
            this.mob.setCommandHomePosition(this.targetPos);
            this.mob.setFormationUUID(this.FormationUUID);
            this.mob.startMoveCommand(this.FormationUUID);
            this.mob.setCommandHold(false);
            // Registration needs a target, a formation id and a server level; otherwise the goal
            // only uses individual pathfinding.
            if (this.targetPos != null && this.FormationUUID != null && this.mob.level() instanceof ServerLevel serverLevel) {
                GroupPathingManager.get(serverLevel).registerEntity(this.FormationUUID, this.targetPos, this.mob);
            }
            refreshTargetCoordinateSpace();
            // Recomputed here because the entity may have moved into or out of the target's space
            // since setTargetPos.
            this.targetSpacePathRequested = isEntityInTargetCoordinateSpace();
            // Without its crew the entity must not move, so navigation and pathing flags are
            // cleared instead of issuing a move.
            if (!this.mob.canExecuteCrewDependentLogic()) {
                this.mob.getNavigation().stop();
                this.pathGenerated = false;
                this.pathRequestPending = false;
                PathfindingUtil.clearMovement(this.mob);
            } else {
                this.moveToTarget();  // 立即开始移动
            }
            this.init = false;
        } else {
            // On later starts the goal was only interrupted, so only the home position and
            // registration are refreshed before moving again.
            this.mob.setCommandHomePosition(this.targetPos);
            if (this.targetPos != null && this.FormationUUID != null && this.mob.level() instanceof ServerLevel serverLevel) {
                GroupPathingManager.get(serverLevel).registerEntity(this.FormationUUID, this.targetPos, this.mob);
            }
            if (this.mob.canExecuteCrewDependentLogic()) {
                this.moveToTarget();  // 移动到目标位置
            }
        }
    }

    @Override
    public void stop() {
        logLifecycleDebug("stop");
        logUnexpectedStopDebug();
        // Invalidates any pending connect callback so it cannot touch pathRequestPending after the
        // goal has stopped.
        this.pathRequestId++;
        this.pathRequestPending = false;
        this.pathGenerated = false;
        this.mob.getNavigation().stop();  // 停止导航
        this.mob.stopCrossDomainMovement();
        PathfindingUtil.clearMovement(this.mob);
        // Unregistered so the group manager stops planning for this entity; a later start
        // registers it again.
        if (this.FormationUUID != null && this.mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).unregisterEntity(this.FormationUUID, this.mob.getUUID());
        }
    }

    @Override
    public void tick() {
        if (this.targetPos == null) {
            return;
        }

        // Checked every tick: losing the crew mid-move halts navigation, invalidates requests and
        // skips arrival checks.
        if (!this.mob.canExecuteCrewDependentLogic()) {
            this.pathRequestId++;
            this.mob.getNavigation().stop();
            this.pathGenerated = false;
            this.pathRequestPending = false;
            PathfindingUtil.clearMovement(this.mob);
            return;
        }

        // Order matters: the target-space wait and group path update run first, and individual
        // movement only runs if neither of them is steering the entity this tick.
        boolean waitingForStableTargetSpaceStart = requestTargetSpacePathIfReady();
        boolean groupPathActive = updateGroupPath();
        // Runs after the group path update so an unreachable assignment ends the goal before any
        // movement or arrival check.
        if (handleUnreachableCombatAlertMovement()) {
            return;
        }
        if (!waitingForStableTargetSpaceStart && !groupPathActive) {
            moveToTarget();
        }

        // Floored at 0.1 so a zero or negative default distance can still be satisfied.
        double arrivalDistance = Math.max(this.mob.getDefaultArrivalDistance(), 0.1D);  // 获取默认到达距离
        boolean hasArrived = hasReachedTarget(arrivalDistance, groupPathActive);  // 判断是否到达目标
        if (hasArrived) {  // 如果到达目标
            this.mob.stopCrossDomainMovement();
            this.mob.markMoveCommandArrived();
            // A return trip clears the stored return position, while an outbound alert move marks
            // its objective as reached.
            if (this.combatAlertReturnMovement) {
                this.mob.clearCombatAlertReturnPosition();
            } else if (this.combatAlertMovement) {
                this.mob.markCombatAlertObjectiveArrived();
            }
            // Set before executeNext so the goal will not continue once the next command takes
            // over.
            this.shouldRemove = true;  // 标记为移除
            logLifecycleDebug("arrived_finish");
            this.executeNext();  // 执行下一步
        }
    }

    /**
     * Only applies to combat-alert moves with a formation on a server level. An outbound move
     * first asks CombatAlertCoordinator for a return trip; if granted, the goal just ends without
     * advancing. Otherwise (a return trip, or a refused request) the return position is cleared,
     * the goal ends and the next command runs.
     */
    private boolean handleUnreachableCombatAlertMovement() {
        if (!this.combatAlertMovement
                || this.FormationUUID == null
                || !(this.mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (!GroupPathingManager.get(serverLevel).isPathingUnreachable(this.FormationUUID, this.mob.getUUID())) {
            return false;
        }
        if (!this.combatAlertReturnMovement
                && CombatAlertCoordinator.requestReturnAfterPathFailure(this.mob)) {
            this.shouldRemove = true;
            return true;
        }
        this.mob.clearCombatAlertReturnPosition();
        this.shouldRemove = true;
        this.executeNext();
        return true;
    }

    /**
     * Runs on every tick that no group path or target-space wait is active. Pending is set before
     * the call when no initial path exists yet, and the last two assignments then re-read
     * PathfindingUtil's state so the flags match it after the call.
     */
    private void moveToTarget() {  // 移动到目标位置
        if (this.targetPos != null && this.mob != null && !this.mob.isRemoved()) {
            if (!PathfindingUtil.hasInitialPath(this.mob)) {
                this.pathRequestPending = true;
                this.pathGenerated = false;
            }
            this.mob.logMoveAttackNavigationWrite("MoveToBlockGoal.moveToTarget", this.targetPos, this.speed);
            PathfindingUtil.moveTo(this.mob, this.targetPos, this.speed, () -> {
                this.pathGenerated = true;
                this.pathRequestPending = false;
            });
            this.pathGenerated = PathfindingUtil.hasInitialPath(this.mob);
            this.pathRequestPending = PathfindingUtil.isMovePending(this.mob);
        }
    }

    /**
     * Must be called after any change to targetPos or mob, because isEntityInTargetCoordinateSpace
     * compares against this cached value.
     */
    private void refreshTargetCoordinateSpace() {
        this.targetCoordinateSpace = this.mob != null && this.targetPos != null
                ? SableEntityRotationCompat.getCoordinateSpace(this.mob.level(), this.targetPos)
                : null;
    }

    private boolean isEntityInTargetCoordinateSpace() {
        // A missing mob or target counts as being in space, so no deferred request is created.
        return this.mob == null
                || this.targetPos == null
                || SableEntityRotationCompat.isInCoordinateSpace(this.mob, this.targetCoordinateSpace);
    }

    /**
     * Returns true only while the goal is waiting for a stable start, which makes tick skip
     * individual movement. Inside the target space the target is resolved again, because the
     * adjustment can differ there; if the new target lies in yet another space the request stays
     * outstanding and false is returned, so normal movement continues.
     */
    private boolean requestTargetSpacePathIfReady() {
        if (this.targetPos == null || this.mob == null || this.targetSpacePathRequested) {
            return false;
        }
        if (!isEntityInTargetCoordinateSpace()) {
            return false;
        }

        BlockPos adjustedTarget = resolveSafeTargetPos(this.targetPos);
        if (adjustedTarget != null && !adjustedTarget.equals(this.targetPos)) {
            this.targetPos = adjustedTarget;
            this.mob.setCommandHomePosition(this.targetPos);
            refreshTargetCoordinateSpace();
            if (!isEntityInTargetCoordinateSpace()) {
                return false;
            }
        }

        // Until the footing is stable, the entity steers straight at the block center instead of
        // pathfinding.
        if (!hasStableTargetSpacePathStart()) {
            this.mob.updateDirectResolvedMovement(Vec3.atCenterOf(this.targetPos), this.speed);
            logTargetSpacePathWaitDebug();
            return true;
        }
        // Once stable, the request is marked done, old requests are invalidated, and all movement
        // and queued pathing tasks are cleared. The entity is then registered with the adjusted
        // target before a fresh path is issued.
        this.targetSpacePathRequested = true;
        this.pathRequestId++;
        this.pathRequestPending = false;
        this.pathGenerated = false;

        this.mob.stopCrossDomainMovement();
        this.mob.getNavigation().stop();
        PathfindingUtil.clearMovement(this.mob);
        PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID()).clearTasksForEntity(this.mob);
        if (this.FormationUUID != null && this.mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).registerEntity(this.FormationUUID, this.targetPos, this.mob);
        }
        logLifecycleDebug("target_space_path_request");
        moveToTarget();
        return false;
    }

    /**
     * Stable means the block at the pathing position has a supported floor (NaN means none), its
     * footprint is supported, and the entity is close enough vertically to that floor.
     */
    private boolean hasStableTargetSpacePathStart() {
        if (this.mob == null || this.targetPos == null) {
            return false;
        }

        net.minecraft.world.entity.Entity pathingTarget = this.mob.getPathingPositionTarget();
        Vec3 pathingPosition = SableEntityRotationCompat.getEntityLogicalPosition(pathingTarget);
        BlockPos pathingBlock = BlockPos.containing(pathingPosition);
        double floorY = PathSurfaceSupport.getSupportedFloorLevel(((EntityAccessor)this.mob).getLevel(), pathingBlock);
        if (Double.isNaN(floorY)) {
            return false;
        }

        // Footprint is the bounding width rounded up, at least 1, e.g. width 0.6 gives 1 and width
        // 1.4 gives 2.
        int footprintWidth = Math.max(1, (int)Math.ceil(pathingTarget.getBbWidth()));
        if (!PathSurfaceSupport.hasFootprintSupport(((EntityAccessor)this.mob).getLevel(), pathingBlock, footprintWidth)) {
            return false;
        }

        // Height plus 0.25 clamped to [0.35, 1.0], e.g. height 1.95 gives 1.0 and height 0.05
        // gives 0.35.
        double verticalTolerance = Math.max(0.35D, Math.min(1.0D, pathingTarget.getBbHeight() + 0.25D));
        return Math.abs(pathingPosition.y - floorY) <= verticalTolerance;
    }

    private void logTargetSpacePathWaitDebug() {
    }

    /**
     * Arrival counts if either the position in the target's coordinate space or the
     * world-projected position is close enough to the resolved navigation target.
     */
    private boolean hasReachedTarget(double arrivalDistance, boolean groupPathActive) {
        if (this.targetPos == null) {
            return false;
        }
        boolean crossDomainTarget = this.mob.isCrossDomainTarget(this.targetPos);
        BlockPos navigationTarget = this.mob.resolveNavigationTarget(this.targetPos);
        net.minecraft.world.entity.Entity pathingTarget = this.mob.getPathingPositionTarget();
        Vec3 targetSpacePos = SableEntityRotationCompat.getEntityPositionInTargetSpace(pathingTarget, navigationTarget);
        boolean targetSpaceReached = isPositionWithinTargetPosition(targetSpacePos, navigationTarget, arrivalDistance);
        boolean worldReached = hasReachedWorldTarget(pathingTarget, navigationTarget, arrivalDistance);
        boolean reached = targetSpaceReached || worldReached;
        logArrivalDebug(arrivalDistance, groupPathActive, crossDomainTarget, targetSpacePos, targetSpaceReached, worldReached, reached);
        return reached;
    }

    private boolean hasReachedTargetPosition(double arrivalDistance) {
        if (this.targetPos == null) {
            return false;
        }
        BlockPos navigationTarget = this.mob.resolveNavigationTarget(this.targetPos);
        return isPositionWithinTargetPosition(SableEntityRotationCompat.getEntityPositionInTargetSpace(
                this.mob.getPathingPositionTarget(),
                navigationTarget
        ), navigationTarget, arrivalDistance);
    }

    /**
     * Projects the navigation target's center into world coordinates and tests both the raw world
     * position and the projected position. Each must be within the horizontal column, then within
     * one block of the projected center height, or one block above it when the target block has
     * collision.
     */
    private boolean hasReachedWorldTarget(
            net.minecraft.world.entity.Entity pathingTarget,
            BlockPos navigationTarget,
            double arrivalDistance
    ) {
        if (pathingTarget == null || navigationTarget == null) {
            return false;
        }

        Vec3 navigationTargetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(
                this.mob.level(),
                Vec3.atCenterOf(navigationTarget)
        );
        BlockPos navigationTargetWorldPos = BlockPos.containing(navigationTargetWorld);
        Vec3 worldPos = pathingTarget.position();
        Vec3 projectedWorldPos = SableEntityRotationCompat.getEntityWorldPosition(pathingTarget);
        if (!isPositionWithinTargetColumn(worldPos, navigationTargetWorldPos, arrivalDistance)
                && !isPositionWithinTargetColumn(projectedWorldPos, navigationTargetWorldPos, arrivalDistance)) {
            return false;
        }

        double targetY = navigationTargetWorld.y;
        double verticalTolerance = 1.0D;
        // Example: target center y 64.5 and entity y 65.8 gives 1.3, which fails here; if the
        // target block has collision, |65.8 - 65.5| = 0.3 passes below.
        if (Math.abs(worldPos.y - targetY) <= verticalTolerance
                || Math.abs(projectedWorldPos.y - targetY) <= verticalTolerance) {
            return true;
        }

        net.minecraft.world.level.block.state.BlockState targetState = ((EntityAccessor)this.mob).getLevel().getBlockState(navigationTarget);
        return !targetState.getCollisionShape(((EntityAccessor)this.mob).getLevel(), navigationTarget).isEmpty()
                && (Math.abs(worldPos.y - (targetY + 1.0D)) <= verticalTolerance
                || Math.abs(projectedWorldPos.y - (targetY + 1.0D)) <= verticalTolerance);
    }

    private boolean isPositionWithinTargetColumn(Vec3 position, double arrivalDistance) {
        return isPositionWithinTargetColumn(position, this.targetPos, arrivalDistance);
    }

    /**
     * Horizontal distance from the point to the 1x1 footprint of the destination block, zero when
     * inside. Example: footprint x 10..11, z 4..5 and point (12.0, 4.5) gives dx 1, dz 0 and a
     * squared distance of 1, which passes for arrivalDistance 1.0.
     */
    private boolean isPositionWithinTargetColumn(Vec3 position, BlockPos destination, double arrivalDistance) {
        if (position == null || destination == null) {
            return false;
        }

        double minX = destination.getX();
        double maxX = destination.getX() + 1.0D;
        double minZ = destination.getZ();
        double maxZ = destination.getZ() + 1.0D;
        double x = position.x;
        double z = position.z;
        double dx = x < minX ? minX - x : x > maxX ? x - maxX : 0.0D;
        double dz = z < minZ ? minZ - z : z > maxZ ? z - maxZ : 0.0D;
        return dx * dx + dz * dz <= arrivalDistance * arrivalDistance;
    }

    /**
     * Vertical check is against the block center (y + 0.5), or one block higher when the
     * destination block has collision, so an entity standing on top of a solid target also
     * arrives.
     */
    private boolean isPositionWithinTargetPosition(Vec3 position, BlockPos destination, double arrivalDistance) {
        if (!isPositionWithinTargetColumn(position, destination, arrivalDistance)) {
            return false;
        }

        double targetY = destination.getY() + 0.5D;
        double verticalTolerance = 1.0D;
        if (Math.abs(position.y - targetY) <= verticalTolerance) {
            return true;
        }

        net.minecraft.world.level.block.state.BlockState targetState = ((EntityAccessor)this.mob).getLevel().getBlockState(destination);
        return !targetState.getCollisionShape(((EntityAccessor)this.mob).getLevel(), destination).isEmpty()
                && Math.abs(position.y - (targetY + 1.0D)) <= verticalTolerance;
    }

    private double distanceSqrToTargetColumn(Vec3 position) {
        double minX = this.targetPos.getX();
        double maxX = this.targetPos.getX() + 1.0D;
        double minZ = this.targetPos.getZ();
        double maxZ = this.targetPos.getZ() + 1.0D;
        double x = position.x;
        double z = position.z;
        double dx = x < minX ? minX - x : x > maxX ? x - maxX : 0.0D;
        double dz = z < minZ ? minZ - z : z > maxZ ? z - maxZ : 0.0D;
        return dx * dx + dz * dz;
    }

    private void logArrivalDebug(
            double arrivalDistance,
            boolean groupPathActive,
            boolean crossDomainTarget,
            Vec3 targetSpacePos,
            boolean targetSpaceReached,
            boolean worldReached,
            boolean reached
    ) {
    }

    private String describeAssignment(GroupPathingManager.PathAssignment assignment) {
        if (assignment == null) {
            return "none";
        }
        if (assignment.isConnecting()) {
            return "connecting";
        }
        if (assignment.isFollowing()) {
            return "following";
        }
        return "idle";
    }

    private void logLifecycleDebug(String event) {
    }

    private void logUnexpectedStopDebug() {
    }

    /**
     * Flags the entity to run its next command and reports this goal as finished.
     */
    @Override
    public void executeNext() {  // 执行下一步
        this.mob.setShouldExecuteNext(true);
        this.mob.goalFinished();  // 标记目标完成
    }

    /**
     * Swaps in a replacement entity, recomputes the cached target space and deferred-request flag,
     * and registers the new entity with the group manager under the same target.
     */
    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        this.mob = newEntity;
        this.mob.setFormationUUID(this.FormationUUID);
        refreshTargetCoordinateSpace();
        this.targetSpacePathRequested = this.targetPos == null || isEntityInTargetCoordinateSpace();
        if (this.targetPos != null && this.FormationUUID != null && newEntity.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).registerEntity(this.FormationUUID, this.targetPos, newEntity);
        }

        if (this.FormationUUID != null) {
            // 获取群组状态并更新实体计数
            FormationManager.FormationStatus formationStatus = FormationManager.getFormationStatus(this.FormationUUID);
            if (formationStatus != null) {
                // 添加新实体到群组
                formationStatus.getEntities().add(newEntity);

                // 更新群组大小
                int currentSize = formationStatus.getEntities().size();
                // Size is recomputed from the collection after the add, not incremented.
                formationStatus.setFormationSize(currentSize);
            }
        }
    }

    /**
     * Returns true while a group assignment steers this entity, which suppresses individual
     * movement in tick. During connecting the entity paths to the connect node; on reaching it,
     * the assignment switches to following and outstanding requests are invalidated. During
     * following, the assignment's shared path is issued once and retried when navigation finishes
     * early.
     */
    private boolean updateGroupPath() {
        if (this.FormationUUID == null || this.targetPos == null) {
            return false;
        }
        if (!(this.mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        GroupPathingManager.PathAssignment assignment = GroupPathingManager.get(serverLevel)
                .getAssignment(this.FormationUUID, this.mob.getUUID());
        if (assignment == null) {
            return false;
        }
        boolean debugEnabled = GroupPathingManager.isDebugEnabled();

        if (assignment.isConnecting()) {
            net.minecraft.core.BlockPos connectPos = assignment.getConnectNode();
            // Reaching the node by exact block or by the assignment's proximity test ends the
            // connect phase; true is still returned so tick does not issue an individual path this
            // tick.
            if (this.mob.blockPosition().equals(connectPos) || assignment.isNearConnectNode(this.mob)) {
                assignment.markFollowing();
                this.pathRequestId++;
                this.pathRequestPending = false;
                PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID()).clearTasksForEntity(this.mob);
                if (debugEnabled) {
                    LOGGER.info("GroupPath | connect done entity={} groupId={} node={}",
                            this.mob.getUUID(), this.FormationUUID, connectPos);
                }
                return true;
            }
            boolean shouldIssueConnect = !assignment.isConnectIssued();
            // With no request pending, a connect is reissued if the current navigation path ends
            // somewhere other than the connect node.
            if (!shouldIssueConnect && !this.pathRequestPending) {
                net.minecraft.world.level.pathfinder.Path currentPath = this.mob.getNavigation().getPath();
                net.minecraft.core.BlockPos endPos = currentPath != null && currentPath.getEndNode() != null
                        ? currentPath.getEndNode().asBlockPos()
                        : null;
                if (endPos != null && !connectPos.equals(endPos)) {
                    shouldIssueConnect = true;
                }
            }
            if (shouldIssueConnect) {
                int requestId = ++this.pathRequestId;
                this.pathRequestPending = true;
                this.mob.getNavigation().stop();
                PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID()).clearTasksForEntity(this.mob);
                this.pathGenerated = true;
                // The callback captures requestId so a superseded request cannot clear the pending
                // flag of a newer one.
                PathfindingUtil.moveToWithRangeStrict(this.mob, connectPos, this.speed, assignment.getConnectRange(), () -> {
                    if (requestId == this.pathRequestId) {
                        this.pathRequestPending = false;
                    }
                });
                assignment.markConnectIssued(serverLevel.getGameTime());
                if (debugEnabled) {
                    LOGGER.info("GroupPath | connect start entity={} groupId={} node={} reach={} attach={}",
                            this.mob.getUUID(), this.FormationUUID, connectPos, CONNECT_REACH_RANGE, assignment.getConnectRange());
                }
            } else if (!this.pathRequestPending && assignment.shouldRetryConnect(serverLevel.getGameTime())) {
                if (this.mob.getNavigation().isDone()) {
                    assignment.resetConnectIssued();
                }
            }
            return true;
        }

        if (!assignment.isFollowing()) {
            return false;
        }

        // Connect range clamped to [2, 4], e.g. 1.5 gives 2, 6 gives 4 and 3 stays 3.
        double progressRange = Math.max(2.0D, Math.min(assignment.getConnectRange(), 4.0D));
        assignment.updateProgress(this.mob, progressRange);
        if (!assignment.isFollowIssued()) {
            this.pathRequestId++;
            this.pathRequestPending = false;
            this.mob.getNavigation().stop();
            PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID()).clearTasksForEntity(this.mob);
            this.pathGenerated = true;
            net.minecraft.world.level.pathfinder.Path path = assignment.createPath(this.mob);
            // No path means the assignment is abandoned and false is returned, so tick falls back
            // to individual movement in the same tick.
            if (path == null) {
                assignment.abandon();
                return false;
            }
            this.mob.getNavigation().moveTo(path, this.speed);
            net.minecraft.world.level.pathfinder.Path navPath = this.mob.getNavigation().getPath();
            // Records the path the navigation actually holds, or the built path if navigation
            // holds none.
            assignment.markFollowIssued(serverLevel.getGameTime(), navPath != null ? navPath : path);
            if (debugEnabled) {
                LOGGER.info("GroupPath | follow start entity={} groupId={} nodes={} startIndex={}",
                        this.mob.getUUID(), this.FormationUUID, assignment.getNodeCount(), assignment.getCurrentIndex());
            }
        } else if (assignment.shouldRetryFollow(serverLevel.getGameTime())) {
            // Only a finished navigation clears the follow flag, so a path still in progress is
            // not reissued.
            if (this.mob.getNavigation().isDone()) {
                assignment.resetFollowIssued();
            }
        }

        return true;
    }
}
