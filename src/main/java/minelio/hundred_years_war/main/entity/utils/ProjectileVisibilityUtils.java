/*
 * Allows a lobbed shot only when both shooter and target have open sky over a 3x3 block area at
 * the top of their bounding boxes, mapping that point into a Sable sub-level's coordinates when
 * the entity is in one.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class ProjectileVisibilityUtils {
    private ProjectileVisibilityUtils() {}

    /**
     * Returns false if either entity is null, because the sky check rejects null.
     */
    public static boolean canUseLobTrajectory(LivingEntity shooter, LivingEntity target) {
        return isEntitySkyExposedForLob(shooter) && isEntitySkyExposedForLob(target);
    }

    public static boolean isEntitySkyExposedForLob(LivingEntity entity) {
        if (entity == null) {
            return false;
        }

        BlockPos checkBase = getEntityTopSkyCheckPos(entity);
        for (int xOffset = -1; xOffset <= 1; xOffset++) {
            for (int zOffset = -1; zOffset <= 1; zOffset++) {
                // One covered column among the nine rejects the lob.
                if (!entity.level().canSeeSky(checkBase.offset(xOffset, 0, zOffset))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static BlockPos getEntityTopSkyCheckPos(LivingEntity entity) {
        Vec3 topCenter = new Vec3(entity.getX(), entity.getBoundingBox().maxY, entity.getZ());
        Vec3 checkPos = SableEntityRotationCompat.isInSableSubLevel(entity)
                ? SableEntityRotationCompat.getPositionInEntitySubLevel(entity, topCenter)
                : topCenter;
        // Rounding the height up means a top of 65.2 is checked at y 66, while 65.0 stays at 65.
        return BlockPos.containing(checkPos.x, Math.ceil(checkPos.y), checkPos.z);
    }
}
