/*
 * Chooses a support target for a combat mob by scanning nearby living entities that pass a
 * caller-supplied predicate and are in the mob's line of sight, then sets the one with the lowest
 * health fraction as the mob's target, with distance breaking ties. canUse runs a scan only when
 * the per-mob schedule in shouldAttemptTargetScan allows it, and stores the pick in target. start
 * then applies it. canContinueToUse is always false, so each activation sets the target once and
 * ends. Scans are skipped on the client and while the mob has a forced attack target.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class FriendlySupportTargetGoal extends Goal {
    private final BaseCombatEntity mob;
    private final int scanInterval;
    private final boolean includeSelf;
    private final Predicate<LivingEntity> predicate;
    @Nullable
    private LivingEntity target;
    /**
     * Long.MIN_VALUE means no scan has been scheduled yet. The first scheduling call replaces it
     * with a phase-offset time.
     */
    private long nextScanGameTime = Long.MIN_VALUE;

    public FriendlySupportTargetGoal(BaseCombatEntity mob, int scanInterval, boolean includeSelf, Predicate<LivingEntity> predicate) {
        this.mob = mob;
        // Clamped to at least 1 so the floorMod in getScanPhaseOffset never divides by zero.
        this.scanInterval = Math.max(1, scanInterval);
        this.includeSelf = includeSelf;
        this.predicate = predicate;
        this.setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (!shouldAttemptTargetScan()) {
            return false;
        }

        LivingEntity selectedTarget = findTarget();
        this.target = selectedTarget;
        // Returns false when the pick is already the current target, so start is not run just to
        // set the same target again.
        return selectedTarget != null && selectedTarget != this.mob.getHywTarget();
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void start() {
        if (this.target != null) {
            this.mob.setHywTarget(this.target);
        }
    }

    private boolean shouldAttemptTargetScan() {
        if (this.mob.level() == null || this.mob.level().isClientSide || this.mob.isForceAttackTarget()) {
            return false;
        }

        long gameTime = this.mob.level().getGameTime();
        // The first scan is delayed by an offset in [0, scanInterval). Example: interval 20,
        // offset 7, game time 1000 gives a first scan at 1007 and then one every 20 ticks.
        if (this.nextScanGameTime == Long.MIN_VALUE) {
            this.nextScanGameTime = gameTime + getScanPhaseOffset();
        }
        if (gameTime < this.nextScanGameTime) {
            return false;
        }

        // The next scan is scheduled whether or not this scan finds anything.
        this.nextScanGameTime = gameTime + this.scanInterval;
        return true;
    }

    private int getScanPhaseOffset() {
        int hash = this.mob.getUUID().hashCode() * 31 + this.mob.getId();
        // floorMod keeps the offset non-negative even when the hash is negative, so a hash of -3
        // with interval 20 gives 17.
        return Math.floorMod(hash, this.scanInterval);
    }

    @Nullable
    private LivingEntity findTarget() {
        LivingEntity selfCandidate = this.includeSelf && this.predicate.test(this.mob) ? this.mob : null;
        double range = Math.max(1.0, this.mob.getAttributeValue(Attributes.FOLLOW_RANGE));
        // The vertical reach is half the horizontal range, but never less than 4. A range of 16
        // inflates the box by 16, 8 and 16.
        AABB searchArea = this.mob.getBoundingBox().inflate(range, Math.max(4.0, range * 0.5), range);
        List<LivingEntity> candidates = this.mob.level().getEntitiesOfClass(LivingEntity.class, searchArea, entity ->
                entity != this.mob
                        && entity.isAlive()
                        && this.predicate.test(entity)
                        && this.mob.getSensing().hasLineOfSight(entity));

        return candidates.stream()
                .min(Comparator.comparingDouble(FriendlySupportTargetGoal::healthRatio)
                        .thenComparingDouble(this.mob::distanceToSqr))
                .map(candidate -> selfCandidate != null && compareSupportTargets(candidate, selfCandidate) >= 0 ? selfCandidate : candidate)
                .orElse(selfCandidate);
    }

    private int compareSupportTargets(LivingEntity left, LivingEntity right) {
        int healthCompare = Double.compare(healthRatio(left), healthRatio(right));
        if (healthCompare != 0) {
            return healthCompare;
        }
        return Double.compare(this.mob.distanceToSqr(left), this.mob.distanceToSqr(right));
    }

    private static double healthRatio(LivingEntity entity) {
        float maxHealth = entity.getMaxHealth();
        // Avoids dividing by zero. Such entities count as fully healthy, so they sort last.
        if (maxHealth <= 0.0f) {
            return 1.0;
        }
        return entity.getHealth() / maxHealth;
    }
}
