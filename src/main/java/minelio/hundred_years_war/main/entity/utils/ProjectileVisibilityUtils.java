package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;

import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class ProjectileVisibilityUtils {
    private ProjectileVisibilityUtils() {}

    public static boolean canUseLobTrajectory(class_1309 shooter, class_1309 target) {
        return isEntitySkyExposedForLob(shooter) && isEntitySkyExposedForLob(target);
    }

    public static boolean isEntitySkyExposedForLob(class_1309 entity) {
        if (entity == null) {
            return false;
        }

        // All nine columns in the 3 by 3 square around the top-of-entity block must see the sky;
        // one covered column turns the lob off.
        class_2338 checkBase = getEntityTopSkyCheckPos(entity);
        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                if (!entity.method_37908().method_8311(checkBase.method_10069(xOffset, 0, zOffset))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static class_2338 getEntityTopSkyCheckPos(class_1309 entity) {
        class_243 topCenter = new class_243(entity.method_23317(), entity.method_5829().field_1325, entity.method_23321());
        class_243 checkPos = SableEntityRotationCompat.isInSableSubLevel(entity)
                ? SableEntityRotationCompat.getPositionInEntitySubLevel(entity, topCenter)
                : topCenter;
        // The bounding box top is rounded up, so a top at 64.2 checks from block Y 65, the first
        // block fully above the entity.
        return class_2338.method_49637(checkPos.field_1352, Math.ceil(checkPos.field_1351), checkPos.field_1350);
    }
}
