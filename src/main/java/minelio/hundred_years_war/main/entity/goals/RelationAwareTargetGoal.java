/*
 * Picks attack targets for a mob from a narrowed candidate set, passing CombatTargetingHelper's
 * relation check to the vanilla targeting predicate. Candidates are nearby players,
 * BaseCombatEntity instances, tamed animals and horses that implement BaseCombatSupport. Scans run
 * only on the server and at most once every 20 game ticks. Each mob's scans are shifted by a phase
 * offset derived from its UUID and entity id, so many mobs spread their scans across different
 * ticks. canUse performs the scan and succeeds when the nearest passing candidate exists.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;

public class RelationAwareTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
    /**
     * Serves as both the random interval passed to the vanilla goal and the fixed scan period.
     */
    private static final int SCAN_INTERVAL_TICKS = 20;
    /**
     * Long.MIN_VALUE means no scan has been scheduled yet; the first canUse replaces it with the
     * current time plus the phase offset.
     */
    private long nextScanGameTime = Long.MIN_VALUE;

    public RelationAwareTargetGoal(Mob mob) {
        // Arguments in vanilla order: 20 as the random interval, mustSee true, mustReach false,
        // and the relation check as the selector.
        super(
                mob,
                LivingEntity.class,
                SCAN_INTERVAL_TICKS,
                true,
                false,
                target -> CombatTargetingHelper.canRelationAwareMobTarget(mob, target)
        );
    }

    @Override
    public boolean canUse() {
        // Replaces the vanilla random-chance gate with the fixed, phase-shifted schedule below.
        if (!shouldAttemptTargetScan()) {
            return false;
        }

        findTarget();
        return this.target != null;
    }

    private boolean shouldAttemptTargetScan() {
        if (this.mob.level() == null || this.mob.level().isClientSide) {
            return false;
        }

        long gameTime = this.mob.level().getGameTime();
        // With an offset of 7 and game time 1000, the first scan happens at 1007 and later scans
        // at 1027, 1047 and so on.
        if (this.nextScanGameTime == Long.MIN_VALUE) {
            this.nextScanGameTime = gameTime + getScanPhaseOffset();
        }
        if (gameTime < this.nextScanGameTime) {
            return false;
        }

        // The next scan is scheduled from the current time, so a mob that was polled late keeps a
        // 20-tick gap after each scan rather than catching up.
        this.nextScanGameTime = gameTime + SCAN_INTERVAL_TICKS;
        return true;
    }

    private int getScanPhaseOffset() {
        int hash = this.mob.getUUID().hashCode() * 31 + this.mob.getId();
        // floorMod keeps the result in 0..19 even when the hash is negative or has wrapped on
        // overflow, e.g. a hash of -3 maps to 17.
        return Math.floorMod(hash, SCAN_INTERVAL_TICKS);
    }

    @Override
    protected void findTarget() {
        double followDistance = this.getFollowDistance();
        AABB searchArea = this.getTargetSearchArea(followDistance);
        // Only the filtered candidate list is ranked, instead of every living entity of the target
        // class in the box.
        List<LivingEntity> candidates = collectRelationAwareCandidates(searchArea);
        if (candidates.isEmpty()) {
            this.target = null;
            return;
        }

        // getNearestEntity applies targetConditions (the relation predicate and the sight
        // requirement) and returns the passing candidate closest to the mob's eye position, or
        // null if none passes.
        this.target = this.mob.level().getNearestEntity(
                candidates,
                this.targetConditions,
                this.mob,
                this.mob.getX(),
                this.mob.getEyeY(),
                this.mob.getZ()
        );
    }

    private List<LivingEntity> collectRelationAwareCandidates(AABB searchArea) {
        // A set drops entities that match more than one query below and keeps insertion order.
        LinkedHashSet<LivingEntity> candidates = new LinkedHashSet<>();

        // Players are taken from the level's player list and tested against the search box.
        for (Player player : this.mob.level().players()) {
            if (isAliveCandidate(player) && player.getBoundingBox().intersects(searchArea)) {
                candidates.add(player);
            }
        }

        candidates.addAll(this.mob.level().getEntitiesOfClass(
                BaseCombatEntity.class,
                searchArea,
                this::isAliveCandidate
        ));

        candidates.addAll(this.mob.level().getEntitiesOfClass(
                TamableAnimal.class,
                searchArea,
                target -> isAliveCandidate(target) && target.isTame()
        ));

        // Horses count only when they also implement BaseCombatSupport.
        candidates.addAll(this.mob.level().getEntitiesOfClass(
                Horse.class,
                searchArea,
                target -> isAliveCandidate(target) && target instanceof BaseCombatSupport
        ));

        return new ArrayList<>(candidates);
    }

    private boolean isAliveCandidate(@Nullable Entity target) {
        // Fails for null or non-living entities, the mob itself, dead entities and anything the
        // helper marks to ignore as an independent combat target.
        return target instanceof LivingEntity livingEntity
                && target != this.mob
                && livingEntity.isAlive()
                && !CombatTargetingHelper.shouldIgnoreAsIndependentCombatTarget(livingEntity);
    }

    @Override
    public void start() {
        super.start();
    }
}
