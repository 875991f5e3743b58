/*
 * Turns combat events on the server into shared move-and-attack alerts. A unit that gains a
 * target, is hurt, or a player that deals or takes damage, passes the target's block position to
 * nearby units in a protected relation, which get a move goal toward it. Per-entity timers and
 * flags sit in a weak map keyed by entity. tick() drives three things in order: a return requested
 * after a path failure, the walk back to the saved origin once the unit is idle, and the delayed
 * support share. Sharing can chain from recipient to recipient, bounded by a visited set of UUIDs
 * and by cooldowns.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;
import minelio.hundred_years_war.main.utils.TargetListManager;

public final class CombatAlertCoordinator {
    /**
     * All tick values here are counted in the entity's own tickCount. At 20 ticks per second, 60
     * ticks is 3 seconds.
     */
    private static final int SUPPORT_SHARE_DELAY_TICKS = 60;
    private static final int RETURN_AFTER_NO_TARGET_TICKS = 60;

    private static final int SUPPORT_COOLDOWN_TICKS = 100;
    private static final int COUNTER_COOLDOWN_TICKS = 100;

    private static final double SUPPORT_RANGE = 30.0;
    /**
     * This caps recipients per sharing step, not per alert. A chained share from each recipient
     * can reach two more.
     */
    private static final int MAX_SUPPORT_RECIPIENTS = 2;
    private static final double CHAIN_SHARE_CHANCE = 0.5;
    /**
     * Reach limit is follow range times this value. For example, a follow range of 16 allows
     * alerts up to 96 blocks away.
     */
    private static final double MAX_ALERT_DISTANCE_FOLLOW_RANGE_MULTIPLIER = 6.0;
    /**
     * Return moves after a path failure use priority 1 instead of this value.
     */
    private static final int INTERNAL_MOVE_ATTACK_PRIORITY = 3;
    /**
     * Weak keys let an entity's state be collected with the entity. WeakHashMap is not
     * synchronized, so all access must stay on one thread.
     */
    private static final Map<LivingEntity, AlertState> STATES = new WeakHashMap<>();

    private CombatAlertCoordinator() {
    }

    /**
     * The order matters. A pending path-failure return ends the tick early. The idle-return check
     * runs before the delayed support share is handled.
     */
    public static void tick(BaseCombatEntity entity) {
        if (!isServerEntity(entity)) {
            return;
        }
        if (entity instanceof NonCombatUnit) {
            clearNonCombatAlertState(entity);
            return;
        }
        AlertState state = getState(entity);
        if (processPathFailureReturn(entity, state)) {
            return;
        }
        tickReturnToSavedPosition(entity, state);
        // This is null both when nothing is pending and when the weakly held target has been
        // collected. Either way a new share is scheduled from the current target.
        LivingEntity target = getPendingSupportTarget(state);
        if (target == null) {
            clearPendingSupportShare(state);
            scheduleSupportShareIfReady(entity, state);
            return;
        }
        long currentTick = entity.tickCount;
        // A share scheduled at tick 200 fires on the first tick at or after 260.
        if (currentTick < state.pendingSupportShareAt) {
            return;
        }
        // The pending share is cleared before the checks below. A failed check drops it, and the
        // next tick schedules a fresh one from the current target.
        clearPendingSupportShare(state);
        if (isSupportCooldownActive(state, currentTick)) {
            return;
        }
        // The share only proceeds if the entity is still fighting the same target that was
        // scheduled.
        if (!isActiveTarget(target)
                || entity.getHywTarget() != target
                || !entity.isValidOrForcedAttackTarget(target)) {
            return;
        }
        BlockPos targetPos = BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(target));
        UUID groupId = createAlertGroupId(entity, targetPos, target, "support");
        // Each share starts a fresh visited set, so earlier alerts do not block recipients of this
        // one.
        sharePosition(entity, targetPos, groupId, new HashSet<>(), false);
    }

    private static void scheduleSupportShareIfReady(BaseCombatEntity entity, AlertState state) {
        LivingEntity target = entity.getHywTarget();
        long currentTick = entity.tickCount;
        // An existing pending share is never pushed back here. onTargetChanged is what replaces
        // it.
        if (state.pendingSupportTarget != null || isSupportCooldownActive(state, currentTick)) {
            return;
        }
        if (!isActiveTarget(target)
                || target == entity
                || !entity.isValidOrForcedAttackTarget(target)) {
            return;
        }
        state.pendingSupportTarget = new WeakReference<>(target);
        state.pendingSupportShareAt = currentTick + SUPPORT_SHARE_DELAY_TICKS;
    }

    /**
     * A cooldown cancels any pending share. A change to the target that is already pending keeps
     * the original due tick instead of restarting the 60-tick delay.
     */
    public static void onTargetChanged(BaseCombatEntity entity, @Nullable LivingEntity oldTarget, @Nullable LivingEntity newTarget) {
        if (!isServerEntity(entity) || entity instanceof NonCombatUnit) {
            return;
        }
        AlertState state = getState(entity);
        if (!isActiveTarget(newTarget)
                || newTarget == entity
                || !entity.isValidOrForcedAttackTarget(newTarget)) {
            return;
        }
        long currentTick = entity.tickCount;
        if (isSupportCooldownActive(state, currentTick)) {
            clearPendingSupportShare(state);
            return;
        }
        if (getPendingSupportTarget(state) == newTarget
                && state.pendingSupportShareAt != Long.MIN_VALUE) {
            return;
        }
        state.pendingSupportTarget = new WeakReference<>(newTarget);
        state.pendingSupportShareAt = currentTick + SUPPORT_SHARE_DELAY_TICKS;
    }

    public static void onHurt(BaseCombatEntity entity, DamageSource source, boolean hadTargetBeforeHurt) {
        if (!isServerEntity(entity) || source == null || entity instanceof NonCombatUnit) {
            return;
        }
        if (!entity.isAutoCombatStrategy()) {
            return;
        }
        LivingEntity attacker = resolveDamageSourceTarget(source);
        if (!canRetaliateAgainst(entity, attacker)) {
            return;
        }
        // The hostile mark is recorded even when no counter move follows, such as when the entity
        // is already fighting.
        TemporaryHostileTargetManager.markHostile(entity, attacker);
        // A counter move is only issued for a unit that was idle both before and after the hit.
        if (hadTargetBeforeHurt || hasCurrentTarget(entity)) {
            return;
        }
        AlertState state = getState(entity);
        long currentTick = entity.tickCount;
        if (currentTick < state.counterCooldownUntil) {
            return;
        }
        if (!canAcceptInternalMoveAttack(entity)) {
            return;
        }
        BlockPos targetPos = BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(attacker));
        if (!canReachAlertPosition(entity, targetPos)) {
            return;
        }
        UUID groupId = createAlertGroupId(entity, targetPos, attacker, "counter");
        if (!issueInternalMoveAttack(entity, targetPos, groupId, false)) {
            return;
        }
        // The counter cooldown starts only after the goal was issued, so a failed attempt can
        // retry on the next hit.
        state.counterCooldownUntil = currentTick + COUNTER_COOLDOWN_TICKS;
        sharePosition(entity, targetPos, groupId, new HashSet<>(), false);
    }

    /**
     * Players only share positions; they never receive a move goal. Their support cooldown is set
     * inside sharePosition once recipients are found.
     */
    public static void onPlayerDamageDealt(Player player, @Nullable LivingEntity target) {
        if (!isServerEntity(player) || !canPlayerAlertAgainst(player, target)) {
            return;
        }
        AlertState state = getState(player);
        long currentTick = player.tickCount;
        if (isSupportCooldownActive(state, currentTick)) {
            return;
        }
        BlockPos targetPos = BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(target));
        UUID groupId = createAlertGroupId(player, targetPos, target, "player_attack");
        sharePosition(player, targetPos, groupId, new HashSet<>(), false);
    }

    public static void onPlayerHurt(Player player, DamageSource source) {
        if (!isServerEntity(player) || source == null) {
            return;
        }
        AlertState state = getState(player);
        long currentTick = player.tickCount;
        if (currentTick < state.counterCooldownUntil) {
            return;
        }
        LivingEntity attacker = resolveDamageSourceTarget(source);
        if (!canPlayerAlertAgainst(player, attacker)) {
            return;
        }
        BlockPos targetPos = BlockPos.containing(SableEntityRotationCompat.getEntityLogicalPosition(attacker));
        UUID groupId = createAlertGroupId(player, targetPos, attacker, "player_counter");
        // Unlike onHurt, the counter cooldown here is spent before sharing, even when no recipient
        // responds.
        state.counterCooldownUntil = currentTick + COUNTER_COOLDOWN_TICKS;
        sharePosition(player, targetPos, groupId, new HashSet<>(), false);
    }

    /**
     * Rejects dead, removed or self attackers, blacklisted ones, and protected relations. A
     * BaseCombatSupport attacker is rejected only when the relation is neutral.
     */
    private static boolean canRetaliateAgainst(BaseCombatEntity retaliator, @Nullable LivingEntity attacker) {
        if (!isActiveTarget(attacker) || attacker == retaliator) {
            return false;
        }
        if (CombatTargetingHelper.isBlacklistedTarget(retaliator, attacker)) {
            return false;
        }
        if (ServerRelationHelper.isRelationProtected(retaliator, attacker)) {
            return false;
        }
        return !(attacker instanceof BaseCombatSupport)
                || !ServerRelationHelper.isNeutralRelation(retaliator, attacker);
    }

    /**
     * Returns how many recipients took a move goal at this level of the chain. The sharer's
     * support cooldown starts as soon as any candidate is found, even if none accepts.
     */
    private static int sharePosition(
            LivingEntity sharer,
            BlockPos targetPos,
            UUID groupId,
            Set<UUID> visited,
            boolean ignoreSharerCooldown
    ) {
        if (!isServerEntity(sharer) || targetPos == null || groupId == null) {
            return 0;
        }
        long currentTick = sharer.tickCount;
        AlertState sharerState = getState(sharer);
        if (!ignoreSharerCooldown && isSupportCooldownActive(sharerState, currentTick)) {
            return 0;
        }
        if (!canShareSupportPosition(sharer)) {
            return 0;
        }
        // Marking the sharer visited before the search keeps chained shares from coming back to
        // it.
        visited.add(sharer.getUUID());
        List<BaseCombatEntity> recipients = findSupportRecipients(sharer, targetPos, visited);
        if (recipients.isEmpty()) {
            return 0;
        }
        sharerState.supportCooldownUntil = currentTick + SUPPORT_COOLDOWN_TICKS;
        int accepted = 0;
        for (BaseCombatEntity recipient : recipients) {
            // Candidates are checked again here because a chained share from an earlier recipient
            // may already have claimed this one.
            if (!acceptSharedPosition(recipient, targetPos, groupId, visited)) {
                continue;
            }
            accepted++;
            if (recipient.getRandom().nextDouble() < CHAIN_SHARE_CHANCE) {
                // Passing true is required. acceptSharedPosition has just put the recipient on
                // support cooldown, which would otherwise stop the chain at once. Recursion ends
                // because every step adds to visited.
                sharePosition(recipient, targetPos, groupId, visited, true);
            }
        }
        return accepted;
    }

    /**
     * On success the recipient is marked visited, put on support cooldown, and its own delayed
     * share is cancelled. This keeps it from re-broadcasting later through tick().
     */
    private static boolean acceptSharedPosition(
            BaseCombatEntity recipient,
            BlockPos targetPos,
            UUID groupId,
            Set<UUID> visited
    ) {
        if (!isServerEntity(recipient) || targetPos == null || groupId == null) {
            return false;
        }
        if (!canReceiveSharedPosition(recipient, targetPos, visited)) {
            return false;
        }
        if (!issueInternalMoveAttack(recipient, targetPos, groupId, false)) {
            return false;
        }
        visited.add(recipient.getUUID());
        AlertState state = getState(recipient);
        state.supportCooldownUntil = recipient.tickCount + SUPPORT_COOLDOWN_TICKS;
        clearPendingSupportShare(state);
        return true;
    }

    private static List<BaseCombatEntity> findSupportRecipients(LivingEntity sharer, BlockPos targetPos, Set<UUID> visited) {
        AABB area = sharer.getBoundingBox().inflate(SUPPORT_RANGE);
        // The inflated box is a cube. The distance predicate trims it to a 30-block sphere between
        // world positions.
        return sharer.level().getEntitiesOfClass(
                        BaseCombatEntity.class,
                        area,
                        candidate ->
                                candidate != sharer
                                        && isWithinSupportRange(sharer, candidate)
                                        && ServerRelationHelper.isRelationProtected(sharer, candidate)
                                        && canReceiveSharedPosition(candidate, targetPos, visited)
                ).stream()
                .sorted(Comparator.comparingDouble(candidate -> physicalDistanceSqr(sharer, candidate)))
                .limit(MAX_SUPPORT_RECIPIENTS)
                .toList();
    }

    /**
     * The crew check only applies to BaseCombatEntity, so a living, non-removed player always
     * qualifies.
     */
    private static boolean canShareSupportPosition(LivingEntity entity) {
        return entity != null
                && entity.isAlive()
                && !entity.isRemoved()
                && !(entity instanceof NonCombatUnit)
                && (!(entity instanceof BaseCombatEntity combatEntity) || combatEntity.canExecuteCrewDependentLogic());
    }

    /**
     * Recipients must be idle. Any unit with a live target, on hold, on cooldown, already visited,
     * or busy with a non-alert command is skipped.
     */
    private static boolean canReceiveSharedPosition(BaseCombatEntity recipient, BlockPos targetPos, Set<UUID> visited) {
        if (!isServerEntity(recipient)
                || recipient instanceof NonCombatUnit
                || targetPos == null
                || visited.contains(recipient.getUUID())) {
            return false;
        }
        long currentTick = recipient.tickCount;
        if (isSupportCooldownActive(getState(recipient), currentTick)) {
            return false;
        }
        if (!recipient.isAutoCombatStrategy() || !recipient.canExecuteCrewDependentLogic()) {
            return false;
        }
        if (recipient.commandHold() || recipient.isHolding()) {
            return false;
        }
        if (!canUseOrReplaceInternalMoveAttack(recipient)) {
            return false;
        } 
        if (hasCurrentTarget(recipient)) {
            return false;
        }
        return canReachAlertPosition(recipient, targetPos);
    }

    /**
     * Unlike canReceiveSharedPosition, this ignores cooldowns, the visited set and current
     * targets. It is used for counters and return moves.
     */
    private static boolean canAcceptInternalMoveAttack(BaseCombatEntity entity) {
        return isServerEntity(entity)
                && entity.isAlive()
                && !entity.isRemoved()
                && !(entity instanceof NonCombatUnit)
                && entity.isAutoCombatStrategy()
                && entity.canExecuteCrewDependentLogic()
                && !entity.commandHold()
                && !entity.isHolding()
                && canUseOrReplaceInternalMoveAttack(entity);
    }

    private static boolean issueInternalMoveAttack(
            BaseCombatEntity entity,
            BlockPos targetPos,
            UUID groupId,
            boolean returnToSavedPosition
    ) {
        // Ordinary alerts and idle returns use INTERNAL_MOVE_ATTACK_PRIORITY.
        return issueInternalMoveAttack(entity, targetPos, groupId, returnToSavedPosition, false);
    }

    private static boolean issueInternalMoveAttack(
            BaseCombatEntity entity,
            BlockPos targetPos,
            UUID groupId,
            boolean returnToSavedPosition,
            boolean forceReturn
    ) {
        if (!canAcceptInternalMoveAttack(entity) || targetPos == null || groupId == null) {
            return false;
        }
        // canAcceptInternalMoveAttack allows a non-empty queue only when it holds the current
        // alert move. That move must be cleared before it is replaced.
        if (!entity.getGoalQueue().isEmpty() && !entity.clearCurrentCombatAlertMoveCommand()) {
            return false;
        }
        if (returnToSavedPosition) {
            entity.markCombatAlertObjectivePending();
        } else {
            // The origin is saved only if none exists. A unit pulled along by successive alerts
            // keeps its first position as the place to return to.
            entity.rememberCombatAlertReturnPositionIfAbsent();
            entity.markCombatAlertObjectivePending();
        }
        // Pathing tasks queued for this entity under its owner's task manager are dropped, so they
        // do not compete with the new goal.
        PathingTaskManagerRegistry.getInstance()
                .getTaskManager(entity.getOwnerUUID())
                .clearTasksForEntity(entity);
        MoveToBlockGoal moveGoal = new MoveToBlockGoal(
                entity,
                1.0,
                groupId,
                true,
                returnToSavedPosition
        );
        moveGoal.setTargetPos(targetPos);
        entity.addCustomGoal(
                forceReturn ? 1 : INTERNAL_MOVE_ATTACK_PRIORITY,
                moveGoal
        );
        return true;
    }

    /**
     * Only acts while the current command is an alert move and a return position exists. It clears
     * the targets and sets a flag; the return goal itself is issued on the entity's next tick().
     */
    public static boolean requestReturnAfterPathFailure(BaseCombatEntity entity) {
        if (!isServerEntity(entity) || !entity.isCurrentCommandedCombatAlertMove()) {
            return false;
        }
        if (entity.getCombatAlertReturnPosition() == null) {
            return false;
        }
        entity.setHywTarget(null);
        entity.setTarget(null);
        entity.setForceAttackTarget(false);
        getState(entity).pathFailureReturnPending = true;
        return true;
    }

    private static boolean processPathFailureReturn(BaseCombatEntity entity, AlertState state) {
        if (!state.pathFailureReturnPending) {
            return false;
        }
        // The flag is consumed once, whatever the outcome.
        state.pathFailureReturnPending = false;
        BlockPos returnPos = entity.getCombatAlertReturnPosition();
        if (returnPos == null || !entity.isCurrentCommandedCombatAlertMove()) {
            return false;
        }
        UUID groupId = createAlertGroupId(entity, returnPos, null, "unreachable_return");
        if (issueInternalMoveAttack(entity, returnPos, groupId, true, true)) {
            return true;
        }
        // If the return goal cannot be issued, the alert move and saved origin are dropped and the
        // unit stays where it is.
        entity.clearCurrentCombatAlertMoveCommand();
        entity.clearCombatAlertReturnPosition();
        return false;
    }

    /**
     * && binds tighter than ||. This means either there is no commanded goal and the queue is
     * empty, or the current command is an alert move and the queue holds exactly one goal.
     */
    private static boolean canUseOrReplaceInternalMoveAttack(BaseCombatEntity entity) {
        return entity.getCurrentCommandedGoal() == null && entity.getGoalQueue().isEmpty()
                || entity.isCurrentCommandedCombatAlertMove()
                && entity.getGoalQueue().size() == 1;
    }

    /**
     * Every failed precondition resets the idle timer, so the 60 ticks must be continuous. The
     * unit must have arrived, have no target, and not already be returning.
     */
    private static void tickReturnToSavedPosition(BaseCombatEntity entity, AlertState state) {
        if (!entity.hasCombatAlertReturnPosition()) {
            state.noTargetSince = Long.MIN_VALUE;
            return;
        }
        if (hasCurrentTarget(entity)) {
            state.noTargetSince = Long.MIN_VALUE;
            return;
        }
        if (!entity.hasCombatAlertObjectiveArrived()
                || entity.isCurrentCommandedCombatAlertReturnMove()) {
            state.noTargetSince = Long.MIN_VALUE;
            return;
        }
        if (!canAcceptInternalMoveAttack(entity)) {
            state.noTargetSince = Long.MIN_VALUE;
            return;
        }
        long currentTick = entity.tickCount;
        // The first qualifying tick only starts the timer. If it starts at tick 1000, the return
        // is issued at tick 1060.
        if (state.noTargetSince == Long.MIN_VALUE) {
            state.noTargetSince = currentTick;
            return;
        }
        if (currentTick - state.noTargetSince < RETURN_AFTER_NO_TARGET_TICKS) {
            return;
        }
        BlockPos returnPos = entity.getCombatAlertReturnPosition();
        if (returnPos == null) {
            state.noTargetSince = Long.MIN_VALUE;
            return;
        }
        UUID groupId = createAlertGroupId(entity, returnPos, null, "return");
        // If the goal is refused the timer is kept, so the return is retried every tick.
        if (issueInternalMoveAttack(entity, returnPos, groupId, true)) {
            state.noTargetSince = Long.MIN_VALUE;
        }
    }

    private static boolean canReachAlertPosition(BaseCombatEntity entity, BlockPos targetPos) {
        if (!isServerEntity(entity) || targetPos == null) {
            return false;
        }
        AttributeInstance followRangeAttribute = entity.getAttribute(Attributes.FOLLOW_RANGE);
        // A missing follow-range attribute falls back to 1, which gives a 6-block alert limit.
        double followRange = Math.max(1.0, followRangeAttribute == null ? 0.0 : followRangeAttribute.getValue());
        double maxDistance = followRange * MAX_ALERT_DISTANCE_FOLLOW_RANGE_MULTIPLIER;
        Vec3 entityWorld = SableEntityRotationCompat.getEntityWorldPosition(entity);
        Vec3 targetWorld = SableEntityRotationCompat.projectCommandPositionToWorld(entity.level(), Vec3.atCenterOf(targetPos));
        // Squared distances are compared, so no square root is needed.
        return entityWorld.distanceToSqr(targetWorld) <= maxDistance * maxDistance;
    }

    private static boolean isWithinSupportRange(LivingEntity sharer, BaseCombatEntity candidate) {
        return physicalDistanceSqr(sharer, candidate) <= SUPPORT_RANGE * SUPPORT_RANGE;
    }

    private static double physicalDistanceSqr(LivingEntity left, LivingEntity right) {
        Vec3 leftWorld = SableEntityRotationCompat.getEntityWorldPosition(left);
        Vec3 rightWorld = SableEntityRotationCompat.getEntityWorldPosition(right);
        return leftWorld.distanceToSqr(rightWorld);
    }

    /**
     * Either the mod's own target or the vanilla target counts.
     */
    private static boolean hasCurrentTarget(BaseCombatEntity entity) {
        return isActiveTarget(entity.getHywTarget()) || isActiveTarget(entity.getTarget());
    }

    /**
     * Pending shares, the idle timer, the return flag, the alert move and the origin are all
     * cleared. Cooldowns are left as they are.
     */
    private static void clearNonCombatAlertState(BaseCombatEntity entity) {
        AlertState state = getState(entity);
        clearPendingSupportShare(state);
        state.noTargetSince = Long.MIN_VALUE;
        state.pathFailureReturnPending = false;
        if (entity.isCurrentCommandedCombatAlertMove()) {
            entity.clearCurrentCombatAlertMoveCommand();
        }
        entity.clearCombatAlertReturnPosition();
    }

    private static boolean isActiveTarget(@Nullable LivingEntity target) {
        return target != null && target.isAlive() && !target.isRemoved();
    }

    /**
     * Prefers the entity that caused the damage, then a projectile's living owner, then a living
     * direct entity. Environmental damage yields null.
     */
    @Nullable
    private static LivingEntity resolveDamageSourceTarget(DamageSource source) {
        Entity sourceEntity = source.getEntity();
        if (sourceEntity instanceof LivingEntity livingEntity) {
            return livingEntity;
        }
        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return directEntity instanceof LivingEntity livingEntity ? livingEntity : null;
    }

    /**
     * Builds a name-based UUID from the key, so the same reason, dimension, source, target,
     * position and tick always give the same group id. Including tickCount gives each tick's alert
     * its own group.
     */
    private static UUID createAlertGroupId(LivingEntity source, BlockPos targetPos, @Nullable LivingEntity target, String reason) {
        String dimensionKey = source.level() instanceof ServerLevel serverLevel
                ? serverLevel.dimension().location().toString()
                : "unknown";
        String targetKey = target == null ? "pos" : target.getUUID().toString();
        String key = "combat_alert:"
                + reason
                + ":"
                + dimensionKey
                + ":"
                + source.getUUID()
                + ":"
                + targetKey
                + ":"
                + targetPos.asLong()
                + ":"
                + source.tickCount;
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isServerEntity(LivingEntity entity) {
        return entity != null && entity.level() != null && !entity.level().isClientSide;
    }

    /**
     * Created on first use for any living entity, players included.
     */
    private static AlertState getState(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, ignored -> new AlertState());
    }

    private static boolean canPlayerAlertAgainst(Player player, @Nullable LivingEntity target) {
        if (!isActiveTarget(target) || target == player) {
            return false;
        }
        if (TargetListManager.isInTargetBlacklist(target)) {
            return false;
        }
        if (ServerRelationHelper.isRelationProtected(player, target)) {
            return false;
        }
        return !(target instanceof BaseCombatSupport)
                || !ServerRelationHelper.isNeutralRelation(player, target);
    }

    /**
     * Fields start at Long.MIN_VALUE, so a fresh state is never on cooldown.
     */
    private static boolean isSupportCooldownActive(AlertState state, long gameTime) {
        return gameTime < state.supportCooldownUntil;
    }

    @Nullable
    private static LivingEntity getPendingSupportTarget(AlertState state) {
        return state.pendingSupportTarget == null ? null : state.pendingSupportTarget.get();
    }

    private static void clearPendingSupportShare(AlertState state) {
        state.pendingSupportTarget = null;
        // Long.MIN_VALUE marks "no share scheduled".
        state.pendingSupportShareAt = Long.MIN_VALUE;
    }

    /**
     * Mutable per-entity alert bookkeeping. The target is held weakly so a pending share does not
     * keep it in memory.
     */
    private static final class AlertState {
        private long supportCooldownUntil = Long.MIN_VALUE;
        private long counterCooldownUntil = Long.MIN_VALUE;
        @Nullable
        private WeakReference<LivingEntity> pendingSupportTarget;
        private long pendingSupportShareAt = Long.MIN_VALUE;
        private long noTargetSince = Long.MIN_VALUE;
        private boolean pathFailureReturnPending;
    }
}
