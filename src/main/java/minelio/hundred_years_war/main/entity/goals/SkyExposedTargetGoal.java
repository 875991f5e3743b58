/*
 * Finds targets for a ranged BaseCombatEntity, falling back to lobbed-shot targets when the normal
 * nearest-target search finds nothing. The fallback is used only if the shooter itself has open
 * sky for a lob. It then searches within attack reach, ignoring line of sight, for living targets
 * that are sky exposed as well. The constructor raises the scan interval to at least 20 and
 * rejects entities that do not implement RangedAttackMob.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;

public class SkyExposedTargetGoal extends HywNearestAttackableTargetGoal<LivingEntity> {
    private static final int MIN_SCAN_INTERVAL = 20;
    private final BaseCombatEntity entity;

    public SkyExposedTargetGoal(
            BaseCombatEntity entity,
            Class<LivingEntity> targetClass,
            int randomInterval,
            boolean mustSee,
            boolean mustReach,
            @Nullable Predicate<LivingEntity> targetPredicate
    ) {
        // Intervals below 20 are raised, e.g. 5 becomes 20, while larger values pass through
        // unchanged.
        super(entity, targetClass, Math.max(MIN_SCAN_INTERVAL, randomInterval), mustSee, mustReach, targetPredicate);
        this.entity = entity;

        // The check follows super because the superclass constructor call must come first; a
        // failing entity throws IllegalArgumentException.
        if (!(entity instanceof RangedAttackMob)) {
            throw new IllegalArgumentException("RangedAttackerTargetGoal 必须用于实现 RangedAttackMob 接口的实体");
        }
    }

    @Override
    protected LivingEntity findTarget() {
        LivingEntity nearestTarget = super.findTarget();

        // 只有没有普通攻击目标时，才考虑曲射远距离目标。
        if (nearestTarget == null && ProjectileVisibilityUtils.isEntitySkyExposedForLob(this.entity)) {
            double attackReach = this.entity.getAttackReach();
            // The box is sized by attack reach rather than the follow range used by the normal
            // search.
            AABB searchArea = this.getTargetSearchArea(attackReach);

            return findNearestSkyExposedTarget(searchArea, attackReach);
        }

        return nearestTarget;
    }

    private LivingEntity findNearestSkyExposedTarget(AABB searchArea, double range) {
        // Combat conditions, capped at attack reach and ignoring line of sight because a lobbed
        // shot arcs over cover.
        TargetingConditions conditions = TargetingConditions.forCombat()
                .range(range)
                .ignoreLineOfSight()
                .selector(target -> target.isAlive() && isValidSkyExposedTarget(target));

        return findNearestTarget(searchArea, conditions);
    }

    private boolean isValidSkyExposedTarget(LivingEntity entity) {
        // Creative and spectator players are never chosen as lob targets.
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        // Both ends must have open sky, and the target must still pass the shooter's own
        // isValidTarget check.
        return ProjectileVisibilityUtils.isEntitySkyExposedForLob(entity)
                && this.entity.isValidTarget(entity);
    }
}
