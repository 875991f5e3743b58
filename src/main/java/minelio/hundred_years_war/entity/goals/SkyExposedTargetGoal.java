/*
 * Extends the inherited target search for ranged BaseCombatEntity mobs with a fallback. After
 * super.method_18415, if field_6644 is still null and the mob's own block position passes
 * method_8311, it looks for a sky-exposed target. The target must be the nearest class_1309 within
 * getAttackReach whose 3x3 ring of block positions all pass method_8311 and which the mob's
 * isValidTarget accepts. The constructor rejects mobs that do not implement class_1603.
 */
package minelio.hundred_years_war.entity.goals;

import java.util.Comparator;
import java.util.function.Predicate;

import net.minecraft.class_1309;
import net.minecraft.class_1400;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_238;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

public class SkyExposedTargetGoal extends class_1400<class_1309> {
    private final BaseCombatEntity entity;

    public SkyExposedTargetGoal(BaseCombatEntity entity, Class<class_1309> targetClass,
                                int randomInterval, boolean mustSee,
                                boolean mustReach, @Nullable Predicate<class_1309> targetPredicate) {
        super(entity, targetClass, randomInterval, mustSee, mustReach, targetPredicate);
        this.entity = entity;

        // The check runs after super, so construction of the parent happens before an
        // IllegalArgumentException is thrown for a mob lacking class_1603.
        if (!(entity instanceof class_1603)) {
            throw new IllegalArgumentException("RangedAttackerTargetGoal 必须用于实现 RangedAttackMob 接口的实体");
        }
    }

    @Override
    protected void method_18415() {
        super.method_18415();
        if (field_6644 == null) {
            // 没有有效目标时，在露天处寻找暴露于天空下的目标
            if (entity.method_37908().method_8311(entity.method_24515())) {
                class_1309 skyExposedTarget = findNearestTarget(this::isValidSkyExposedTarget);
                if (skyExposedTarget != null) {
                    field_6644 = skyExposedTarget;
                }
            }
        }
    }

    private class_1309 findNearestTarget(Predicate<class_1309> predicate) {
        double attackReach = entity.getAttackReach();
        double attackReachSq = attackReach * attackReach;

        // The box is a cube, so the squared-distance filter below trims it to a sphere: with reach
        // 16, an entity offset (10,10,10) lies inside the box but has squared distance 300 > 256
        // and is dropped.
        class_238 searchArea = field_6660.method_5829().method_1014(attackReach);

        // An empty result yields null, which leaves field_6644 unchanged.
        return field_6660.method_37908()
                .method_8390(class_1309.class, searchArea, predicate)
                .stream()
                .filter(e -> field_6660.method_5858(e) <= attackReachSq)
                .min(Comparator.comparingDouble(field_6660::method_5858))
                .orElse(null);
    }

    /**
     * The parameter shadows the field, so this.entity is the attacker; players for which
     * method_7337 or method_7325 is true are rejected first.
     */
    private boolean isValidSkyExposedTarget(class_1309 entity) {
        if (entity instanceof class_1657 player) {
            if (player.method_7337() || player.method_7325()) return false;
        }
        return isEntitySkyExposed(entity) && this.entity.isValidTarget(entity);
    }

    /**
     * All nine positions at the entity's level, x and z offsets from -1 to 1, must pass; the first
     * failure returns false.
     */
    private boolean isEntitySkyExposed(class_1309 entity) {
        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                if (!entity.method_37908().method_8311(entity.method_24515().method_10069(xOffset, 0, zOffset))) {
                    return false;
                }
            }
        }
        return true;
    }
}
