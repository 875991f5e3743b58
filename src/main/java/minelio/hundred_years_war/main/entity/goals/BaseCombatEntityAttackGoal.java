/*
 * Drives a combat unit's movement and facing toward its current target, as a goal holding the move
 * and look flags. canUse and canContinueToUse admit the goal only when crew logic may run, no
 * position target is set and a live target exists; under a move-attack command they also need a
 * cached path-reachability verdict. Each tick then picks one behaviour: holding and drifting back
 * home, stopping to attack, keeping ranged distance by retreating, advancing or strafing, or
 * pursuing with throttled repaths. Pursuit, ranged advance and home return fall back to direct
 * resolved movement when navigation is done, stuck or refuses to start. Retreat, strafe and repath
 * state live in fields and are reset through clearAutoCombatMovementState and
 * clearPursuitRepathState.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareMoveControl;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.entity.utils.NavigationReachabilityUtil;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * One instance serves one mob, so all of the state fields below describe that mob's current
 * engagement.
 */
public class BaseCombatEntityAttackGoal extends Goal {

    protected final BaseCombatEntity mob;
    /**
     * Base delay before a cached move-attack reachability verdict for the same target is
     * recomputed. rememberMoveAttackPursuitReachability adds the mob id modulo 5, so the real gap
     * is 20 to 24 ticks.
     */
    private static final int MOVE_ATTACK_TARGET_REACH_CHECK_INTERVAL_TICKS = 20;
    /**
     * Minimum gap between pursuit repaths. It is also the modulus that staggers reachability
     * checks across mobs by id.
     */
    private static final int PURSUIT_REPATH_MIN_INTERVAL_TICKS = 5;
    /**
     * Exclusive bound of the random extra delay per pursuit repath, so repaths come 5 to 10 ticks
     * apart.
     */
    private static final int PURSUIT_REPATH_RANDOM_INTERVAL_TICKS = 6;
    /**
     * The resolved navigation target must move more than one block (squared distance above 1)
     * before a new pursuit path is requested early.
     */
    private static final double PURSUIT_REPATH_TARGET_MOVEMENT_SQR = 1.0;

    /**
     * Speed multiplier passed to every navigation moveTo and to direct resolved movement.
     */
    private final double speedTowardsTarget;
    private boolean retreating = false;
    /**
     * Target the retreat and strafe state belongs to. When the mob switches targets,
     * handleAutoCombatRangedMovement resets that state.
     */
    private LivingEntity retreatTarget;
    private boolean strafingClockwise = false;
    private boolean strafingBackwards = false;
    /**
     * A value of -1 means strafing has not started. Otherwise it counts ticks since the strafe
     * direction was last re-rolled.
     */
    private int strafingTime = -1;
    private LivingEntity moveAttackReachCheckTarget;
    /**
     * Long.MIN_VALUE means no verdict is cached, because the cached branch needs gameTime below
     * this value.
     */
    private long nextMoveAttackReachCheckTick = Long.MIN_VALUE;
    private LivingEntity pursuitPathTarget;
    private Vec3 lastPursuitNavigationTarget;
    /**
     * Long.MIN_VALUE lets the next pursueTarget call repath at once.
     */
    private long nextPursuitRepathTick = Long.MIN_VALUE;

    public BaseCombatEntityAttackGoal(BaseCombatEntity mob, double speed) {
        this.mob = mob;
        this.speedTowardsTarget = speed;
        // Claiming MOVE and LOOK keeps other goals that use these controls from running alongside
        // this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!mob.canExecuteCrewDependentLogic()) return false;
        if (hasPositionTarget()) return false;
        LivingEntity target = mob.getHywTarget();
        // A missing or dead target also wipes the mob's stored reachability, so a later target
        // never inherits a stale verdict.
        if (target == null || !target.isAlive()) {
            mob.clearMoveAttackPursuitReachability();
            return false;
        }
        // Reachability is refreshed before the formation check, so the cached verdict stays
        // current even while the first formation stage blocks the goal.
        boolean moveAttackTargetAllowed = refreshMoveAttackPursuitReachability(target);
        if (mob.isFormationMoveFirstStageActive()) return false;
        if (!moveAttackTargetAllowed) {
            logMoveAttackNavGate("canUse_blocked_unreachable", target, false);
            return false;
        }
        // During a formation move-attack the unit keeps its route until the target is inside
        // attack range.
        if (shouldKeepFormationRouteBeforeMeleeAttack(target)) return false;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (!mob.canExecuteCrewDependentLogic()) return false;
        if (hasPositionTarget()) return false;
        LivingEntity target = mob.getHywTarget();
        if (target == null || !target.isAlive()) {
            mob.clearMoveAttackPursuitReachability();
            return false;
        }
        boolean moveAttackTargetAllowed = refreshMoveAttackPursuitReachability(target);
        if (mob.isFormationMoveFirstStageActive()) return false;
        if (!moveAttackTargetAllowed) {
            logMoveAttackNavGate("canContinue_blocked_unreachable", target, false);
            return false;
        }
        return !shouldKeepFormationRouteBeforeMeleeAttack(target);
    }

