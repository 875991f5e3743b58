/*
 * Moves a combat entity to a commanded spot as one member of a formation, in two stages. During
 * the first stage the member paths to its own adjusted target and reports itself ready to the
 * shared FormationStatus. That report can come from arrival, being stuck, combat, distance or a
 * formation timeout. Once FormationManager reports every member ready, the second stage starts:
 * the member heads to a preliminary slot, then to a final slot found by a vertical ground scan,
 * and then finishes, optionally holding its position. Targets carry coordinate-space objects from
 * SableEntityRotationCompat, and each tick they are re-converted into navigation targets for the
 * entity's current space. Movement uses asynchronous PathfindingUtil requests, with direct
 * resolved movement as a fallback, while a transient speed modifier keeps members at the
 * formation's minimum speed.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.utils.AttributeModifierIdUtil;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Claims only the MOVE flag, so other goals may still control looking or attacking while this one
 * runs.
 */
public class FormMoveGoal extends Goal implements CommandedGoal, MoveGoal
{
    /**
     * Stays true until the first start() completes. Later start() calls, after the goal selector
     * stopped and resumed the goal, take the shorter branch that leaves idle facing and command
     * hold alone.
     */
    private boolean init = true;
    private final UUID FormationUUID; // 阵型的UUID
    /**
     * Shared per-formation state looked up from FormationManager. It stays null when the formation
     * is not registered, which makes start() and the first-stage tick flag the goal for removal.
     */
    private FormationManager.FormationStatus status; // 阵型状态
    /**
     * Set once in enterSecondStage and never cleared. It switches tick() to tickSecondStage, drops
     * the first-stage 1.2x speed boost and makes isFirstStageActive false.
     */
    private boolean secondStageStarted = false;

    /**
     * Once true, canUse and canContinueToUse both return false and nothing resets it, so the goal
     * instance is finished for good.
     */
    private boolean shouldRemove = false; // 标记是否应该移除Goal
    private BaseCombatEntity mob;
    private final double speed;
    /**
     * Target in its own coordinate space (targetCoordinateSpace). movementTargetPos is the same
     * point converted for the entity's current space and is what navigation and arrival checks
     * use.
     */
    private BlockPos targetPos;
    private BlockPos movementTargetPos;
    private Object targetCoordinateSpace;
    /**
     * Space of the second-stage center. Preliminary and final second-stage targets are interpreted
     * in it.
     */
    private Object formationCoordinateSpace;
    /**
     * Compared by reference against the entity's current space every tick to detect that the
     * entity moved between spaces.
     */
    private Object entityCoordinateSpace;
    /**
     * Overwritten every tick by refreshDynamicFormationSpeed before tickSecondStage reads it.
     */
    private double minSpeed;
    /**
     * pathGenerated is true once PathfindingUtil has produced a path for the current target.
     * pathRequestPending is true while an asynchronous request is still outstanding, and startMove
     * skips direct movement during that time.
     */
    private boolean pathGenerated = false;
    private boolean pathRequestPending = false;
    /**
     * Keeps ready reporting and completion logging to a single time per goal instance, whichever
     * path reaches it first.
     */
    private boolean firstStageReadyMarked = false;
    /**
     * computed is set after this member's final target is registered with the status. applied is
     * set after the status allowed applying it, and arrival is only checked from then on.
     */
    private boolean secondStageFinalTargetComputed = false;
    private boolean secondStageFinalTargetApplied = false;
    private boolean idleFacingApplied = false;
    /**
     * Counts consecutive near-stationary ticks while a path exists. stuckReported records that
     * FormationManager was told, so the report can be withdrawn exactly once.
     */
    private int firstStageStationaryTicks = 0;
    private boolean firstStageStuckReported = false;
    private int lastCrossDomainDecisionDebugTick = Integer.MIN_VALUE;
    private int lastSetFacingDirectStartDebugTick = Integer.MIN_VALUE;
    /**
     * Start far in the past so the 20-tick throttle in the arrival log lets the first message
     * through.
     */
    private int lastFirstStageArrivalDebugTick = -1_000_000;
    private int lastFirstStageStuckTraceTick = -1_000_000;

    /**
     * Passed to FormationManager.shouldIgnoreCombatEntitiesForPriority, which decides whether
     * members in combat are exempt from the first stage and from the formation minimum speed.
     */
    private final int commandPriority; // 指令优先级

    /**
     * Limit passed with the current game time to tryAcquireSecondStageComputeSlot, which spreads
     * the vertical ground scans of many members over several ticks.
     */
    private static final int SECOND_STAGE_FINAL_TARGETS_PER_TICK = 2;
    /**
     * Steps 0 to 24 inclusive, so one direction tests 25 blocks. Searching both directions tests
     * at most 50, with the origin tested in each.
     */
    private static final int SECOND_STAGE_VERTICAL_SCAN_RANGE = 24;
    /**
     * Ten consecutive ticks below the speed threshold, with a path present, mark the member stuck.
     */
    private static final int FIRST_STAGE_STATIONARY_STUCK_TICKS = 10;
    /**
     * Squared horizontal movement per tick. 1.0E-6 corresponds to 0.001 blocks per tick, so 0.0005
     * blocks per tick (2.5E-7) counts as stationary.
     */
    private static final double FIRST_STAGE_STATIONARY_SPEED_SQR_THRESHOLD = 1.0E-6;
    private static final int FIRST_STAGE_STUCK_TRACE_INTERVAL_TICKS = 10;
    /**
     * Fixed modifier ids let setEntitySpeed replace its own modifier instead of stacking a new one
     * each tick, and let stop() find and remove it.
     */
    private static final UUID FORMATION_SPEED_MODIFIER_UUID = UUID.fromString("550e8400-e29b-41d4-a716-446655440001");
    private static final UUID RIDER_SPEED_UUID = UUID.fromString("550e8400-e29b-41d4-a716-446655440012");

    /**
     * The goal is not usable until setTargetPos supplies a target. minSpeed is only an initial
     * value, replaced every tick.
     */
    public FormMoveGoal(BaseCombatEntity mob, double speed, UUID FormationUUID, double minSpeed, int commandPriority)
    {
        this.mob = mob; // 保存mob的引用
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
        this.FormationUUID = FormationUUID;
        this.minSpeed = minSpeed;
        this.commandPriority = commandPriority; // 设置指令优先级
        this.entityCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(mob);
    }

    /**
     * 设置新的目标位置，参数为entity所要到达的位置
     */
    public void setTargetPos(BlockPos targetPos)
    {
        this.setTargetPos(targetPos, true);
    }

    /**
     * When adjustment is requested on a server level, GroupPathingManager may move the commanded
     * block before it is stored.
     */
    private void setTargetPos(BlockPos targetPos, boolean adjustCommandTarget)
    {
        if (adjustCommandTarget && targetPos != null && this.mob != null && this.mob.level() instanceof ServerLevel serverLevel)
        {
            this.targetPos = GroupPathingManager.resolveAdjustedCommandTarget(serverLevel, this.mob, targetPos);
        }
        else
        {
            this.targetPos = targetPos;
        }
        // Order matters: the target's space must be known, and the entity's space current, before
        // the target is converted into a movement target. The formation space defaults to the
        // target's space until the second stage recomputes it from the stage-two center.
        this.refreshTargetCoordinateSpace();
        this.refreshEntityCoordinateSpace();
        this.refreshMovementTargetForCurrentSpace();
        this.formationCoordinateSpace = this.targetCoordinateSpace;
    }

    @Override
    public boolean canUse()
    {
        // 如果目标位置为空，表示不需要移动
        if (targetPos == null)
        {
            return false;
        }
        // 如果shouldRemove为true，表示goal被标记为需要移除
        return !shouldRemove;
    }

    @Override
    public boolean canContinueToUse()
    {
        // 如果shouldRemove为true，表示goal被标记为需要移除
        return !shouldRemove;
    }

    @Override
    public void start()
    {
        // The first start does full setup. Later starts only re-sync home position and formation
        // id, then resume movement.
        if (init)
        {
            if (FormationUUID != null)
            {
                status = FormationManager.getFormationStatus(FormationUUID);
            }
            // 防御性检查：如果未加入阵型包，直接移除当前Goal，避免影响后续指令
            if (status == null)
            {
                this.shouldRemove = true;
                return;
            }
            // Home is set to the converted movement target, not the raw target, so home logic
            // works in the entity's current space.
            this.mob.setCommandHomePosition(getCurrentMovementTarget());
            this.mob.setFormationUUID(this.FormationUUID);
            // Releasing a previous hold and idle facing lets a new formation move override the
            // stance left by an earlier command.
            this.mob.clearIdleFacingDirection();
            this.mob.setCommandHold(false);
            this.logDebug("start");

            this.refreshEntityCoordinateSpace();
            // Checked before any path request so that a member whose first-stage distance is
            // ignored never paths to its first-stage target.
            if (enterSecondStageIfDistanceIgnored())
            {
                init = false;
                return;
            }
            // Without crew-dependent logic the member stays put with cleared navigation. tick()
            // repeats this check every tick until it passes.
            if (this.mob.canExecuteCrewDependentLogic())
            {
                startPathfindingToCurrentTarget(getCurrentStageMovementSpeed());
            }
            else
            {
                this.mob.getNavigation().stop();
                this.pathGenerated = false;
                this.pathRequestPending = false;
                PathfindingUtil.clearMovement(this.mob);
            }
            init = false;
            return;
        }
        else
        {
            // Retries the lookup in case the formation was registered after the first start.
            if (status == null && FormationUUID != null)
            {
                status = FormationManager.getFormationStatus(FormationUUID);
            }

            // 防御性检查：如果未加入阵型包，直接标记移除
            if (status == null)
            {
                this.shouldRemove = true;
                return;
            }
            this.mob.setCommandHomePosition(getCurrentMovementTarget());
            this.mob.setFormationUUID(this.FormationUUID);

            this.refreshEntityCoordinateSpace();
            if (enterSecondStageIfDistanceIgnored())
            {
                return;
            }
            if (this.mob.canExecuteCrewDependentLogic())
            {
                startPathfindingToCurrentTarget(getCurrentStageMovementSpeed());
            }
        }
    }

