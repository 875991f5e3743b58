/*
 * Finds the nearest attackable entity of a given class and makes it the combat mob's target.
 * canUse runs a scan only on its per-mob schedule and stores the result in target. start applies
 * that result, and canContinueToUse is always false, so each activation sets the target once.
 * Scans run half as often while the mob has no target. Candidates are fetched from a box sized by
 * follow range, sorted by distance from the mob's eye position, and the first one passing the
 * combat targeting conditions is chosen.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class HywNearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final BaseCombatEntity mob;
    protected final Class<T> targetType;
    protected final int scanInterval;
    protected final boolean mustSee;
    @Nullable
    protected final Predicate<LivingEntity> targetPredicate;
    @Nullable
    protected LivingEntity target;
    /**
     * Long.MIN_VALUE means no scan has been scheduled yet.
     */
    private long nextScanGameTime = Long.MIN_VALUE;

    public HywNearestAttackableTargetGoal(
            final BaseCombatEntity mob,
            final Class<T> targetType,
            final int scanInterval,
            final boolean mustSee,
            final boolean mustReach,
            @Nullable final Predicate<LivingEntity> targetPredicate
    ) {
        this.mob = mob;
        this.targetType = targetType;
        this.scanInterval = Math.max(1, scanInterval);
        this.mustSee = mustSee;
        this.targetPredicate = targetPredicate;
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (!shouldAttemptTargetScan()) {
            return false;
        }

        LivingEntity nearestTarget = findTarget();
        this.target = nearestTarget;
        return nearestTarget != null && nearestTarget != this.mob.getHywTarget();
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void start() {
        if (this.target != null) {
            this.mob.setHywTarget(this.target);
            // After a new target is set, the next scan is pushed a full base interval away, even
            // if a shorter phase was pending.
            this.nextScanGameTime = this.mob.level().getGameTime() + this.scanInterval;
        }
    }

    protected boolean shouldAttemptTargetScan() {
        if (this.mob.level() == null || this.mob.level().isClientSide || this.mob.isForceAttackTarget()) {
            return false;
        }

        long gameTime = this.mob.level().getGameTime();
        if (this.nextScanGameTime == Long.MIN_VALUE) {
            // The offset uses the interval in effect at the first call, so it depends on whether
            // the mob already has a target then.
            this.nextScanGameTime = gameTime + getScanPhaseOffset();
        }
        if (gameTime < this.nextScanGameTime) {
            return false;
        }

        this.nextScanGameTime = gameTime + getCurrentScanInterval();
        return true;
    }

    protected int getCurrentScanInterval() {
        if (this.mob.getHywTarget() != null) {
            return this.scanInterval;
        }
        // A mob with no target waits twice as long between scans. Example: interval 10 gives 10
        // ticks with a target and 20 without. The check against half of Integer.MAX_VALUE keeps
        // the doubling from overflowing.
        return this.scanInterval > Integer.MAX_VALUE / 2 ? Integer.MAX_VALUE : this.scanInterval * 2;
    }

    protected int getScanPhaseOffset() {
        int interval = getCurrentScanInterval();
        int hash = this.mob.getUUID().hashCode() * 31 + this.mob.getId();
        return Math.floorMod(hash, interval);
    }

    @Nullable
    protected LivingEntity findTarget() {
        double followDistance = getFollowDistance();
        return findNearestTarget(getTargetSearchArea(followDistance), followDistance, this.targetPredicate);
    }

    protected double getFollowDistance() {
        return this.mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    protected AABB getTargetSearchArea(final double followDistance) {
        return this.mob.getBoundingBox().inflate(followDistance, getTargetSearchVerticalDistance(followDistance), followDistance);
    }

    protected double getTargetSearchVerticalDistance(final double distance) {
        // The vertical reach is a quarter of the range, with a minimum of 4, and half the range
        // for ranged attackers. A range of 32 gives 8 for melee mobs and 16 for ranged ones.
        double verticalDistance = Math.max(0.25 * distance, 4.0);
        if (this.mob instanceof RangedAttackMob) {
            verticalDistance = Math.max(0.5 * distance, 4.0);
        }
        return verticalDistance;
    }

    @Nullable
    protected LivingEntity findNearestTarget(
            final AABB searchArea,
            final double range,
            @Nullable final Predicate<LivingEntity> predicate
    ) {
        return findNearestTarget(searchArea, createTargetingConditions(range, predicate));
    }

    @Nullable
    protected LivingEntity findNearestTarget(final AABB searchArea, final TargetingConditions conditions) {
        double originX = this.mob.getX();
        double originY = this.mob.getEyeY();
        double originZ = this.mob.getZ();
        // Every entity of the class is fetched unfiltered and then sorted, so the conditions are
        // tested nearest-first and the loop stops at the first match. The copy into an ArrayList
        // makes the list sortable.
        List<T> candidates = new ArrayList<>(this.mob.level().getEntitiesOfClass(this.targetType, searchArea, entity -> true));
        candidates.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(originX, originY, originZ)));
        for (T candidate : candidates) {
            if (conditions.test(this.mob, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    protected TargetingConditions createTargetingConditions(
            final double range,
            @Nullable final Predicate<LivingEntity> predicate
    ) {
        // The combat conditions are capped at the given range, and invisibility does not shrink
        // that range.
        TargetingConditions conditions = TargetingConditions.forCombat()
                .range(range)
                .ignoreInvisibilityTesting();
        if (!this.mustSee) {
            // When mustSee is false, targets behind walls are also accepted.
            conditions.ignoreLineOfSight();
        }
        // A null predicate accepts any living target.
        return conditions.selector(target -> target.isAlive() && (predicate == null || predicate.test(target)));
    }
}