    @Override
    public void start() {
        // Passing false keeps force-move-only set here; tick and stop clear it later when movement
        // actually changes.
        clearAutoCombatMovementState(false);
        boolean skipRotation = mob.shouldSkipBaseRotation();
        // Units skipping base rotation do nothing on start unless they are spinning or
        // whirlwinding. Those only get a look target and keep their current navigation.
        if (skipRotation && !allowNavigationWhileSkipping()) return;
        LivingEntity target = mob.getHywTarget();
        if (skipRotation) {
            if (mob.shouldFaceCombatTarget(target)) {
                mob.getLookControl().setLookAt(target, 30F, 30F);
            }
            return;
        }
        // Drops any leftover path so the first tick chooses movement from scratch.
        mob.getNavigation().stop();
        if (mob.shouldFaceCombatTarget(target)) {
            mob.getLookControl().setLookAt(target, 30F, 30F);
        }
    }

    @Override
    public void stop() {
        // Resetting repath timing lets the next activation repath immediately. Navigation is
        // stopped after force-move-only has been cleared.
        clearPursuitRepathState();
        clearAutoCombatMovementState(true);
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        // A position target takes over entirely, so combat movement state is cleared and nothing
        // else runs.
        if (hasPositionTarget()) {
            clearAutoCombatMovementState(true);
            return;
        }

        if (mob.shouldPauseCombatMovementAfterTargetLoss()) {
            stopAutoCombatMovement(true);
            return;
        }

        boolean skipRotation = mob.shouldSkipBaseRotation();
        if (skipRotation && !allowNavigationWhileSkipping()) {
            stopAutoCombatMovement(true);
            return;
        }

        LivingEntity target = mob.getHywTarget();
        if (target == null) {
            clearAutoCombatMovementState(true);
            return;
        }

        // A dead or no longer valid target is dropped from both the mod target and the vanilla
        // target slot.
        if (!target.isAlive() || !mob.isValidOrForcedAttackTarget(target)) {
            clearInvalidTarget();
            return;
        }
        // This verdict only restricts movement while a move-attack command is active; otherwise it
        // is always true.
        boolean moveAttackTargetAllowed = refreshMoveAttackPursuitReachability(target);

        // Units outside auto ranged combat have no retreat or strafe state worth keeping between
        // ticks.
        if (!isAutoCombatRangedUnit()) {
            clearAutoCombatMovementState(true);
        }
        // A priority-1 move command overrides combat movement, and the tick returns before even
        // setting a look target.
        if (isStrictMoveCommandActive()) {
            clearAutoCombatMovementState(true);
            return;
        }

        double distance = mob.distanceToSqr(target.getX(), target.getY(), target.getZ());
        boolean withinAttackRange = isWithinAttackRange(target, distance);
        // Melee means either not a ranged attacker at all, or a melee-capable ranged attacker
        // currently in melee mode.
        boolean isMeleeUnit = !(mob instanceof RangedAttackMob)
                || (mob instanceof MeleeCapableRangedAttacker meleeCapable && !meleeCapable.isUsingRanged());
        // When usingBetterCombat is false, a melee unit may also stop once the target is in facing
        // range, even outside attack range.
        boolean withinMeleeFacingRange = isMeleeUnit
                && !mob.usingBetterCombat()
                && mob.isTargetWithinCombatFacingRange(target);
        boolean canAttackFromHere;
        if (isMeleeUnit) {
            canAttackFromHere = mob.canFireAtTarget(target);
        } else {
            canAttackFromHere = mob.canPrepareRangedAttackAtTarget(target);
        }
        // Stopping needs range and a usable attack from here; melee units also need an
        // unobstructed swing.
        boolean canStopForAttack = withinAttackRange
                && canAttackFromHere
                && (!isMeleeUnit || !mob.isMeleeAttackObstructed(target));
        // An unreachable move-attack target can still be fought if the unit can hit it from where
        // it stands. Otherwise movement state is cleared and no path is requested.
        if (!moveAttackTargetAllowed && !canStopForAttack) {
            logMoveAttackNavGate("tick_blocked_unreachable", target, false);
            clearAutoCombatMovementState(true);
            return;
        }
        if (mob.shouldFaceCombatTarget(target)) {
            mob.getLookControl().setLookAt(target, 30F, 30F);
        }

        if (mob.commandHold() || mob.isHolding()) {
            clearAutoCombatMovementState(true);
            // Holding units drift back only when home is set and not ignored. Otherwise they
            // simply stop navigation.
            if (mob.getHomePosition() != null && !mob.shouldIgnoreHomePosition()) {
                double arrivalDistance = mob.getArrivalDistance();
                double arrivalDistanceSq = arrivalDistance * arrivalDistance;
                BlockPos navigationHome = mob.resolveNavigationTarget(mob.getHomePosition());
                // Distance is taken in the home position's Sable space, against the block centre
                // in X and Z but the block floor in Y.
                Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(mob.getPathingPositionTarget(), navigationHome);
                double dx = currentPos.x - (navigationHome.getX() + 0.5);
                double dy = currentPos.y - navigationHome.getY();
                double dz = currentPos.z - (navigationHome.getZ() + 0.5);
                double distanceToHomeSq = dx * dx + dy * dy + dz * dz;
                // Example: home block (10,64,10) gives (10.5,64,10.5); mob at (13.5,64,14.5) gives
                // 9+16=25. With arrival distance 4 (16 squared) the unit heads home.
                if (distanceToHomeSq > arrivalDistanceSq) {
                    returnToHome();
                    return;
                }
            }
            mob.getNavigation().stop();
            return;
        }

        // In a formation move-attack the unit does not chase a target that is still outside attack
        // range.
        if (mob.shouldDeferPursuitInFormationMoveAttack() && !withinAttackRange) {
            clearAutoCombatMovementState(true);
            return;
        }

        if (mob.shouldUseMountedSiegeLookOnlyCombat(target)) {
            stopAutoCombatMovement(true);
            return;
        }

        // Only this branch lets the ranged movement retreat directly; the plain auto ranged branch
        // below never does.
        if (mob.shouldMaintainCombatDistance()) {
            if (mob.commandHold() || mob.isHolding()) {
                stopAutoCombatMovement(true);
            } else {
                maintainCombatDistance();
            }
        } else if (isAutoCombatRangedUnit()) {
            if (mob.commandHold() || mob.isHolding()) {
                stopAutoCombatMovement(true);
            } else {
                handleAutoCombatRangedMovement(false);
            }
        } else if (canStopForAttack || withinMeleeFacingRange) {
            // Stopping here also clears force-move-only and any retreat or strafe input.
            stopAutoCombatMovement(true);
            // 驻守点中心到目标的距离在攻击范围内时返回驻守点
            if (mob.getHomePosition() != null && !mob.shouldIgnoreHomePosition()) {
                double distanceToHomeSq = distanceSqrFromHomeToTarget(mob.getHomePosition(), target);
                // Only ranged units walk back, and only when home is within their reach of the
                // target and no MoveGoal command is active. Melee units stay where they stopped.
                if (!isMeleeUnit && distanceToHomeSq <= mob.getAttackReach() * mob.getAttackReach()) {
                    if (mob.getCurrentCommandedGoal() == null || !(mob.getCurrentCommandedGoal().goal instanceof MoveGoal)) {
                        returnToHome();
                    }
                }
            }
        } else {
            if (!mob.commandHold() && !mob.isHolding()) {
                pursueTarget();
            }
        }

        // The target is read again instead of reusing the local value, so a target changed during
        // this tick is validated as well.
        LivingEntity currentTarget = mob.getHywTarget();
        if (currentTarget != null && !mob.isValidOrForcedAttackTarget(currentTarget)) {
            clearInvalidTarget();
        }
    }