    /**
     * Removes the formation speed modifier from whichever entity setEntitySpeed wrote it to, the
     * mob or its horse, then clears navigation, cross-domain movement and PathfindingUtil state so
     * nothing keeps steering the mob.
     */
    @Override
    public void stop()
    {
        // 清除阵型速度修改器
        if (this.mob != null)
        {
            LivingEntity targetEntity = this.mob;
            // This must match setEntitySpeed's choice of target, or a ridden horse would keep the
            // formation speed after the goal ends.
            if (this.mob.getVehicle() instanceof AbstractHorse)
            {
                targetEntity = (AbstractHorse) this.mob.getVehicle();
            }

            AttributeInstance speedAttr = targetEntity.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speedAttr != null && speedAttr.getModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID)) != null)
            {
                speedAttr.removeModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID));
            }
        }
        this.mob.getNavigation().stop();
        this.mob.stopCrossDomainMovement();
        this.pathRequestPending = false;
        this.pathGenerated = false;
        PathfindingUtil.clearMovement(this.mob);
        this.logDebug("stop");
    }

    @Override
    public void tick()
    {

        // 空引用防护
        if (targetPos == null)
        {
            return;
        }

        // Every tick without crew logic resets the path flags, so the next usable tick issues a
        // fresh path request.
        if (!this.mob.canExecuteCrewDependentLogic())
        {
            this.mob.getNavigation().stop();
            this.pathGenerated = false;
            this.pathRequestPending = false;
            PathfindingUtil.clearMovement(this.mob);
            return;
        }

        // Runs before any movement so both stages use this tick's formation minimum speed.
        this.refreshDynamicFormationSpeed();
        // Handles the entity changing space, which re-converts the target and restarts pathing.
        // The following refresh catches the converted target moving while the entity's space is
        // unchanged, and only updates home.
        updateTargetAfterCoordinateSpaceChange();
        if (refreshMovementTargetForCurrentSpace())
        {
            this.mob.setCommandHomePosition(getCurrentMovementTarget());
        }
        if (!this.secondStageStarted)
        {
            tickFirstStage();
            return;
        }

        tickSecondStage();
    }

    /**
     * Flow: check distance exemption, apply the formation timeout, and enter the second stage if
     * all are ready. Otherwise either wait as ready, keep moving toward the first-stage target, or
     * mark ready because combat exempts this member. The all-ready test is repeated at the end so
     * the member whose report completes the formation advances in the same tick.
     */
    private void tickFirstStage()
    {
        if (this.status == null)
        {
            this.shouldRemove = true;
            executeNext();
            return;
        }

        if (enterSecondStageIfDistanceIgnored())
        {
            return;
        }

        // The flag is read before calling tryFinishFirstStageOnTimeout so the completion log fires
        // only on the tick where the timeout handling actually switched on.
        boolean timeoutHandledBefore = this.status.isFirstStageTimeoutHandled();
        FormationManager.tryFinishFirstStageOnTimeout(this.FormationUUID, this.mob.level().getGameTime());
        if (!timeoutHandledBefore && this.status.isFirstStageTimeoutHandled())
        {
            logFirstStageCompletion("formation_timeout");
        }

        if (FormationManager.FormationReadyAll(this.FormationUUID))
        {
            enterSecondStage();
            return;
        }

        // True once this goal marked itself ready, or the status lists the mob as ready, for
        // example after a timeout. The member then stops and waits for the rest.
        if (isMarkedReadyInFormation())
        {
            markFirstStageReadyLocally("formation_ready_external");
            stopFirstStageMovement();
            return;
        }
        else if (!shouldSkipFirstStageForCombat()
                && (!FormationManager.shouldIgnoreCombatEntitiesForPriority(this.commandPriority)
                || !this.status.wasCombatIgnoredInStageOne(this.mob)))
        {
            if (hasReachedFirstStageTarget())
            {
                markFirstStageReady("arrival");
                stopFirstStageMovement();
            }
            else
            {
                logFirstStageArrivalDebug("not_reached");
                double firstStageSpeed = getCurrentStageMovementSpeed();
                // A true result means direct resolved movement is running, so the mob is moving by
                // other means and must not count as stuck.
                if (ensureDirectResolvedMovement(firstStageSpeed, "first_stage_direct_resolved_start"))
                {
                    resetFirstStageStuckTracking();
                }
                else
                {
                    // The stuck update can make FormationManager treat the member as ready, so
                    // readiness is checked again before another path request goes out.
                    updateFirstStageStuckState();
                    if (isMarkedReadyInFormation())
                    {
                        markFirstStageReadyLocally("stuck_or_timeout_marked_ready");
                        stopFirstStageMovement();
                    }
                    else
                    {
                        startMove(firstStageSpeed);
                    }
                }
            }
        }
        else
        {
            markFirstStageReady("combat_ignored");
            stopFirstStageMovement();
        }

        if (FormationManager.FormationReadyAll(this.FormationUUID))
        {
            enterSecondStage();
        }
    }

    /**
     * Computes this member's final target when a compute slot is free, applies it once the status
     * reports all final targets ready, and finishes on horizontal arrival. Until then it keeps
     * moving toward the current, preliminary target.
     */
    private void tickSecondStage()
    {
        // Skipped if the status already holds a final target for this mob, so a result is never
        // computed twice.
        if (this.status != null && !this.secondStageFinalTargetComputed && !this.status.hasSecondStageFinalTarget(this.mob))
        {
            tryComputeSecondStageFinalTarget();
        }

        if (this.status != null && this.status.areSecondStageFinalTargetsReadyForApply() && !this.secondStageFinalTargetApplied)
        {
            BlockPos finalTarget = this.status.getSecondStageFinalTarget(this.mob);
            // Falls back to the current target when the status has no final target for this mob.
            if (finalTarget == null) // 回退逻辑
            {
                finalTarget = this.targetPos;
            }
            if (finalTarget != null)
            {
                boolean targetChanged = !finalTarget.equals(this.targetPos);
                this.targetPos = finalTarget;
                // Final targets share the formation's coordinate space with the preliminary
                // targets.
                this.targetCoordinateSpace = this.formationCoordinateSpace;
                boolean movementTargetChanged = refreshMovementTargetForCurrentSpace();
                // A true result means the entity's space changed and pathing was already
                // restarted, so it is not restarted a second time. Otherwise pathing restarts only
                // if the block or its conversion changed, and an unchanged target just retries
                // direct movement.
                if (!updateTargetAfterCoordinateSpaceChange())
                {
                    if (targetChanged || movementTargetChanged)
                    {
                        restartPathfindingToCurrentTarget(this.speed);
                    }
                    else
                    {
                        ensureDirectResolvedMovement(this.speed, "second_stage_final_direct_resolved_start");
                    }
                }
                this.mob.setCommandHomePosition(getCurrentMovementTarget());
                logDebug("second_stage_final_applied");
            }
            // Set even when no target could be applied, so application is attempted only once.
            this.secondStageFinalTargetApplied = true;
        }

        // Arrival only counts after the final target is applied, or when there is no status to
        // wait for. A member that reaches its preliminary slot early keeps waiting there.
        if (this.secondStageFinalTargetApplied || this.status == null)
        {
            if (hasReachedHorizontally(this.targetPos, mob.getArrivalDistance()))
            {
                this.mob.stopCrossDomainMovement();
                this.mob.getNavigation().stop();
                // Queued pathing tasks for this entity in the owner's task manager are dropped so
                // none can restart movement after arrival.
                PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID())
                        .clearTasksForEntity(this.mob);
                applyFormationIdleFacing();
                if (this.status != null)
                {
                    this.status.markTargetReached(this.mob);
                    // The member holds only when the status requests it and no further command is
                    // queued. Its home becomes the movement target, so the hold anchors to the
                    // spot it reached.
                    if (this.status.shouldHoldAfterArrival() && !this.mob.hasQueuedCommandAfterCurrent())
                    {
                        BlockPos holdPosition = getCurrentMovementTarget();
                        if (holdPosition != null)
                        {
                            this.mob.setHomePosition(holdPosition);
                        }
                        this.mob.setCommandHold(true);
                    }
                }

                // shouldRemove is set before executeNext so this goal is already unusable when the
                // next command is started.
                this.shouldRemove = true;
                this.logDebug("second_stage_arrived_finish");
                executeNext();
                return;
            }
        }

        // Members whose first-stage distance was ignored skip the formation minimum speed cap.
        if (this.status == null || !this.status.isFirstStageDistanceIgnored(this.mob))
        {
            setEntitySpeed(this.mob, this.minSpeed);
        }
        startMove(this.speed);
    }

    private void markFirstStageReady()
    {
        markFirstStageReady("unspecified");
    }

    /**
     * Reports readiness to FormationManager, which can complete the formation. The local variant
     * below only records it, for cases where the formation already counts this member.
     */
    private void markFirstStageReady(String reason)
    {
        if (this.firstStageReadyMarked)
        {
            return;
        }
        FormationManager.markEntityReady(this.FormationUUID, this.mob);
        this.firstStageReadyMarked = true;
        this.logDebug("first_stage_ready");
        logFirstStageCompletion(reason);
        resetFirstStageStuckTracking();
    }

    private void markFirstStageReadyLocally()
    {
        markFirstStageReadyLocally("unspecified");
    }

    private void markFirstStageReadyLocally(String reason)
    {
        if (this.firstStageReadyMarked)
        {
            return;
        }
        this.firstStageReadyMarked = true;
        this.logDebug("first_stage_ready_local");
        logFirstStageCompletion(reason);
        resetFirstStageStuckTracking();
    }

    /**
     * Checks the local flag first, so no status lookup is needed once this goal has marked itself.
     */
    private boolean isMarkedReadyInFormation()
    {
        return this.firstStageReadyMarked || this.status != null && this.status.isEntityReady(this.mob);
    }

    /**
     * Besides stopping navigation, this drops queued tasks and clears pathGenerated, so the stuck
     * counter cannot grow while the member stands ready on purpose.
     */
    private void stopFirstStageMovement()
    {
        this.mob.getNavigation().stop();
        this.mob.stopCrossDomainMovement();
        this.pathGenerated = false;
        this.pathRequestPending = false;
        PathfindingUtil.clearMovement(this.mob);
        PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID()).clearTasksForEntity(this.mob);
    }

    /**
     * Example: with a path present and the mob moving 0.0005 blocks per tick (2.5E-7 squared), the
     * counter climbs, and on the tenth such tick the stuck report is sent once. Without a path the
     * counter resets, unless already reported, so waiting for a path request never counts as
     * stuck.
     */
    private void updateFirstStageStuckState()
    {
        if (this.mob.getDeltaMovement().horizontalDistanceSqr() >= FIRST_STAGE_STATIONARY_SPEED_SQR_THRESHOLD)
        {
            resetFirstStageStuckTracking();
            return;
        }

        if (!this.pathGenerated)
        {
            // Once reported, the counter is left as is until real movement calls
            // resetFirstStageStuckTracking.
            if (!this.firstStageStuckReported)
            {
                this.firstStageStationaryTicks = 0;
            }
            return;
        }

        this.firstStageStationaryTicks++;
        this.logFirstStageStuckTrace("stationary_tick");
        if (this.firstStageStationaryTicks < FIRST_STAGE_STATIONARY_STUCK_TICKS || this.firstStageStuckReported)
        {
            return;
        }

        this.firstStageStuckReported = true;
        this.logFirstStageStuckTrace("mark_stuck");
        // When the manager answers true, the member records itself ready locally without a
        // separate markEntityReady call.
        if (FormationManager.markEntityStuckInFirstStage(this.FormationUUID, this.mob))
        {
            markFirstStageReadyLocally();
        }
    }

    /**
     * The manager's stuck mark is cleared only if this goal set it, so each mark has exactly one
     * matching clear.
     */
    private void resetFirstStageStuckTracking()
    {
        this.firstStageStationaryTicks = 0;
        if (this.firstStageStuckReported)
        {
            FormationManager.clearEntityStuckInFirstStage(this.FormationUUID, this.mob);
            this.firstStageStuckReported = false;
        }
    }

    /**
     * The target is captured at request time. The callback ignores results for a target that has
     * since been replaced, so a slow path for an old target never marks pathGenerated or starts
     * direct movement. Afterwards both flags are re-read from PathfindingUtil, which covers an
     * already existing path or a callback that ran during moveTo.
     */
    private void startPathfindingToCurrentTarget(double moveSpeed)
    {
        if (this.targetPos == null)
        {
            return;
        }
        BlockPos requestedTarget = this.targetPos;

        if (requestedTarget == null)
        {
            return;
        }

        // With an existing initial path the flags are not pre-set, so a repeated call during
        // ticking does not make the mob look like it has no path.
        boolean hadInitialPath = PathfindingUtil.hasInitialPath(this.mob);
        if (!hadInitialPath)
        {
            this.pathGenerated = false;
            this.pathRequestPending = true;
            this.logFirstStageStuckTrace("path_request");
        }

        this.mob.logMoveAttackNavigationWrite("FormMoveGoal.startPathfindingToCurrentTarget", requestedTarget, moveSpeed);
        PathfindingUtil.moveTo(this.mob, requestedTarget, moveSpeed, () -> {
            BlockPos currentRequestedTarget = this.targetPos;
            if (!requestedTarget.equals(currentRequestedTarget))
            {
                this.logFirstStageStuckTrace("path_callback_target_changed");
                return;
            }
            this.pathGenerated = true;
            this.pathRequestPending = false;
            this.logFirstStageStuckTrace("path_callback_ready");
            ensureDirectResolvedMovement(moveSpeed, "path_ready_direct_resolved_start");
        });

        this.pathGenerated = PathfindingUtil.hasInitialPath(this.mob);
        this.pathRequestPending = PathfindingUtil.isMovePending(this.mob);
    }

    /**
     * Clearing navigation, PathfindingUtil movement and queued tasks first means hasInitialPath is
     * false afterwards, so the request is treated as new and marked pending.
     */
    private void restartPathfindingToCurrentTarget(double moveSpeed)
    {
        this.mob.logMoveAttackNavigationWrite("FormMoveGoal.restartPathfindingToCurrentTarget", this.targetPos, moveSpeed);
        this.mob.getNavigation().stop();
        PathfindingUtil.clearMovement(this.mob);
        PathingTaskManagerRegistry.getInstance().getTaskManager(this.mob.getOwnerUUID()).clearTasksForEntity(this.mob);
        startPathfindingToCurrentTarget(moveSpeed);
    }

    /**
     * True only when the priority ignores combat entities and the mob is currently in combat.
     */
    private boolean shouldSkipFirstStageForCombat()
    {
        return FormationManager.shouldIgnoreCombatEntitiesForPriority(this.commandPriority)
                && FormationManager.isEntityInCombat(this.mob);
    }

    /**
     * The mob's own formation speed is the fallback when the manager has no active minimum for
     * this formation.
     */
    private void refreshDynamicFormationSpeed()
    {
        double fallbackSpeed = FormationManager.getEntityFormationSpeed(this.mob);
        this.minSpeed = FormationManager.getActiveFormationMinSpeed(
                this.FormationUUID,
                fallbackSpeed,
                this.mob.level().getGameTime(),
                FormationManager.shouldIgnoreCombatEntitiesForPriority(this.commandPriority));
    }

    /**
     * 第一阶段中需要加速的单位以1.2倍速度移动，其余情况使用原速。
     */
    private double getCurrentStageMovementSpeed()
    {
        // Example: with speed 1.0, a first-stage member the status wants accelerated moves at 1.2,
        // and at 1.0 again once the second stage starts.
        if (!this.secondStageStarted && this.status != null && this.status.shouldAccelerateFirstStage(this.mob))
        {
            return this.speed * 1.2D;
        }
        return this.speed;
    }

    /**
     * 判断当前单位是否应跳过第一阶段进入第二阶段。
     */
    private boolean enterSecondStageIfDistanceIgnored()
    {
        // The distance is re-evaluated on every call during the first stage, so a member can
        // become exempt partway through. Without crew logic it stops and returns true without
        // entering the second stage, and a later tick evaluates again.
        if (!this.secondStageStarted && this.status != null && this.mob != null)
        {
            this.status.evaluateFirstStageDistance(this.mob);
            if (this.status.isFirstStageDistanceIgnored(this.mob))
            {
                markFirstStageReadyLocally("distance_ignored");
                if (!this.mob.canExecuteCrewDependentLogic())
                {
                    stopFirstStageMovement();
                    return true;
                }
                enterSecondStage();
                return true;
            }
        }
        return false;
    }

    /**
     * The status prepares preliminary targets and hands out this member's slot. Failing that, a
     * fallback derived from the stage centers is used. Pathing then restarts at base speed toward
     * the new target.
     */
    private void enterSecondStage()
    {
        if (this.secondStageStarted)
        {
            return;
        }

        this.secondStageStarted = true;
        if (this.status != null)
        {
            this.refreshFormationCoordinateSpace();
            this.status.prepareSecondStagePreliminaryTargets();
            BlockPos preliminaryTarget = this.status.getSecondStagePreliminaryTarget(this.mob);
            if (preliminaryTarget != null)
            {
                this.targetPos = preliminaryTarget;
                this.targetCoordinateSpace = this.formationCoordinateSpace;
            }
            else
            {
                this.targetPos = computeFallbackSecondStagePreliminaryTarget();
                this.targetCoordinateSpace = this.formationCoordinateSpace;
            }
        }
        else
        {
            // Without a status the fallback returns the current target unchanged, so the target's
            // own space is recomputed instead of using the formation space.
            this.targetPos = computeFallbackSecondStagePreliminaryTarget();
            this.refreshTargetCoordinateSpace();
        }

        if (this.targetPos != null)
        {
            this.refreshMovementTargetForCurrentSpace();
            this.mob.setCommandHomePosition(getCurrentMovementTarget());
            this.logDebug("enter_second_stage");
            restartPathfindingToCurrentTarget(this.speed);
        }
    }

    /**
     * Returns the current target unless a status, a target and both stage centers exist, in which
     * case the status resolves a preliminary slot from them.
     */
    private BlockPos computeFallbackSecondStagePreliminaryTarget()
    {
        if (this.status == null || this.targetPos == null)
        {
            return this.targetPos;
        }

        BlockPos stageOneCenter = this.status.getStageOneCenter();
        BlockPos stageTwoCenter = this.status.getStageTwoCenter();
        if (stageOneCenter == null || stageTwoCenter == null)
        {
            return this.targetPos;
        }

        return this.status.resolveSecondStagePreliminaryTarget(this.mob, this.targetPos);
    }

    /**
     * Direct movement is only considered once no path request is pending, since an answer may
     * still arrive for this target.
     */
    private void startMove(double moveSpeed)
    {
        startPathfindingToCurrentTarget(moveSpeed);
        if (this.pathRequestPending)
        {
            return;
        }
        ensureDirectResolvedMovement(moveSpeed, "tick_direct_resolved_start");
    }

    private void refreshTargetCoordinateSpace()
    {
        this.targetCoordinateSpace = this.mob == null || this.targetPos == null
                ? null
                : SableEntityRotationCompat.getCoordinateSpace(this.mob.level(), this.targetPos);
    }

    /**
     * Uses the stage-two center's space when it is known, and otherwise keeps the target's space.
     */
    private void refreshFormationCoordinateSpace()
    {
        if (this.mob == null || this.status == null || this.status.getStageTwoCenter() == null)
        {
            this.formationCoordinateSpace = this.targetCoordinateSpace;
            return;
        }
        this.formationCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(
                this.mob.level(),
                this.status.getStageTwoCenter());
    }

    private void refreshEntityCoordinateSpace()
    {
        this.entityCoordinateSpace = this.mob == null ? null : SableEntityRotationCompat.getCoordinateSpace(this.mob);
    }

    /**
     * Returns whether the converted target changed. The comparison treats null to null as
     * unchanged and null to a block as changed.
     */
    private boolean refreshMovementTargetForCurrentSpace()
    {
        BlockPos oldMovementTarget = this.movementTargetPos;
        if (this.mob == null || this.targetPos == null)
        {
            this.movementTargetPos = this.targetPos;
        }
        else
        {
            this.movementTargetPos = SableEntityRotationCompat.convertBlockPositionToEntityNavigationTarget(
                    this.mob,
                    this.targetCoordinateSpace,
                    this.targetPos);
        }
        return oldMovementTarget == null
                ? this.movementTargetPos != null
                : !oldMovementTarget.equals(this.movementTargetPos);
    }

    /**
     * Falls back to the raw target until a conversion has been stored.
     */
    private BlockPos getCurrentMovementTarget()
    {
        return this.movementTargetPos == null ? this.targetPos : this.movementTargetPos;
    }

    /**
     * Uses reference equality on the space objects. A true result means home was updated and
     * pathing restarted, which callers use to avoid a second restart.
     */
    private boolean updateTargetAfterCoordinateSpaceChange()
    {
        if (this.mob == null || this.targetPos == null)
        {
            return false;
        }

        Object currentCoordinateSpace = SableEntityRotationCompat.getCoordinateSpace(this.mob);
        if (currentCoordinateSpace == this.entityCoordinateSpace)
        {
            return false;
        }

        BlockPos oldMovementTarget = getCurrentMovementTarget();
        this.entityCoordinateSpace = currentCoordinateSpace;
        refreshMovementTargetForCurrentSpace();
        this.mob.setCommandHomePosition(getCurrentMovementTarget());
        logTargetSpaceConverted(oldMovementTarget);
        restartPathfindingToCurrentTarget(getCurrentStageMovementSpeed());
        return true;
    }

    /**
     * Direct movement is eligible only toward a target the mob can move to directly, and only
     * while the mob must leave a sub-level or has not reached its stage target. It is not started
     * while a path request is pending, unless cross-domain movement already runs. Returns true
     * when direct movement was started or is running.
     */
    private boolean ensureDirectResolvedMovement(double moveSpeed, String event)
    {
        if (this.mob == null || this.targetPos == null)
        {
            return false;
        }

        BlockPos movementTarget = getCurrentMovementTarget();
        Vec3 directTarget = movementTarget == null ? null : Vec3.atCenterOf(movementTarget);
        boolean crossDomainTarget = false;
        boolean sableExitTarget = shouldUseSableDirectExitMovement();
        PathNavigation navigation = this.mob.getNavigation();
        boolean navigationDone = navigation == null || navigation.isDone();
        boolean navigationStuck = navigation != null && navigation.isStuck();
        // Arrival distance is floored at 0.1, so a configured 0 still counts arrival within 0.1
        // blocks.
        double arrivalDistance = Math.max(this.mob.getArrivalDistance(), 0.1D);
        boolean movementTargetReached = hasReachedMovementTargetHorizontally(arrivalDistance);
        boolean pathEndReached = isNearCurrentPathEnd(arrivalDistance);
        Path path = navigation == null ? null : navigation.getPath();
        boolean pathCanReach = path != null && path.canReach();
        boolean pathUnavailable = path == null || !pathCanReach;
        boolean sableDirectTarget = directTarget != null
                && this.mob.canUseDirectResolvedMovement(directTarget)
                && (sableExitTarget || !hasReachedCurrentStageTarget());
        if (!(crossDomainTarget || sableDirectTarget))
        {
            if (SableEntityRotationCompat.isInSableSubLevel(this.mob))
            {
                logCrossDomainDecision(event, crossDomainTarget, sableDirectTarget, false,
                        navigationDone, navigationStuck, movementTargetReached, pathEndReached);
            }
            logSetFacingCrossingDecision(event, crossDomainTarget, sableDirectTarget, false,
                    navigationDone, navigationStuck, movementTargetReached, pathEndReached, "not_eligible");
            return false;
        }
        if (this.pathRequestPending && !this.mob.isCrossDomainMovementActive())
        {
            logCrossDomainDecision(event, crossDomainTarget, sableDirectTarget, false,
                    navigationDone, navigationStuck, movementTargetReached, pathEndReached);
            logSetFacingCrossingDecision(event, crossDomainTarget, sableDirectTarget, false,
                    navigationDone, navigationStuck, movementTargetReached, pathEndReached, "path_pending");
            return false;
        }

        // Direct movement is tried only short of the movement target, when navigation is stuck, or
        // when no reachable path exists and navigation has finished or reached its path end.
        // Example: navigation done, path null, target five blocks off, so it tries.
        boolean shouldTryExit = !movementTargetReached
                && (navigationStuck
                || pathUnavailable && (navigationDone || pathEndReached));
        logCrossDomainDecision(event, crossDomainTarget, sableDirectTarget, shouldTryExit,
                navigationDone, navigationStuck, movementTargetReached, pathEndReached);
        logSetFacingCrossingDecision(event, crossDomainTarget, sableDirectTarget, shouldTryExit,
                navigationDone, navigationStuck, movementTargetReached, pathEndReached, "eligible");
        if (!shouldTryExit)
        {
            // When no new attempt is needed, the result reports whether a previously started
            // direct movement is still running.
            return this.mob.isCrossDomainMovementActive();
        }

        return startDirectResolvedMovement(directTarget, moveSpeed, event);
    }

    /**
     * Returns true if the mob reports the movement started or it is active afterwards. The event
     * is logged only on the switch from inactive to active.
     */
    private boolean startDirectResolvedMovement(Vec3 directTarget, double moveSpeed, String event)
    {
        if (this.mob == null || directTarget == null)
        {
            return false;
        }
        boolean wasActive = this.mob.isCrossDomainMovementActive();
        boolean started = this.mob.updateDirectResolvedMovement(directTarget, moveSpeed);
        if (!wasActive && this.mob.isCrossDomainMovementActive())
        {
            this.logDebug(event);
        }
        logSetFacingDirectStart(event, "direct_resolved", wasActive, this.mob.isCrossDomainMovementActive(), moveSpeed);
        return started || this.mob.isCrossDomainMovementActive();
    }

    /**
     * The first stage uses its more lenient arrival rules, and the second stage uses the plain
     * horizontal test against the stored target.
     */
    private boolean hasReachedCurrentStageTarget()
    {
        return this.secondStageStarted
                ? this.hasReachedHorizontally(this.targetPos, this.mob.getArrivalDistance())
                : this.hasReachedFirstStageTarget();
    }

    private void logCrossDomainDecision(String event, boolean crossDomainTarget, boolean sableDirectTarget,
            boolean shouldTryExit, boolean navigationDone, boolean navigationStuck,
            boolean movementTargetReached, boolean pathEndReached)
    {
        // SetFacing formation diagnostics are disabled.
    }

    /**
     * Every log helper that checks this returns at its first check, so their message building
     * never runs.
     */
    private boolean isSetFacingFormationDebugEnabled()
    {
        return false;
    }

    private void logSetFacingCrossingDecision(String event, boolean crossDomainTarget, boolean sableDirectTarget,
            boolean shouldTryExit, boolean navigationDone, boolean navigationStuck,
            boolean movementTargetReached, boolean pathEndReached, String reason)
    {
        if (!isSetFacingFormationDebugEnabled() || this.mob == null)
        {
            return;
        }

        int interval = 20;
        if (interval > 0 && this.mob.tickCount - this.lastCrossDomainDecisionDebugTick < interval)
        {
            return;
        }
        this.lastCrossDomainDecisionDebugTick = this.mob.tickCount;
        PathNavigation navigation = this.mob.getNavigation();
        Path path = navigation == null ? null : navigation.getPath();
        BlockPos navTarget = navigation == null ? null : navigation.getTargetPos();
        BlockPos pathTarget = path == null ? null : path.getTarget();
        BlockPos pathEnd = path == null || path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
        BlockPos movementTarget = getCurrentMovementTarget();
        Vec3 entityLogical = SableEntityRotationCompat.getLongDistancePathingPosition(this.mob);
        Vec3 entityWorld = SableEntityRotationCompat.getEntityWorldPosition(this.mob);
        Vec3 targetWorld = this.targetPos == null ? null
                : SableEntityRotationCompat.projectCommandPositionToWorld(this.mob.level(), Vec3.atCenterOf(this.targetPos));
        Vec3 movementTargetWorld = movementTarget == null ? null
                : SableEntityRotationCompat.projectCommandPositionToWorld(this.mob.level(), Vec3.atCenterOf(movementTarget));
        Vec3 entityInMovementTargetSpace = movementTarget == null ? null
                : SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, movementTarget);
        Vec3 entityInPathEndSpace = pathEnd == null ? null
                : SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, pathEnd);
        boolean sableExitTarget = this.shouldUseSableDirectExitMovement();
        minelio.hundred_years_war.main.utils.HywLogger.setFacingFormationInfo(minelio.hundred_years_war.main.utils.HywLogger.LOGGER,
                "SetFacingCrossingDecision | source={} event={} reason={} entity={} tick={} formation={} firstStage={} target={} targetInSable={} targetWorld={} moveTarget={} moveTargetInSable={} moveTargetWorld={} entityInSable={} crossDomainTarget={} sableDirectTarget={} sableExitTarget={} shouldTryExit={} navDone={} navInProgress={} navStuck={} movementTargetReached={} pathEndReached={} targetReached={} pathGenerated={} pathPending={} crossDomainActive={} nav[target={},pathTarget={},pathEnd={},canReach={}] distance[moveColumnSqr={},pathEndColumnSqr={}] entityLogical={} entityWorld={} entityMoveTargetSpace={} entityPathEndSpace={} home={}",
                this.status.getDebugSource(),
                event,
                reason,
                this.mob.getUUID(),
                this.mob.tickCount,
                this.FormationUUID,
                !this.secondStageStarted,
                this.targetPos,
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                targetWorld,
                movementTarget,
                movementTarget != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), movementTarget),
                movementTargetWorld,
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                crossDomainTarget,
                sableDirectTarget,
                sableExitTarget,
                shouldTryExit,
                navigationDone,
                navigation != null && navigation.isInProgress(),
                navigationStuck,
                movementTargetReached,
                pathEndReached,
                this.hasReachedCurrentStageTarget(),
                this.pathGenerated,
                this.pathRequestPending,
                this.mob.isCrossDomainMovementActive(),
                navTarget,
                pathTarget,
                pathEnd,
                path != null && path.canReach(),
                distanceSqrToTargetColumn(entityInMovementTargetSpace, movementTarget),
                distanceSqrToTargetColumn(entityInPathEndSpace, pathEnd),
                entityLogical,
                entityWorld,
                entityInMovementTargetSpace,
                entityInPathEndSpace,
                mob.getHomePosition());
    }

    /**
     * The 20-tick throttle applies only while movement was already active, so a fresh start is
     * always logged.
     */
    private void logSetFacingDirectStart(String event, String mode, boolean wasActive,
            boolean isActive, double moveSpeed)
    {
        if (!isSetFacingFormationDebugEnabled() || this.mob == null)
        {
            return;
        }

        int interval = 20;
        if (wasActive && interval > 0 && this.mob.tickCount - this.lastSetFacingDirectStartDebugTick < interval)
        {
            return;
        }
        this.lastSetFacingDirectStartDebugTick = this.mob.tickCount;
        BlockPos movementTarget = getCurrentMovementTarget();
        minelio.hundred_years_war.main.utils.HywLogger.setFacingFormationInfo(minelio.hundred_years_war.main.utils.HywLogger.LOGGER,
                "SetFacingDirectMoveStart | source={} event={} mode={} entity={} tick={} formation={} firstStage={} wasActive={} isActive={} speed={} target={} targetInSable={} moveTarget={} moveTargetInSable={} entityInSable={} entityLogical={} entityWorld={} home={}",
                this.status.getDebugSource(),
                event,
                mode,
                this.mob.getUUID(),
                this.mob.tickCount,
                this.FormationUUID,
                !this.secondStageStarted,
                wasActive,
                isActive,
                moveSpeed,
                this.targetPos,
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                movementTarget,
                movementTarget != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), movementTarget),
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                SableEntityRotationCompat.getLongDistancePathingPosition(this.mob),
                SableEntityRotationCompat.getEntityWorldPosition(this.mob),
                this.mob.getHomePosition());
    }

    private void logFirstStageStuckTrace(String event)
    {
        // First-stage stuck trace diagnostics are disabled.
    }

    private String describeSupport(BlockPos pos)
    {
        if (this.mob == null || pos == null)
        {
            return "null";
        }
        Level level = this.mob.level();
        BlockState state = level.getBlockState(pos);
        BlockPos below = pos.below();
        BlockState belowState = level.getBlockState(below);
        double floor = PathSurfaceSupport.getSupportedFloorLevel(level, pos);
        double nearestFloor = PathSurfaceSupport.getNearestSupportFloorLevel(level, pos, this.mob.getY());
        return "pos=" + pos
                + ",inSable=" + SableEntityRotationCompat.isInSableSubLevel(level, pos)
                + ",floor=" + floor
                + ",nearestFloor=" + nearestFloor
                + ",block=" + state.getBlock()
                + ",below=" + belowState.getBlock()
                + ",aboveEmpty=" + state.getCollisionShape(level, pos).isEmpty()
                + ",belowSupport=" + PathSurfaceSupport.hasCenterSupport(level, below);
    }

    /**
     * Logs at most once per 20 ticks, and only when navigation is not actively progressing. Center
     * and column distances are both reported so the two arrival rules can be compared.
     */
    private void logFirstStageArrivalDebug(String event)
    {
        boolean setFacingDebug = isSetFacingFormationDebugEnabled();
        if (!setFacingDebug || this.mob == null || this.targetPos == null)
        {
            return;
        }

        if ((this.mob.tickCount - this.lastFirstStageArrivalDebugTick) < 20)
        {
            return;
        }
        PathNavigation navigation = this.mob.getNavigation();
        Path path = navigation == null ? null : navigation.getPath();
        boolean navigationDone = navigation == null || navigation.isDone();
        boolean navigationInProgress = navigation != null && navigation.isInProgress();
        boolean navigationStuck = navigation != null && navigation.isStuck();
        if (navigationDone || !navigationInProgress || navigationStuck)
        {
            this.lastFirstStageArrivalDebugTick = this.mob.tickCount;
            BlockPos pathEnd = path == null || path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
            BlockPos pathTarget = path == null ? null : path.getTarget();
            BlockPos navTarget = navigation == null ? null : navigation.getTargetPos();
            BlockPos movementTarget = getCurrentMovementTarget();
            Vec3 entityTargetSpace = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, this.targetPos);
            Vec3 entityMoveTargetSpace = movementTarget == null ? null
                    : SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, movementTarget);
            Vec3 entityLogical = SableEntityRotationCompat.getLongDistancePathingPosition(this.mob);
            Vec3 entityWorld = SableEntityRotationCompat.getEntityWorldPosition(this.mob);
            Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(this.mob.level(), Vec3.atCenterOf(this.targetPos));
            double arrival = Math.max(this.mob.getArrivalDistance(), 0.1D);
            double arrivalSqr = arrival * arrival;
            double centerDistanceSqr = distanceSqrToTargetCenter(entityTargetSpace, this.targetPos);
            double columnDistanceSqr = distanceSqrToTargetColumn(entityTargetSpace, this.targetPos);
            double moveCenterDistanceSqr = distanceSqrToTargetCenter(entityMoveTargetSpace, movementTarget);
            double moveColumnDistanceSqr = distanceSqrToTargetColumn(entityMoveTargetSpace, movementTarget);
            double logicalCenterDistanceSqr = distanceSqrToTargetCenter(entityLogical, this.targetPos);
            double worldTargetDistanceSqr = distanceSqrHorizontal(entityWorld, targetWorld);
            String message = (setFacingDebug ? "SetFacingFirstStageArrival" : "FormMoveFirstStageArrival")
                    + " | event={} entity={} tick={} formation={} source={} target={} targetInSable={} moveTarget={} moveTargetInSable={} entityInSable={} arrival={} arrivalSqr={} reachedByCenter={} reachedByColumn={} centerDistanceSqr={} columnDistanceSqr={} reachedByMoveCenter={} reachedByMoveColumn={} moveCenterDistanceSqr={} moveColumnDistanceSqr={} logicalCenterDistanceSqr={} worldTargetDistanceSqr={} entityTargetSpace={} entityMoveTargetSpace={} entityLogical={} entityWorld={} targetWorld={} pathGenerated={} pathPending={} crossDomainActive={} nav[done={},inProgress={},stuck={},target={},pathTarget={},pathEnd={},canReach={}] home={} stationaryTicks={} stuckReported={}";
            Object[] args = {event, this.mob.getUUID(), this.mob.tickCount, this.FormationUUID,
                    this.status == null ? "" : this.status.getDebugSource(),
                    this.targetPos,
                    SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                    this.getCurrentMovementTarget(),
                    this.getCurrentMovementTarget() != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.getCurrentMovementTarget()),
                    SableEntityRotationCompat.isInSableSubLevel(this.mob),
                    arrival,
                    arrivalSqr,
                    centerDistanceSqr <= arrivalSqr,
                    columnDistanceSqr <= arrivalSqr,
                    centerDistanceSqr,
                    columnDistanceSqr,
                    moveCenterDistanceSqr <= arrivalSqr,
                    moveColumnDistanceSqr <= arrivalSqr,
                    moveCenterDistanceSqr,
                    moveColumnDistanceSqr,
                    logicalCenterDistanceSqr,
                    worldTargetDistanceSqr,
                    entityTargetSpace,
                    entityMoveTargetSpace,
                    entityLogical,
                    entityWorld,
                    targetWorld,
                    this.pathGenerated,
                            this.pathRequestPending,
                            this.mob.isCrossDomainMovementActive(),
                    navigationDone,
                    navigationInProgress,
                    navigationStuck,
                    navTarget,
                    pathTarget,
                    pathEnd,
                    path != null && path.canReach(),
                    this.mob.getHomePosition(),
                    this.firstStageStationaryTicks,
                    this.firstStageStuckReported};
            if (setFacingDebug)
            {
                minelio.hundred_years_war.main.utils.HywLogger.setFacingFormationInfo(minelio.hundred_years_war.main.utils.HywLogger.LOGGER, message, args);
            }
            else
            {
                minelio.hundred_years_war.main.utils.HywLogger.formMoveInfo(minelio.hundred_years_war.main.utils.HywLogger.LOGGER, message, args);
            }
        }
    }

    private void logFirstStageCompletion(String reason)
    {
        boolean setFacingDebug = isSetFacingFormationDebugEnabled();
        if (!setFacingDebug || this.mob == null)
        {
            return;
        }
        String message = (setFacingDebug ? "SetFacingFirstStageComplete" : "FormMoveFirstStageComplete")
                + " | reason={} entity={} tick={} formation={} source={} target={} targetInSable={} moveTarget={} moveTargetInSable={} entityInSable={} readyMarked={} timeoutHandled={} entityLogical={} entityWorld={} arrival={} pathGenerated={} pathPending={} crossDomainActive={}";
        Object[] args = {reason, this.mob.getUUID(), this.mob.tickCount, this.FormationUUID,
                this.status == null ? "" : this.status.getDebugSource(),
                this.targetPos,
                this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                this.getCurrentMovementTarget(),
                this.getCurrentMovementTarget() != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.getCurrentMovementTarget()),
                SableEntityRotationCompat.isInSableSubLevel(this.mob),
                this.firstStageReadyMarked,
                this.status != null && this.status.isFirstStageTimeoutHandled(),
                SableEntityRotationCompat.getLongDistancePathingPosition(this.mob),
                SableEntityRotationCompat.getEntityWorldPosition(this.mob),
                this.mob.getArrivalDistance(),
                this.pathGenerated,
                this.pathRequestPending,
                this.mob.isCrossDomainMovementActive()};
        if (setFacingDebug)
        {
            minelio.hundred_years_war.main.utils.HywLogger.setFacingFormationInfo(minelio.hundred_years_war.main.utils.HywLogger.LOGGER, message, args);
        }
        else
        {
            minelio.hundred_years_war.main.utils.HywLogger.formMoveInfo(minelio.hundred_years_war.main.utils.HywLogger.LOGGER, message, args);
        }
    }

    /**
     * The entity's position is expressed in the target's space before comparing with the block
     * center. Example: target x 10, z 20 gives center (10.5, 20.5), and the entity at (11.2, 20.5)
     * has distance 0.49 ≤ 1.0 squared, so it counts as arrived with arrival distance 1.
     */
    private boolean hasReachedMovementTargetHorizontally(double arrivalDistance)
    {
        BlockPos currentMovementTarget = getCurrentMovementTarget();
        if (currentMovementTarget == null)
        {
            return false;
        }
        double threshold = Math.max(arrivalDistance, 0.1D);
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, currentMovementTarget);
        double dx = currentPos.x - (currentMovementTarget.getX() + 0.5D);
        double dz = currentPos.z - (currentMovementTarget.getZ() + 0.5D);
        return dx * dx + dz * dz <= threshold * threshold;
    }

    /**
     * Compares against the path's last node using the column rule rather than the block center.
     */
    private boolean isNearCurrentPathEnd(double arrivalDistance)
    {
        if (this.mob == null || this.mob.getNavigation() == null)
        {
            return false;
        }
        Path path = this.mob.getNavigation().getPath();
        if (path == null || path.getEndNode() == null)
        {
            return false;
        }

        BlockPos pathEnd = path.getEndNode().asBlockPos();
        double threshold = Math.max(arrivalDistance, 0.1D);
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, pathEnd);
        return this.distanceSqrToTargetColumn(currentPos, pathEnd) <= threshold * threshold;
    }

    /**
     * Arrived when within the threshold of the movement target's center. In a sub-level context it
     * also counts when navigation has stopped within the target column, or when a finished
     * reachable path for this target ends within the threshold of its end column. The movement
     * target is non-null here because targetPos is non-null.
     */
    private boolean hasReachedFirstStageTarget()
    {
        if (this.targetPos == null)
        {
            return false;
        }
        double threshold = Math.max(this.mob.getArrivalDistance(), 0.1D);
        BlockPos navigationTarget = this.getCurrentMovementTarget();
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, navigationTarget);
        double dx = currentPos.x - (navigationTarget.getX() + 0.5D);
        double dz = currentPos.z - (navigationTarget.getZ() + 0.5D);
        if (dx * dx + dz * dz <= threshold * threshold)
        {
            return true;
        }
        if (this.hasReachedMixedSableColumnAfterNavigationStops(navigationTarget, currentPos, threshold))
        {
            return true;
        }
        return hasReachedCompletedSablePathColumn(navigationTarget, threshold);
    }

    private boolean hasReachedMixedSableColumnAfterNavigationStops(BlockPos navigationTarget,
            Vec3 currentPos, double threshold)
    {
        // Refuses while a path request is pending, because navigation then still reflects the
        // previous target.
        if (this.mob == null || navigationTarget == null || this.mob.getNavigation() == null || this.pathRequestPending)
        {
            return false;
        }

        if (!this.isSableOrMixedFirstStageContext(navigationTarget))
        {
            return false;
        }

        PathNavigation navigation = this.mob.getNavigation();
        // Counts as stopped only when navigation is done or no longer in progress.
        if (!navigation.isDone() && navigation.isInProgress())
        {
            return false;
        }

        return this.distanceSqrToTargetColumn(currentPos, navigationTarget) <= threshold * threshold;
    }

    private boolean hasReachedCompletedSablePathColumn(BlockPos navigationTarget, double threshold)
    {
        if (this.mob == null || navigationTarget == null || this.mob.getNavigation() == null)
        {
            return false;
        }
        if (!this.isSableOrMixedFirstStageContext(navigationTarget))
        {
            return false;
        }

        Path path = this.mob.getNavigation().getPath();
        // Requires a reachable, fully walked path whose target, when present, equals the movement
        // target, so a finished path to some other block does not count.
        if (path == null || !path.canReach() || !path.isDone() || path.getEndNode() == null)
        {
            return false;
        }
        BlockPos pathTarget = path.getTarget();
        if (pathTarget != null && !pathTarget.equals(navigationTarget))
        {
            return false;
        }

        BlockPos pathEnd = path.getEndNode().asBlockPos();
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, pathEnd);
        return this.distanceSqrToTargetColumn(currentPos, pathEnd) <= threshold * threshold;
    }

    /**
     * Any one of five signals is enough: the mob, the target, the movement target, the navigation
     * state or the formation status involving a sub-level.
     */
    private boolean isSableOrMixedFirstStageContext(BlockPos navigationTarget)
    {
        return SableEntityRotationCompat.isInSableSubLevel(this.mob)
                || SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos)
                || SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), navigationTarget)
                || this.hasSableNavigationState()
                || this.status != null && this.status.hasSableFirstStageContext(this.mob.level());
    }

    /**
     * Checks navigation's own target first, then the current path's target and end node.
     */
    private boolean hasSableNavigationState()
    {
        if (this.mob == null || this.mob.getNavigation() == null)
        {
            return false;
        }

        PathNavigation navigation = this.mob.getNavigation();
        if (SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), navigation.getTargetPos()))
        {
            return true;
        }

        Path path = navigation.getPath();
        if (path == null)
        {
            return false;
        }
        BlockPos pathTarget = path.getTarget();
        BlockPos pathEnd = path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
        return SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), pathTarget)
                || SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), pathEnd);
    }

    /**
     * True only while the mob is inside a sub-level, can move directly toward its movement target
     * and is still outside the arrival radius.
     */
    private boolean shouldUseSableDirectExitMovement()
    {
        if (this.mob == null || this.targetPos == null || !SableEntityRotationCompat.isInSableSubLevel(this.mob))
        {
            return false;
        }
        BlockPos movementTarget = this.getCurrentMovementTarget();
        if (movementTarget == null)
        {
            return false;
        }
        return this.mob.canUseDirectResolvedMovement(Vec3.atCenterOf(movementTarget))
                && !this.hasReachedMovementTargetHorizontally(Math.max(this.mob.getArrivalDistance(), 0.1D));
    }

    /**
     * Returns NaN for null input. Since every comparison with NaN is false, a caller's reached
     * check simply fails rather than throwing.
     */
    private double distanceSqrToTargetCenter(Vec3 position, BlockPos destination)
    {
        if (position == null || destination == null)
        {
            return Double.NaN;
        }
        double dx = position.x - (destination.getX() + 0.5D);
        double dz = position.z - (destination.getZ() + 0.5D);
        return dx * dx + dz * dz;
    }

    private double distanceSqrHorizontal(Vec3 position, Vec3 destination)
    {
        if (position == null || destination == null)
        {
            return Double.NaN;
        }
        double dx = position.x - destination.x;
        double dz = position.z - destination.z;
        return dx * dx + dz * dz;
    }

    /**
     * Distance to the nearest point of the block's 1x1 footprint, which is zero anywhere inside
     * it. Example: block x 10 and position x 11.3 give dx 0.3, while position x 10.4 gives 0. That
     * makes it more lenient than the center distance by up to half a block per axis.
     */
    private double distanceSqrToTargetColumn(Vec3 position, BlockPos destination)
    {
        if (position == null || destination == null)
        {
            return Double.NaN;
        }

        double minX = destination.getX();
        double maxX = destination.getX() + 1.0D;
        double minZ = destination.getZ();
        double maxZ = destination.getZ() + 1.0D;
        double dx = position.x < minX ? minX - position.x : position.x > maxX ? position.x - maxX : 0.0D;
        double dz = position.z < minZ ? minZ - position.z : position.z > maxZ ? position.z - maxZ : 0.0D;
        return dx * dx + dz * dz;
    }

    /**
     * 只判断水平方向是否到达目标。
     */
    private boolean hasReachedHorizontally(BlockPos destination, double arrivalDistance)
    {
        if (destination == null)
        {
            return false;
        }

        double threshold = Math.max(arrivalDistance, 0.1D);
        BlockPos navigationTarget = this.mob.resolveNavigationTarget(destination);
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(this.mob, navigationTarget);
        double dx = currentPos.x - (navigationTarget.getX() + 0.5D);
        double dz = currentPos.z - (navigationTarget.getZ() + 0.5D);
        return dx * dx + dz * dz <= threshold * threshold;
    }

    /**
     * 每tick最多调度有限数量的最终终点计算任务，平滑分摊负载。
     */
    private void tryComputeSecondStageFinalTarget()
    {
        if (this.status == null)
        {
            return;
        }

        // 本tick的计算名额已用尽时，等待后续tick再计算
        if (!this.status.tryAcquireSecondStageComputeSlot(this.mob.level().getGameTime(), SECOND_STAGE_FINAL_TARGETS_PER_TICK))
        {
            return;
        }

        BlockPos preliminaryTarget = this.status.getSecondStagePreliminaryTarget(this.mob);
        if (preliminaryTarget == null)
        {
            preliminaryTarget = this.targetPos;
        }

        BlockPos finalTarget = computeSecondStageFinalTarget(preliminaryTarget);
        this.status.registerSecondStageFinalTarget(this.mob, finalTarget);
        this.secondStageFinalTargetComputed = true;
    }

    /**
     * 第二阶段最终目标：在垂直方向上寻找脚下有支撑且有足够碰撞空间的位置。
     */
    private BlockPos computeSecondStageFinalTarget(BlockPos preliminaryTarget)
    {
        if (preliminaryTarget == null)
        {
            return this.targetPos;
        }

        // The level is read through the EntityAccessor mixin.
        Level level = ((EntityAccessor) this.mob).getLevel();
        boolean preliminarySolid = level.getBlockState(preliminaryTarget).isSolidRender(level, preliminaryTarget);

        if (preliminarySolid)
        {
            BlockPos upward = searchFinalTargetVertically(preliminaryTarget, level, 1);
            if (upward != null)
            {
                return upward;
            }
            BlockPos downwardFallback = searchFinalTargetVertically(preliminaryTarget, level, -1);
            if (downwardFallback != null)
            {
                return downwardFallback;
            }
        }
        else
        {
            BlockPos downward = searchFinalTargetVertically(preliminaryTarget, level, -1);
            if (downward != null)
            {
                return downward;
            }
            BlockPos upwardFallback = searchFinalTargetVertically(preliminaryTarget, level, 1);
            if (upwardFallback != null)
            {
                return upwardFallback;
            }
        }

        return preliminaryTarget;
    }

    private BlockPos searchFinalTargetVertically(BlockPos origin, Level level, int direction)
    {
        // Step 0 is the origin itself, so the origin is always the first candidate.
        for (int step = 0; step <= SECOND_STAGE_VERTICAL_SCAN_RANGE; step++)
        {
            BlockPos candidate = origin.offset(0, step * direction, 0);
            if (isGroundWithEnoughCollisionSpace(level, candidate))
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * NaN from getSupportedFloorLevel means no floor, so the candidate is rejected. Example: for a
     * 0.6-wide, 1.95-tall mob at candidate (10,64,20) with floor 64.0, the box is x 10.2 to 10.8,
     * y 64 to 65.95, z 20.2 to 20.8.
     */
    private boolean isGroundWithEnoughCollisionSpace(Level level, BlockPos candidate)
    {
        double floorY = PathSurfaceSupport.getSupportedFloorLevel(level, candidate);
        if (Double.isNaN(floorY))
        {
            return false;
        }

        LivingEntity collisionEntity = this.mob;
        // A mounted mob is tested with its horse's box, since the horse is what occupies the
        // space.
        if (this.mob.getVehicle() instanceof AbstractHorse)
        {
            collisionEntity = (LivingEntity) this.mob.getVehicle();
        }

        AABB box = collisionEntity.getBoundingBox();
        double widthX = box.getXsize();
        double widthZ = box.getZsize();
        double height = box.getYsize();

        double minX = candidate.getX() + 0.5D - widthX / 2.0D;
        double minY = floorY;
        double minZ = candidate.getZ() + 0.5D - widthZ / 2.0D;
        AABB targetBox = new AABB(
                minX,
                minY,
                minZ,
                minX + widthX,
                minY + height,
                minZ + widthZ
        );

        // For sub-level blocks the box center is projected into world coordinates and an
        // axis-aligned box of the same size is rebuilt there, because noCollision works in world
        // space.
        if (SableEntityRotationCompat.isInSableSubLevel(level, candidate))
        {
            Vec3 worldCenter = SableEntityRotationCompat.projectCommandPositionToWorld(level, new Vec3(
                    candidate.getX() + 0.5D,
                    floorY,
                    candidate.getZ() + 0.5D
            ));
            double worldMinX = worldCenter.x - widthX / 2.0D;
            double worldMinZ = worldCenter.z - widthZ / 2.0D;
            targetBox = new AABB(
                    worldMinX,
                    worldCenter.y,
                    worldMinZ,
                    worldMinX + widthX,
                    worldCenter.y + height,
                    worldMinZ + widthZ
            );
        }

        return level.noCollision(collisionEntity, targetBox);
    }

    /**
     * 设置实体移动速度（骑马时作用于坐骑）
     */
    private void setEntitySpeed(BaseCombatEntity entity, double speedValue)
    {
        LivingEntity targetEntity = entity;
        if (entity.getVehicle() instanceof AbstractHorse)
        {
            targetEntity = (AbstractHorse) entity.getVehicle();
        }

        AttributeInstance speedAttr = targetEntity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr == null)
        {
            return; // 没有速度属性，无法设置
        }

        // 移除骑乘速度修改器
        AttributeModifier riderModifier = speedAttr.getModifier(AttributeModifierIdUtil.id(RIDER_SPEED_UUID));
        if (riderModifier != null)
        {
            speedAttr.removeModifier(AttributeModifierIdUtil.id(RIDER_SPEED_UUID));
        }

        // 移除阵型速度修改器，如果存在
        AttributeModifier existingModifier = speedAttr.getModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID));
        if (existingModifier != null)
        {
            speedAttr.removeModifier(AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID));
        }

        double baseValue = speedAttr.getBaseValue();
        // Both modifiers are already removed at this point, so a non-positive base leaves the
        // attribute with neither.
        if (baseValue <= 0)
        {
            return; // 避免除以0
        }

        // 计算总量合并的速度百分比
        double multiplier = (speedValue / baseValue) - 1.0D;

        // 创建并应用阵型速度修改器
        AttributeModifier formationModifier = new AttributeModifier(
                AttributeModifierIdUtil.id(FORMATION_SPEED_MODIFIER_UUID),
                multiplier,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
        );

        speedAttr.addTransientModifier(formationModifier);
    }

    /**
     * Tells the mob to run its next queued command and that this goal is done. Both finishing
     * paths set shouldRemove before calling this.
     */
    @Override
    public void executeNext()
    {
        mob.setShouldExecuteNext(true);
        mob.goalFinished();
    }

    private void logDebug(String event)
    {
        boolean setFacingDebug = isSetFacingFormationDebugEnabled();
        if (!setFacingDebug || this.mob == null)
        {
            return;
        }
        PathNavigation navigation = this.mob.getNavigation();
        Path path = navigation == null ? null : navigation.getPath();
        BlockPos pathEnd = path == null || path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
        String message = (setFacingDebug ? "SetFacingGoal" : "FormMoveGoal")
                + " | event={} entity={} tick={} formation={} source={} firstStage={} target={} targetInSable={} moveTarget={} moveTargetInSable={} entityInSable={} crossDomainTarget={} crossDomainActive={} home={} entityLogical={} entityWorld={} arrival={} shouldRemove={} pathGenerated={} pathPending={} nav[done={},inProgress={},stuck={},target={},pathEnd={}] finalComputed={} finalApplied={}";
        Object[] args = {event, this.mob.getUUID(), this.mob.tickCount, this.FormationUUID,
                this.status == null ? "" : this.status.getDebugSource(),
                    !this.secondStageStarted,
                    this.targetPos,
                    this.targetPos != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.targetPos),
                    this.getCurrentMovementTarget(),
                    this.getCurrentMovementTarget() != null && SableEntityRotationCompat.isInSableSubLevel(this.mob.level(), this.getCurrentMovementTarget()),
                    SableEntityRotationCompat.isInSableSubLevel(this.mob),
                    this.targetPos != null && this.mob.isCrossDomainTarget(this.targetPos),
                    this.mob.isCrossDomainMovementActive(),
                    this.mob.getHomePosition(),
                    SableEntityRotationCompat.getLongDistancePathingPosition(this.mob),
                    SableEntityRotationCompat.getEntityWorldPosition(this.mob),
                    this.mob.getArrivalDistance(),
                    this.shouldRemove,
                    this.pathGenerated,
                    this.pathRequestPending,
                    navigation == null || navigation.isDone(),
                    navigation != null && navigation.isInProgress(),
                    navigation != null && navigation.isStuck(),
                    navigation == null ? null : navigation.getTargetPos(),
                    pathEnd,
                    this.secondStageFinalTargetComputed,
                this.secondStageFinalTargetApplied};
        if (setFacingDebug)
        {
            minelio.hundred_years_war.main.utils.HywLogger.setFacingFormationInfo(minelio.hundred_years_war.main.utils.HywLogger.LOGGER, message, args);
        }
        else
        {
            minelio.hundred_years_war.main.utils.HywLogger.formMoveInfo(minelio.hundred_years_war.main.utils.HywLogger.LOGGER, message, args);
        }
    }

    private void logTargetSpaceConverted(BlockPos oldTarget)
    {
        boolean setFacingDebug = isSetFacingFormationDebugEnabled();
        if (!setFacingDebug || this.mob == null)
        {
            return;
        }
        String message = (setFacingDebug ? "SetFacingTargetSpaceConverted" : "FormMoveTargetSpaceConverted")
                + " | entity={} tick={} formation={} source={} oldMoveTarget={} newMoveTarget={} target={} home={} entityLogical={} entityWorld={} firstStage={} finalApplied={}";
        Object[] args = {this.mob.getUUID(), this.mob.tickCount, this.FormationUUID,
                this.status == null ? "" : this.status.getDebugSource(),
                    oldTarget,
                    this.getCurrentMovementTarget(),
                    this.targetPos,
                    this.mob.getHomePosition(),
                    SableEntityRotationCompat.getLongDistancePathingPosition(this.mob),
                    SableEntityRotationCompat.getEntityWorldPosition(this.mob),
                    !this.secondStageStarted,
                this.secondStageFinalTargetApplied};
        if (setFacingDebug)
        {
            minelio.hundred_years_war.main.utils.HywLogger.setFacingFormationInfo(minelio.hundred_years_war.main.utils.HywLogger.LOGGER, message, args);
        }
        else
        {
            minelio.hundred_years_war.main.utils.HywLogger.formMoveInfo(minelio.hundred_years_war.main.utils.HywLogger.LOGGER, message, args);
        }
    }

    /**
     * 获取该FormMoveGoal所属的阵型UUID
     */
    public UUID getFormationUUID()
    {
        return this.FormationUUID;
    }

    public int getCommandPriority()
    {
        return this.commandPriority;
    }

    public boolean isFirstStageActive()
    {
        return !this.secondStageStarted;
    }

    /**
     * Mirrors the first-stage condition that keeps a member moving. It is false in the second
     * stage and for distance-exempt members, and true whenever the priority does not ignore
     * combat. Otherwise it is true only when the member is not in combat now and was not
     * combat-ignored in stage one.
     */
    public boolean canIgnoreSameFormationCollisionInFirstStage()
    {
        if (!this.isFirstStageActive())
        {
            return false;
        }
        if (this.status != null && this.status.isFirstStageDistanceIgnored(this.mob))
        {
            return false;
        }
        if (!FormationManager.shouldIgnoreCombatEntitiesForPriority(this.commandPriority))
        {
            return true;
        }
        if (this.shouldSkipFirstStageForCombat())
        {
            return false;
        }
        return this.status == null || !this.status.wasCombatIgnoredInStageOne(this.mob);
    }

    /**
     * Applied once per goal. The formation direction becomes the idle yaw, and a direction shorter
     * than 0.001 is skipped because it gives no usable heading.
     */
    private void applyFormationIdleFacing()
    {
        if (this.idleFacingApplied || this.mob == null)
        {
            return;
        }

        FormationManager.FormationStatus formationStatus = this.status != null
                ? this.status
                : FormationManager.getFormationStatus(this.FormationUUID);
        if (formationStatus == null)
        {
            return;
        }

        Vec3 formDirection = formationStatus.getFormDirection();
        if (formDirection == null || formDirection.lengthSqr() < 1.0E-6)
        {
            return;
        }

        float facingYaw = SableEntityRotationCompat.horizontalDirectionToYaw(formDirection);
        this.mob.setIdleFacingDirection(facingYaw);
        this.idleFacingApplied = true;
    }

    /**
     * Moves the goal onto a replacement entity: the formation id is set on it and its coordinate
     * space is recomputed. The new entity is added to the status's entity collection, and the
     * formation size is set to that collection's size after adding.
     */
    @Override
    public void updateEntityReference(BaseCombatEntity newEntity)
    {
        this.mob = newEntity;
        this.mob.setFormationUUID(this.FormationUUID);
        this.refreshEntityCoordinateSpace();
        if (this.status == null && this.FormationUUID != null)
        {
            this.status = FormationManager.getFormationStatus(this.FormationUUID);
        }

        // 更新阵型状态中的entity引用
        if (this.FormationUUID != null)
        {
            FormationManager.FormationStatus formationStatus =
                FormationManager.getFormationStatus(this.FormationUUID);
            if (formationStatus != null)
            {
                // 将新实体加入阵型并更新阵型规模
                formationStatus.getEntities().add(newEntity);
                int currentSize = formationStatus.getEntities().size();
                formationStatus.setFormationSize(currentSize);
            }
        }
    }
}
