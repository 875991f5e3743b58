/*
 * Drives a combat entity toward one fixed living target given by a command, halts its movement
 * once it can strike, and hands control to the entity's next command when the goal stops. Each
 * tick re-checks the command and the target, faces the target, then either halts (target
 * attackable, ranged siege weapon already able to aim, or a hold active) or pursues. Pursuit first
 * tries a shared group path from GroupPathingManager, keyed by owner and target and run in a
 * connecting stage then a following stage. Otherwise it falls back to one queued pathing task plus
 * plain or direct navigation. The path flags and group fields carry this state between ticks, and
 * both stop and stopPursuitForAttack clear queued tasks and the group registration.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTask;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManager;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class TargetAttackGoal extends Goal implements CommandedGoal {
    /**
     * Blocks the target must move from the registered group target before the registration is
     * refreshed; compared squared, so 6 means a squared distance of 36.
     */
    private static final int GROUP_PATH_TARGET_REFRESH_DISTANCE = 6;
    protected BaseCombatEntity mob;
    /**
     * Working copy of attackTarget, reassigned from it in canUse and tick; the validity checks and
     * look calls read this field.
     */
    protected LivingEntity target;
    private final double speedTowardsTarget;
    private final float maxAttackDistance;
    
    // 锁定目标
    private final LivingEntity attackTarget;
    
    // 路径缓存
    private Path currentPath;
    /**
     * Set once the fallback pathing task has answered, even with a null path, and reset only in
     * start, so each start queues at most one answered fallback task; pursueTarget does nothing
     * before it is set.
     */
    private boolean pathGenerated = false;
    /**
     * True while a fallback task waits in the owner's task manager; callers that clear owned tasks
     * reset it so a new task can be queued.
     */
    private boolean pathTaskQueued = false;
    /**
     * Name-based group id from createAttackGroupId; null whenever this mob is not registered with
     * GroupPathingManager.
     */
    private java.util.UUID groupPathGroupId;
    private BlockPos groupPathTargetPos;
    
    /**
     * Claims both MOVE and LOOK flags; attackTarget may be null, in which case canUse always
     * fails.
     */
    public TargetAttackGoal(BaseCombatEntity mob, double speed, float maxDistance, LivingEntity attackTarget) {
        this.mob = mob;
        this.speedTowardsTarget = speed;
        this.maxAttackDistance = maxDistance;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        this.attackTarget = attackTarget; // 必须有目标
    }
    
    @Override
    public boolean canUse() {
        // Copied before the checks because isAttackCommandTargetAllowed reads target, not
        // attackTarget.
        this.target = this.attackTarget;
        return canExecuteAttackCommand()
                && isAttackCommandTargetAllowed();
    }
    
    @Override
    public boolean canContinueToUse() {
        return canExecuteAttackCommand()
                && isAttackCommandTargetAllowed();
    }

    /**
     * A null, dead or blacklisted target fails the check.
     */
    private boolean isAttackCommandTargetAllowed() {
        return target != null
                && target.isAlive()
                && !CombatTargetingHelper.isBlacklistedTarget(mob, target);
    }
    
    @Override
    public void start() {
        // Bails out before the target is set, so a crew-less or invisible-target command leaves
        // the mob untargeted.
        if (!canExecuteAttackCommand()) {
            stopPursuitForAttack();
            return;
        }
        // 清除之前的路径
        this.mob.getNavigation().stop();
        // Clearing both flags makes the ensureFallbackPathChecked call at the end of start queue a
        // fresh task.
        this.currentPath = null;
        this.pathGenerated = false;
        this.pathTaskQueued = false;
        this.unregisterGroupPath();
        
        // A hold left by an earlier order is released, so tick can pursue the target.
        if (this.mob.commandHold()) {
            this.mob.setCommandHold(false);
        }
        
        // 设置锁定目标
        this.mob.setHywTarget(this.attackTarget);
        // Paired with stop, which sets it back to false.
        this.mob.setForceAttackTarget(true);
        
        // 看向目标
        if (this.mob.shouldFaceCombatTarget(this.target)) {
            this.mob.getLookControl().setLookAt(this.target, 30.0F, 30.0F);
        }
        
        // 给乘客派发独立战斗任务
        if (!this.mob.getPassengers().isEmpty()) {
            // Each combat passenger that is not a NonCombatUnit and can navigate on its own gets
            // its own goal at priority 1, with speed 1.0, its own reach and the same target; that
            // goal's start repeats this for its own passengers.
            for (Entity e : this.mob.getPassengers()) {
                if (e instanceof BaseCombatEntity passengerEntity) {
                    // 跳过NonCombatUnit
                    if (passengerEntity instanceof NonCombatUnit) {
                        continue;
                    }
                    
                    if (passengerEntity.canUseIndependentNavigation()) {
                        // 为乘客创建独立的攻击任务
                        TargetAttackGoal passengerTargetAttackGoal = 
                            new TargetAttackGoal(passengerEntity, 1.0D, passengerEntity.getAttackReach(), this.target);
                            
                        // 将攻击任务添加到乘客的自定义目标中
                        passengerEntity.addCustomGoal(1, passengerTargetAttackGoal);
                    }
                }
            }
        }

        // A ranged siege weapon that can already aim from here skips the path check so it stays in
        // place.
        if (!shouldHoldPositionForRangedSiegeAim()) {
            ensureFallbackPathChecked();
        }
    }
    
    @Override
    public void stop() {
        // Besides clearing pursuit state, releases the target, anchors home at the current block
        // and passes control on through executeNext.
        this.mob.getNavigation().stop();
        this.mob.stopCrossDomainMovement();
        this.clearOwnedPathingTasks();
        this.pathTaskQueued = false;
        this.currentPath = null;
        this.unregisterGroupPath();

        this.mob.setHywTarget(null);
        this.mob.setHomePosition(this.mob.blockPosition());
        this.mob.setForceAttackTarget(false);
        // 完成目标，触发下一个目标
        executeNext();
    }

    @Override
    public void tick() {
        // 更新目标引用（但不改变锁定状态）
        this.target = this.attackTarget;

        // Stops pursuit but leaves the target set; canContinueToUse is what ends the goal.
        if (!canExecuteAttackCommand() || !isAttackCommandTargetAllowed()) {
            stopPursuitForAttack();
            this.unregisterGroupPath();
            return;
        }

        // 确保目标设置正确
        this.mob.setHywTarget(this.attackTarget);

        if (this.mob.shouldFaceCombatTarget(this.target)) {
            this.mob.getLookControl().setLookAt(this.target, 30.0F, 30.0F);
        }

        // Within reach the mob stops moving rather than closing further.
        if (canAttackTargetNow() || shouldHoldPositionForRangedSiegeAim()) {
            stopPursuitForAttack();
            return;
        }

        // 攻击期间：如果目标还能到就一直追，不在攻击距离内就不要停
        if (this.mob.commandHold() || this.mob.isHolding()) {
            stopPursuitForAttack();
            return;
        }

        // 刷新追击路径
        refreshGroupPathRegistration();

        // Group pathing takes precedence; pursueTarget runs only when there is no group
        // assignment, it is in no known stage, or its path could not be built.
        if (!updateGroupPath()) {
            pursueTarget();
        }
    }

    /**
     * Checks run in order: alive, in reach, can fire, melee obstruction only in melee mode, then
     * line of sight only when required. A ranged mob that is not melee-capable therefore ignores
     * isObstructed.
     */
    private boolean canAttackTargetNow() {
        if (this.target == null || !this.target.isAlive() || this.target.isRemoved()) {
            return false;
        }
        if (!isTargetWithinAttackRange()) {
            return false;
        }
        if (!this.mob.canFireAtTarget(this.target)) {
            return false;
        }
        if (isMeleeAttackMode() && this.mob.isMeleeAttackObstructed(this.target)) {
            return false;
        }
        return !requiresDirectLineOfSight() || !this.mob.isObstructed(this.target);
    }

    /**
     * Melee mode means not a ranged attacker at all, or a melee-capable ranged attacker currently
     * not using its ranged attack.
     */
    private boolean isMeleeAttackMode() {
        return !(this.mob instanceof RangedAttackMob)
                || (this.mob instanceof MeleeCapableRangedAttacker meleeCapable && !meleeCapable.isUsingRanged());
    }

    private boolean isTargetWithinAttackRange() {
        return this.mob.isTargetWithinAttackRange(this.target);
    }

    /**
     * Holds only a ranged siege weapon whose live target is in reach and which can prepare a shot.
     */
    private boolean shouldHoldPositionForRangedSiegeAim() {
        if (!isRangedSiegeWeapon()) {
            return false;
        }
        if (this.target == null || !this.target.isAlive() || this.target.isRemoved()) {
            return false;
        }
        if (!isTargetWithinAttackRange()) {
            return false;
        }
        return this.mob.canPrepareRangedAttackAtTarget(this.target);
    }

    /**
     * Reach must exceed 10 blocks: a reach of 10.0 fails, 12.0 passes.
     */
    private boolean isRangedSiegeWeapon() {
        if (!(this.mob instanceof SiegeUnit) || !(this.mob instanceof RangedAttackMob)) {
            return false;
        }
        if (this.mob instanceof MeleeCapableRangedAttacker meleeCapable && !meleeCapable.isUsingRanged()) {
            return false;
        }
        return this.mob.getAttackReach() > 10.0f;
    }

    /**
     * Gives the same result as isMeleeAttackMode, so line of sight is demanded exactly in melee
     * mode.
     */
    private boolean requiresDirectLineOfSight() {
        if (!(this.mob instanceof RangedAttackMob)) {
            return true;
        }
        return this.mob instanceof MeleeCapableRangedAttacker meleeCapable && !meleeCapable.isUsingRanged();
    }

    /**
     * Reads attackTarget directly, so it works before target has been copied.
     */
    private boolean canExecuteAttackCommand() {
        return this.mob.canExecuteCrewDependentLogic()
                && !CombatTargetingHelper.shouldRejectInvisibleBaseCombatTarget(this.mob, this.attackTarget);
    }

    private void stopPursuitForAttack() {
        this.mob.getNavigation().stop();
        this.clearOwnedPathingTasks();
        this.pathTaskQueued = false;
        this.currentPath = null;
        this.unregisterGroupPath();
    }

    /**
     * Nothing moves until the fallback task has answered and the mob still holds a target.
     */
    private void pursueTarget() {
        ensureFallbackPathChecked();

        if (!this.pathGenerated || this.mob.getHywTarget() == null) {
            return;
        }

        Vec3 logicalTarget = SableEntityRotationCompat.getEntityLogicalPosition(this.mob.getHywTarget());
        Vec3 navigationTarget = this.mob.resolveNavigationTarget(logicalTarget);
        // Sampled before moveTo, since issuing a new path changes what isDone and isStuck report.
        boolean shouldEnterDirect = this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck();
        boolean started = this.mob.getNavigation().moveTo(
                navigationTarget.x,
                navigationTarget.y,
                navigationTarget.z,
                this.speedTowardsTarget
        );
        // Direct movement starts when navigation was idle or stuck before, refused the move, or is
        // idle or stuck after it.
        if (shouldEnterDirect || !started || this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck()) {
            startDirectMovementIfUseful(logicalTarget);
        }
    }

    private void ensureFallbackPathChecked() {
        if (!this.pathGenerated && !this.pathTaskQueued && this.target != null) {
            // Aims the task at the block containing the target's logical position; the return
            // leaves pathTaskQueued set until the task answers.
            createPathingTask(this.mob, BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(this.target)));
            return;
        }

    }

    /**
     * Re-registers only when something changed enough, so GroupPathingManager is not rebuilt every
     * tick.
     */
    private void refreshGroupPathRegistration() {
        if (this.target == null) {
            this.unregisterGroupPath();
            return;
        }

        if (this.mob.level() instanceof ServerLevel serverLevel) {
            BlockPos nextTargetPos = BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(this.target));
            UUID nextGroupId = createAttackGroupId(this.target);
            // Refresh on no prior registration, a new group id, a target shift of 6 or more
            // blocks, or, when the mob is near the old target, any change of target block.
            // Example: registered at (0,64,0), target now at (4,64,4): squared distance 32 is
            // under 36, so no refresh unless the mob is within max(2, arrival)+1 blocks, e.g. 3
            // for an arrival distance of 1.5.
            boolean shouldRefresh = this.groupPathGroupId == null
                    || this.groupPathTargetPos == null
                    || !nextGroupId.equals(this.groupPathGroupId)
                    || this.groupPathTargetPos.distSqr(nextTargetPos) >= GROUP_PATH_TARGET_REFRESH_DISTANCE * GROUP_PATH_TARGET_REFRESH_DISTANCE
                    || (isNearGroupPathTarget(Math.max(2.0D, this.mob.getDefaultArrivalDistance()) + 1.0D)
                    && !this.groupPathTargetPos.equals(nextTargetPos));

            if (!shouldRefresh) {
                return;
            }

            // Must run before the new values are written, because unregisterGroupPath clears both
            // fields.
            this.unregisterGroupPath();
            this.groupPathGroupId = nextGroupId;
            this.groupPathTargetPos = nextTargetPos;

            GroupPathingManager manager = GroupPathingManager.get(serverLevel);
            manager.registerEntity(this.groupPathGroupId, this.groupPathTargetPos, this.mob);
        } else {
            // Group pathing exists only on the server level.
            this.unregisterGroupPath();
        }
    }

    /**
     * Builds a name-based UUID from "attack:<owner>:<target>", so units with the same owner
     * attacking the same target share one group; a missing owner or target becomes "none".
     */
    private java.util.UUID createAttackGroupId(LivingEntity attackTarget) {
        java.util.UUID ownerUUID = this.mob.getOwnerUUID();
        String ownerKey = ownerUUID == null ? "none" : ownerUUID.toString();
        String targetKey = attackTarget == null ? "none" : attackTarget.getUUID().toString();
        String groupKey = "attack:" + ownerKey + ":" + targetKey;
        return java.util.UUID.nameUUIDFromBytes(groupKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Measures from the block centre, with the mob's position taken in the target block's space
     * through the rotation compat helper.
     */
    private boolean isNearGroupPathTarget(double distance) {
        if (this.groupPathTargetPos == null) {
            return false;
        }
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(
                this.mob.getPathingPositionTarget(),
                this.groupPathTargetPos
        );
        double dx = currentPos.x - (this.groupPathTargetPos.getX() + 0.5D);
        double dy = currentPos.y - (this.groupPathTargetPos.getY() + 0.5D);
        double dz = currentPos.z - (this.groupPathTargetPos.getZ() + 0.5D);
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    private void unregisterGroupPath() {
        if (this.groupPathGroupId != null && this.mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).unregisterEntity(this.groupPathGroupId, this.mob.getUUID());
        }
        this.groupPathGroupId = null;
        this.groupPathTargetPos = null;
    }

    /**
     * Returns true when the group assignment controls movement this tick, false to let tick use
     * fallback pursuit.
     */
    private boolean updateGroupPath() {
        if (this.groupPathGroupId == null || this.groupPathTargetPos == null) {
            return false;
        }

        if (this.mob.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager manager = GroupPathingManager.get(serverLevel);
            GroupPathingManager.PathAssignment assignment = manager.getAssignment(this.groupPathGroupId, this.mob.getUUID());
            if (assignment == null) {
                return false;
            }

            if (assignment.isConnecting()) {
                BlockPos connectPos = assignment.getConnectNode();
                // Reaching the connect node switches to following; the following path is issued on
                // a later tick.
                if (this.mob.blockPosition().equals(connectPos) || assignment.isNearConnectNode(this.mob)) {
                    assignment.markFollowing();
                    clearOwnedPathingTasks();
                    this.pathTaskQueued = false;
                    return true;
                }

                // Re-issues when never issued, or when the current navigation path no longer ends
                // at the connect node.
                boolean shouldIssueConnect = !assignment.isConnectIssued();
                if (!shouldIssueConnect) {
                    Path navigationPath = this.mob.getNavigation().getPath();
                    BlockPos endPos = (navigationPath != null && navigationPath.getEndNode() != null)
                            ? navigationPath.getEndNode().asBlockPos()
                            : null;
                    if (endPos == null || !connectPos.equals(endPos)) {
                        shouldIssueConnect = true;
                    }
                }

                if (shouldIssueConnect) {
                    this.mob.getNavigation().stop();
                    clearOwnedPathingTasks();
                    this.pathTaskQueued = false;
                    this.currentPath = null;
                    PathfindingUtil.moveToWithRangeStrict(this.mob, connectPos, this.speedTowardsTarget, assignment.getConnectRange(), null);
                    assignment.markConnectIssued(serverLevel.getGameTime());
                } else if (assignment.shouldRetryConnect(serverLevel.getGameTime()) && this.mob.getNavigation().isDone()) {
                    assignment.resetConnectIssued();
                }
                return true;
            }

            if (assignment.isFollowing()) {
                // Progress range is the connect range clamped to [2, 4]: a range of 6 gives 4, a
                // range of 1 gives 2.
                double progressRange = Math.max(2.0D, Math.min(assignment.getConnectRange(), 4.0D));
                assignment.updateProgress(this.mob, progressRange);

                if (assignment.isFollowIssued()) {
                    Path navigationPath = this.mob.getNavigation().getPath();
                    Path lastIssued = assignment.getLastIssuedPath();
                    boolean nearTarget = isNearGroupPathTarget(Math.max(2.0D, this.mob.getDefaultArrivalDistance()));
                    // If navigation now holds a different path than the one issued, the follow is
                    // re-issued, unless the mob is already near the group target.
                    if (!nearTarget && (lastIssued == null || navigationPath == null || navigationPath != lastIssued)) {
                        assignment.invalidateFollowIssued();
                    }
                }

                if (!assignment.isFollowIssued()) {
                    this.mob.getNavigation().stop();
                    clearOwnedPathingTasks();
                    this.pathTaskQueued = false;

                    Path path = assignment.createPath(this.mob);
                    // An unbuildable path abandons the assignment and returns false, so fallback
                    // pursuit runs this same tick.
                    if (path == null) {
                        assignment.abandon();
                        return false;
                    }

                    this.mob.getNavigation().moveTo(path, this.speedTowardsTarget);
                    Path issuedPath = this.mob.getNavigation().getPath();
                    // Prefers the path navigation actually stored, falling back to the built one
                    // when navigation holds none.
                    this.currentPath = issuedPath != null ? issuedPath : path;
                    assignment.markFollowIssued(serverLevel.getGameTime(), this.currentPath);
                } else if (assignment.shouldRetryFollow(serverLevel.getGameTime()) && this.mob.getNavigation().isDone()) {
                    assignment.resetFollowIssued();
                }
                return true;
            }

            return false;
        }

        return false;
    }
    
    @Override
    public void executeNext() {
        // Flags the mob to run its next command before reporting this goal finished.
        this.mob.setShouldExecuteNext(true);
        this.mob.goalFinished();
    }

    private void clearOwnedPathingTasks() {
        // Removes this mob's tasks from its owner's task manager, including a pending fallback
        // task, which is why callers also reset pathTaskQueued.
        PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID()).clearTasksForEntity(this.mob);
    }
    
    // 创建路径生成任务
    private void createPathingTask(BaseCombatEntity mob, BlockPos targetPos) {
        // Set before the task is handed over, so a later call cannot queue a second one while this
        // one is pending.
        this.pathTaskQueued = true;
        Consumer<Path> pathConsumer = path -> {
            this.currentPath = path;
            this.pathGenerated = true;
            this.pathTaskQueued = false;
            // A null path still marks the check done, then starts direct movement toward the
            // centre of the target block.
            if (path == null) {
                startDirectMovementIfUseful(Vec3.atCenterOf(targetPos));
            }
        };
        PathingTask task = new PathingTask(
            mob,
            mob.resolveNavigationTarget(targetPos),
            pathConsumer
        );
        PathingTaskManagerRegistry registry = PathingTaskManagerRegistry.getInstance();
        PathingTaskManager manager = registry.getTaskManager(mob.getOwnerUUID());
        manager.addTask(task);
    }

    private void startDirectMovementIfUseful(Vec3 logicalTarget) {
        if (logicalTarget == null) {
            return;
        }

        // A null target is ignored; otherwise direct resolved movement runs at the goal's pursuit
        // speed.
        this.mob.updateDirectResolvedMovement(logicalTarget, this.speedTowardsTarget);
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        this.mob = newEntity;
        // Registers the new entity under the existing group and target; the previous entity's
        // registration is left as it is.
        if (this.groupPathGroupId != null && this.groupPathTargetPos != null && newEntity.level() instanceof ServerLevel serverLevel) {
            GroupPathingManager.get(serverLevel).registerEntity(this.groupPathGroupId, this.groupPathTargetPos, newEntity);
        }
    }


}