    /**
     * 计算从驻守点中心到目标位置的距离平方。
     * 同一 Sable 子空间直接比较，跨空间才投影到世界空间。
     */
    private double distanceSqrFromHomeToTarget(net.minecraft.core.BlockPos homePosition, LivingEntity target) {
        // Uses the full block centre, so Y is home Y plus 0.5, unlike the floor-level Y used by
        // the hold check in tick.
        Vec3 homeCenter = Vec3.atCenterOf(homePosition);
        Vec3 targetPosition;
        if (SableEntityRotationCompat.isInSameSableSubLevel(mob.level(), homeCenter, target)) {
            targetPosition = SableEntityRotationCompat.getEntityPositionInTargetSpace(target, homeCenter);
        } else {
            homeCenter = SableEntityRotationCompat.projectCommandPositionToWorld(mob.level(), homeCenter);
            targetPosition = target.position();
        }
        double dx = homeCenter.x - targetPosition.x;
        double dy = homeCenter.y - targetPosition.y;
        double dz = homeCenter.z - targetPosition.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The flag chooses whether force-move-only is cleared too. start, pursueTarget and
     * returnToHome pass false because they keep or set it themselves.
     */
    private void clearAutoCombatMovementState(boolean clearForceMoveOnly) {
        retreating = false;
        retreatTarget = null;
        mob.setWanderEdgeGuardActive(false);
        mob.setReturningHomeMovement(false);
        resetStrafing();
        if (clearForceMoveOnly) {
            mob.setForceMoveOnly(false);
        }
    }

    /**
     * Same as clearing the state, plus halting the current path.
     */
    private void stopAutoCombatMovement(boolean clearForceMoveOnly) {
        clearAutoCombatMovementState(clearForceMoveOnly);
        mob.getNavigation().stop();
    }

    private void clearInvalidTarget() {
        clearAutoCombatMovementState(true);
        // While a commanded MoveGoal is active its path is left alone, so losing the target does
        // not cancel the command's movement.
        if (!hasActiveCommandedMovementGoal()) {
            mob.getNavigation().stop();
        }
        mob.markCombatTargetLost();
        mob.setHywTarget(null);
        mob.setTarget(null);
    }

    /**
     * Only a MoveGoal at priority 1 counts as strict. MoveGoals at other priorities still allow
     * combat movement.
     */
    private boolean isStrictMoveCommandActive() {
        var commandedGoal = mob.getCurrentCommandedGoal();
        return commandedGoal != null
                && commandedGoal.goal instanceof MoveGoal
                && commandedGoal.priority == 1;
    }

    private boolean hasActiveCommandedMovementGoal() {
        var commandedGoal = mob.getCurrentCommandedGoal();
        return commandedGoal != null && commandedGoal.goal instanceof MoveGoal;
    }

    private void clearPendingStrafeInput() {
        // A ladder-aware move control clears its own strafe state. Any other control gets forward
        // and sideways input zeroed, so an earlier strafe does not carry into later movement.
        if (mob.getMoveControl() instanceof LadderAwareMoveControl ladderAwareMoveControl) {
            ladderAwareMoveControl.clearStrafeState();
            return;
        }
        mob.setZza(0.0F);
        mob.setXxa(0.0F);
    }

    private boolean shouldHandleAutoCombatRangedMovement(LivingEntity target) {
        // Re-checks inside the ranged movement handler the conditions tick already tested, because
        // handleAutoCombatRangedMovement reads the target afresh.
        return target != null
                && target.isAlive()
                && isAutoCombatRangedUnit()
                && !isStrictMoveCommandActive()
                && mob.isValidOrForcedAttackTarget(target);
    }

    private boolean refreshMoveAttackPursuitReachability(LivingEntity target) {
        // Without a move-attack command pursuit is always allowed and both the local and mob-side
        // caches are cleared.
        if (!mob.isMoveAttackCommandActive()) {
            moveAttackReachCheckTarget = null;
            nextMoveAttackReachCheckTick = Long.MIN_VALUE;
            mob.clearMoveAttackPursuitReachability();
            return true;
        }
        if (target == null || !target.isAlive() || target.isRemoved()) {
            moveAttackReachCheckTarget = null;
            nextMoveAttackReachCheckTick = Long.MIN_VALUE;
            mob.clearMoveAttackPursuitReachability();
            return false;
        }

        long gameTime = mob.level().getGameTime();
        // Being able to attack from the current spot counts as reachable without running a path
        // search, and it refreshes the cache.
        if (canAttackTargetFromCurrentPosition(target)) {
            return rememberMoveAttackPursuitReachability(target, true, gameTime, "attack_from_current_position");
        }

        boolean targetChanged = moveAttackReachCheckTarget != target;
        // For the same target the mob's stored verdict is reused until
        // nextMoveAttackReachCheckTick, as long as the mob still holds one for this target.
        if (!targetChanged
                && gameTime < nextMoveAttackReachCheckTick
                && mob.hasMoveAttackPursuitReachability(target)) {
            return mob.isMoveAttackPursuitAllowed(target);
        }
        return rememberMoveAttackPursuitReachability(target, canCreateReachablePathToMoveAttackTarget(target), gameTime, "path_check");
    }

    private boolean rememberMoveAttackPursuitReachability(LivingEntity target, boolean allowed, long gameTime, String reason) {
        moveAttackReachCheckTarget = target;
        // Example: mob id 12 checked at game time 1000 rechecks at 1000+20+(12 mod 5)=1022.
        // floorMod keeps the offset in 0..4 even for negative ids.
        nextMoveAttackReachCheckTick = gameTime
                + MOVE_ATTACK_TARGET_REACH_CHECK_INTERVAL_TICKS
                + Math.floorMod(mob.getId(), PURSUIT_REPATH_MIN_INTERVAL_TICKS);
        mob.setMoveAttackPursuitReachability(target, allowed);
        logMoveAttackNavGate("reachability_" + reason, target, allowed);
        return allowed;
    }

    /**
     * Applies the same stop-to-attack rule as canStopForAttack in tick, so both agree on when a
     * unit can strike without moving.
     */
    private boolean canAttackTargetFromCurrentPosition(LivingEntity target) {
        if (target == null || !target.isAlive() || target.isRemoved()) return false;
        double distanceSq = mob.distanceToSqr(target.getX(), target.getY(), target.getZ());
        boolean withinAttackRange = isWithinAttackRange(target, distanceSq);
        boolean isMeleeUnit = !(mob instanceof RangedAttackMob)
                || (mob instanceof MeleeCapableRangedAttacker meleeCapable && !meleeCapable.isUsingRanged());
        boolean canAttackFromHere = isMeleeUnit ? mob.canFireAtTarget(target) : mob.canPrepareRangedAttackAtTarget(target);
        return withinAttackRange && canAttackFromHere && (!isMeleeUnit || !mob.isMeleeAttackObstructed(target));
    }

    private boolean canCreateReachablePathToMoveAttackTarget(LivingEntity target) {
        // A mob riding a Mob vehicle is pathed with the vehicle, since the mount does the walking.
        Entity pathingEntity = mob.getVehicle() instanceof Mob ? mob.getVehicle() : mob;
        if (!(pathingEntity instanceof Mob pathingMob) || pathingMob.getNavigation() == null) {
            logMoveAttackNavGate("path_check_no_pathing_mob", target, false);
            return false;
        }
        try {
            // The path is built without touching the mob's current navigation, so a check never
            // disturbs an active path.
            Path path = NavigationReachabilityUtil.createLivingTargetPathWithoutMutatingNavigation(pathingMob, target);
            boolean reachable = NavigationReachabilityUtil.isLivingTargetPathReachable(pathingMob, target, path);
            // A path may claim to reach yet fail the util's endpoint test. It then counts as
            // unreachable.
            if (!reachable && path != null && path.canReach()) {
                logMoveAttackNavGate("path_check_endpoint_mismatch", target, false);
            }
            return reachable;
        } catch (RuntimeException | LinkageError ignored) {
            logMoveAttackNavGate("path_check_exception", target, false);
            return false;
        }
    }

    private void logMoveAttackNavGate(String event, LivingEntity target, boolean allowed) {
    }

    private void pursueTarget() {
        // Passing false keeps force-move-only as it was while pursuing.
        clearAutoCombatMovementState(false);
        LivingEntity target = mob.getHywTarget();
        if (target == null) {
            clearPursuitRepathState();
            return;
        }
        Vec3 logicalTarget = SableEntityRotationCompat.getEntityLogicalPosition(target);
        Vec3 navigationTarget = mob.resolveNavigationTarget(logicalTarget);
        long gameTime = mob.level().getGameTime();
        // Same target: no repath before nextPursuitRepathTick. After that, repath only if the
        // target moved over a block or navigation is done or stuck. A new target repaths at once.
        boolean targetChanged = pursuitPathTarget != target;
        boolean targetMoved = lastPursuitNavigationTarget == null
                || lastPursuitNavigationTarget.distanceToSqr(navigationTarget) > PURSUIT_REPATH_TARGET_MOVEMENT_SQR;
        boolean navigationNeedsPath = mob.getNavigation().isDone() || mob.getNavigation().isStuck();
        if (!targetChanged && gameTime < nextPursuitRepathTick) return;
        // Example: pathing at tick 200 with a random roll of 3 allows the next repath at 208.
        // There, a target that moved 0.8 blocks (0.64 squared) with navigation still running keeps
        // the old path.
        if (!targetChanged && !targetMoved && !navigationNeedsPath) return;

        pursuitPathTarget = target;
        lastPursuitNavigationTarget = navigationTarget;
        nextPursuitRepathTick = gameTime
                + PURSUIT_REPATH_MIN_INTERVAL_TICKS
                + mob.getRandom().nextInt(PURSUIT_REPATH_RANDOM_INTERVAL_TICKS);
        // Captured before moveTo, because a fresh path changes isDone and would hide that
        // navigation had already finished or stalled.
        boolean shouldEnterDirect = mob.getNavigation().isDone() || mob.getNavigation().isStuck();
        mob.logMoveAttackNavigationWrite("BaseCombatEntityAttackGoal.pursueTarget", navigationTarget, speedTowardsTarget);
        boolean started = mob.getNavigation().moveTo(
                navigationTarget.x,
                navigationTarget.y,
                navigationTarget.z,
                speedTowardsTarget
        );
        // Falls back to direct movement toward the logical position when navigation was idle,
        // refused the path, or finished or stuck right after the call.
        if (shouldEnterDirect || !started || mob.getNavigation().isDone() || mob.getNavigation().isStuck()) {
            startDirectMovementIfUseful(logicalTarget);
        }
    }

    private void clearPursuitRepathState() {
        pursuitPathTarget = null;
        lastPursuitNavigationTarget = null;
        nextPursuitRepathTick = Long.MIN_VALUE;
    }

    private boolean shouldKeepFormationRouteBeforeMeleeAttack(LivingEntity target) {
        // True only during a formation move-attack while the target is still out of attack range,
        // which keeps the unit on its formation route.
        return target != null
                && mob.shouldDeferPursuitInFormationMoveAttack()
                && !isWithinAttackRange(target, mob.distanceToSqr(target.getX(), target.getY(), target.getZ()));
    }

    private boolean isWithinAttackRange(LivingEntity target, double distanceSq) {
        // Range is decided entirely by the mob's own check against the target.
        return mob.isTargetWithinAttackRange(target);
    }

    private void maintainCombatDistance() {
        // This caller is the only one that enables direct retreat.
        handleAutoCombatRangedMovement(true);
    }

    private void handleAutoCombatRangedMovement(boolean allowDirectRetreat) {
        LivingEntity target = mob.getHywTarget();
        if (!shouldHandleAutoCombatRangedMovement(target)) {
            clearAutoCombatMovementState(true);
            return;
        }

        // Switching targets cancels any retreat and restarts strafing, so the new engagement
        // starts fresh.
        if (retreatTarget != target) {
            retreatTarget = target;
            retreating = false;
            resetStrafing();
        }

        // Clamps keep min at least 0, max at least min and retreat stop at least min. Example: min
        // 6, reach 0, max 12 and stop 4 give max 12 and stop 6.
        double minDistance = Math.max(0.0, mob.getAutoCombatMinDistance());
        double maxDistance = Math.max(minDistance, resolveAutoCombatPreferredRange());
        double retreatStopDistance = Math.max(minDistance, mob.getAutoCombatRetreatStopDistance());

        double distanceSq = mob.distanceToSqr(target);
        double minDistanceSq = minDistance * minDistance;
        double maxDistanceSq = maxDistance * maxDistance;
        double retreatStopDistanceSq = retreatStopDistance * retreatStopDistance;
        boolean canAttackFromHere = mob.canFireAtTarget(target);
        boolean suppressWanderBehavior = mob.shouldSuppressWanderBehavior();

        // A retreat already under way ends once direct retreat is not allowed or the mob no longer
        // wants to retreat.
        if (retreating && (!allowDirectRetreat || !mob.shouldRetreatFromTarget())) {
            retreating = false;
        }

        // Hysteresis: a retreat starts below min distance and runs until retreat stop distance.
        // With min 4 and stop 8 it starts at 3.9 and keeps going until 8.
        if (retreating && distanceSq >= retreatStopDistanceSq) {
            retreating = false;
        }

        if (allowDirectRetreat && !retreating && distanceSq < minDistanceSq) {
            // Too close but unwilling to retreat, the unit just stands still.
            if (!mob.shouldRetreatFromTarget()) {
                stopAutoCombatMovement(true);
                return;
            }
            retreating = true;
        }

        if (retreating) {
            resetStrafing();
            // Steps directly away in the XZ plane. Mob at (0,0), target at (3,4) and step 2 give
            // direction (-0.6,-0.8) and destination (-1.2,-1.6).
            double dx = mob.getX() - target.getX();
            double dz = mob.getZ() - target.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            // Standing on the target's XZ point gives no direction, so the retreat halts for this
            // tick.
            if (len > 0.0001) {
                dx /= len;
                dz /= len;
                // The step is never shorter than half a block.
                double retreatStep = Math.max(0.5, mob.getAutoCombatRetreatStep());
                double destX = mob.getX() + dx * retreatStep;
                double destZ = mob.getZ() + dz * retreatStep;
                mob.setKiteEdgeGuardActive(true);
                mob.setForceMoveOnly(true);
                mob.getNavigation().moveTo(destX, mob.getY(), destZ, speedTowardsTarget);
            } else {
                mob.setKiteEdgeGuardActive(false);
                mob.setForceMoveOnly(false);
                mob.getNavigation().stop();
            }
            return;
        }

        // Advances when beyond preferred range or unable to fire from here, using the same
        // navigation-then-direct fallback as pursuit.
        if (distanceSq > maxDistanceSq || !canAttackFromHere) {
            resetStrafing();
            mob.setWanderEdgeGuardActive(false);
            mob.setForceMoveOnly(true);
            Vec3 logicalTarget = SableEntityRotationCompat.getEntityLogicalPosition(target);
            Vec3 navigationTarget = mob.resolveNavigationTarget(logicalTarget);
            boolean shouldEnterDirect = mob.getNavigation().isDone() || mob.getNavigation().isStuck();
            mob.logMoveAttackNavigationWrite("BaseCombatEntityAttackGoal.rangedAdvance", navigationTarget, speedTowardsTarget);
            boolean started = mob.getNavigation().moveTo(
                    navigationTarget.x,
                    navigationTarget.y,
                    navigationTarget.z,
                    speedTowardsTarget
            );
            if (shouldEnterDirect || !started || mob.getNavigation().isDone() || mob.getNavigation().isStuck()) {
                startDirectMovementIfUseful(logicalTarget);
            }
            return;
        }

        // Within range and with a line of fire, units that suppress wandering stand still instead
        // of strafing.
        if (suppressWanderBehavior) {
            stopAutoCombatMovement(true);
            return;
        }

        strafeAroundTarget(distanceSq, minDistanceSq, maxDistanceSq);
    }

    private void strafeAroundTarget(double distanceSq, double minDistanceSq, double maxDistanceSq) {
        // Strafing replaces path navigation, so any path is stopped and the wander edge guard is
        // switched on.
        mob.setWanderEdgeGuardActive(true);
        mob.setForceMoveOnly(false);
        mob.getNavigation().stop();
        // The first strafe tick picks a random side and moves forward. Later ticks count up toward
        // the next re-roll.
        if (strafingTime < 0) {
            strafingTime = 0;
            strafingClockwise = mob.getRandom().nextBoolean();
            strafingBackwards = false;
        } else {
            strafingTime++;
        }

        // Every 20 ticks each of side and direction flips with a 30% chance, and the counter
        // restarts.
        if (strafingTime >= 20) {
            if (mob.getRandom().nextFloat() < 0.3F) {
                strafingClockwise = !strafingClockwise;
            }
            if (mob.getRandom().nextFloat() < 0.3F) {
                strafingBackwards = !strafingBackwards;
            }
            strafingTime = 0;
        }

        // Distance overrides the random roll: too far forces forward, too close forces backward.
        if (distanceSq > maxDistanceSq) {
            strafingBackwards = false;
        } else if (distanceSq < minDistanceSq) {
            strafingBackwards = true;
        }

        // Half-speed strafe, with negative forward meaning backward and the sign of the sideways
        // value picking the side.
        mob.getMoveControl().strafe(strafingBackwards ? -0.5F : 0.5F, strafingClockwise ? 0.5F : -0.5F);
    }

    private void resetStrafing() {
        strafingTime = -1;
        strafingClockwise = false;
        strafingBackwards = false;
        // Also clears any strafe input already handed to the move control.
        clearPendingStrafeInput();
    }

    private double resolveAutoCombatPreferredRange() {
        // The attack reach is the preferred range when positive; otherwise the mob's configured
        // maximum is used.
        double attackReach = mob.getAttackReach();
        if (attackReach > 0.0) {
            return attackReach;
        }
        return mob.getAutoCombatMaxDistance();
    }

    private void returnToHome() {
        if (mob.getHomePosition() == null) return;
        BlockPos navigationHome = mob.resolveNavigationTarget(mob.getHomePosition());

        // 以方块中心作为驻守点
        double homeX = navigationHome.getX() + 0.5;
        double homeY = navigationHome.getY();
        double homeZ = navigationHome.getZ() + 0.5;

        // Same measurement as the hold check in tick: home space, block centre in X and Z, floor
        // in Y.
        Vec3 currentPos = SableEntityRotationCompat.getEntityPositionInTargetSpace(mob.getPathingPositionTarget(), navigationHome);
        double dx = currentPos.x - homeX;
        double dy = currentPos.y - homeY;
        double dz = currentPos.z - homeZ;
        double distanceToHomeSq = dx * dx + dy * dy + dz * dz;
        double arrivalDistance = mob.getArrivalDistance();
        double arrivalDistanceSq = arrivalDistance * arrivalDistance;

        if (distanceToHomeSq > arrivalDistanceSq) {
            clearAutoCombatMovementState(false);
            mob.setReturningHomeMovement(true);
            // Units in ranged mode return with force-move-only set. Melee units, and melee-capable
            // ones currently in melee mode, return without it.
            if (mob instanceof RangedAttackMob
                    && (!(mob instanceof MeleeCapableRangedAttacker meleeCapable) || meleeCapable.isUsingRanged())) {
                mob.setForceMoveOnly(true);
            } else {
                mob.setForceMoveOnly(false);
            }
            // Navigation aims at the resolved full block centre, while arrival is judged against
            // the floor-level point above.
            Vec3 logicalHome = Vec3.atCenterOf(mob.getHomePosition());
            Vec3 navigationTarget = mob.resolveNavigationTarget(logicalHome);
            boolean shouldEnterDirect = mob.getNavigation().isDone() || mob.getNavigation().isStuck();
            // 使用解析后的导航目标，包括其 Y 坐标
            boolean started = mob.getNavigation().moveTo(
                    navigationTarget.x,
                    navigationTarget.y,
                    navigationTarget.z,
                    speedTowardsTarget
            );
            if (shouldEnterDirect || !started || mob.getNavigation().isDone() || mob.getNavigation().isStuck()) {
                startDirectMovementIfUseful(logicalHome);
            }
        } else {
            // On arrival the return flag, cross-domain movement and force-move-only are all
            // cleared.
            mob.setReturningHomeMovement(false);
            mob.stopCrossDomainMovement();
            mob.setForceMoveOnly(false);
        }
    }

    private void startDirectMovementIfUseful(Vec3 logicalTarget) {
        if (logicalTarget == null) return;
        mob.logMoveAttackNavigationWrite("BaseCombatEntityAttackGoal.directResolved", logicalTarget, speedTowardsTarget);
        mob.updateDirectResolvedMovement(logicalTarget, speedTowardsTarget);
    }

    private boolean allowNavigationWhileSkipping() {
        // A spinning executioner or whirlwinding raider boss keeps moving while base rotation is
        // skipped.
        return (mob instanceof BanditExecutionerEntity axeman && axeman.isSpinning())
                || (mob instanceof DesertRaiderBossEntity boss && boss.isWhirlwind());
    }

    private boolean isAutoCombatRangedUnit() {
        // All four tests must pass: ranged movement allowed, auto strategy, a non-siege ranged
        // attacker, and ranged mode for melee-capable units.
        if (!mob.allowsRangedCombatMovement()) {
            return false;
        }
        if (!mob.isAutoCombatStrategy()) {
            return false;
        }
        if (!(mob instanceof RangedAttackMob) || mob instanceof SiegeUnit) {
            return false;
        }
        return !(mob instanceof MeleeCapableRangedAttacker meleeCapable) || meleeCapable.isUsingRanged();
    }

    private boolean hasPositionTarget() {
        // Only position-attackable mobs can hold a position target. For them this goal yields to
        // position attacks.
        return mob instanceof PositionAttackable positionAttackable
                && positionAttackable.hasPositionTarget();
    }
}
