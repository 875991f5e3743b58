/*
 * Refines where a projectile struck an entity by intersecting the projectile's line of motion with
 * the entity's bounding box. Hits on anything other than an entity keep the hit result's own
 * location. The entity path tries a forward ray, then a backward ray, then the nearest face point
 * if the projectile sits inside the box, and finally the projectile's own position.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 投射物命中工具类，提供精确的命中位置计算
 */
public class ProjectileHitUtils {

    /**
     * 获取投射物击中目标的精确位置
     * @param hitResult 击中结果
     * @param projectile 投射物实体
     * @return 精确的击中位置
     */
    public static Vec3 getPreciseHitLocation(HitResult hitResult, Projectile projectile) {
        if (hitResult instanceof EntityHitResult entityHitResult) {
            // 如果是实体命中，计算实体表面的精确命中点
            return calculatePreciseEntityHitLocation(entityHitResult, projectile);
        } else {
            // 其他命中结果，使用原始位置
            return hitResult.getLocation();
        }
    }

    /**
     * 计算实体表面的精确命中位置
     */
    private static Vec3 calculatePreciseEntityHitLocation(EntityHitResult entityHitResult, Projectile projectile) {
        Entity hitEntity = entityHitResult.getEntity();
        Vec3 projectilePos = projectile.position();
        Vec3 projectileMotion = projectile.getDeltaMovement();

        // 如果投射物几乎没有速度，直接返回投射物位置
        if (projectileMotion.lengthSqr() < 1.0E-7) {
            return projectilePos;
        }

        // 获取实体的边界框
        AABB entityBounds = hitEntity.getBoundingBox();

        // 计算投射物运动轨迹与实体边界框的交点
        // 扩展射线起点，确保能与实体边界框相交
        Vec3 rayStart = projectilePos.subtract(projectileMotion.normalize().scale(0.1));
        // Example: a motion length of 1.5 gives max(3.0, 5.0) = 5 blocks, and a length of 4 gives
        // 8.
        double rayLength = Math.max(projectileMotion.length() * 2.0, 5.0); // 确保射线足够长
        Vec3 rayEnd = projectilePos.add(projectileMotion.normalize().scale(rayLength));

        Optional<Vec3> intersection = entityBounds.clip(rayStart, rayEnd);

        if (intersection.isPresent()) {
            return intersection.get();
        }

        // 如果没有找到交点，沿运动方向的反方向再发射一条射线
        Vec3 reverseRayStart = projectilePos.add(projectileMotion.normalize().scale(0.5));
        Vec3 reverseRayEnd = projectilePos.subtract(projectileMotion.normalize().scale(rayLength));
        Optional<Vec3> reverseIntersection = entityBounds.clip(reverseRayStart, reverseRayEnd);

        if (reverseIntersection.isPresent()) {
            return reverseIntersection.get();
        }

        // 如果仍然没有找到交点，检查投射物是否在实体边界框内
        if (entityBounds.contains(projectilePos)) {
            // 投射物在实体内部，返回边界框表面上最近的点
            return getClosestPointOnAABB(entityBounds, projectilePos);
        }

        // 最后的后备方案：直接返回投射物位置
        return projectilePos;
    }

    /**
     * 获取点到AABB最近的表面点
     */
    private static Vec3 getClosestPointOnAABB(AABB aabb, Vec3 point) {
        // Clamping returns the point itself when it is inside the box, which the check below
        // detects. From the inside-box caller this is always the case.
        double clampedX = Math.max(aabb.minX, Math.min(point.x, aabb.maxX));
        double clampedY = Math.max(aabb.minY, Math.min(point.y, aabb.maxY));
        double clampedZ = Math.max(aabb.minZ, Math.min(point.z, aabb.maxZ));

        // 如果点在边界框内，选择最近的表面
        if (clampedX == point.x && clampedY == point.y && clampedZ == point.z) {
            double distToMinX = point.x - aabb.minX;
            double distToMaxX = aabb.maxX - point.x;
            double distToMinY = point.y - aabb.minY;
            double distToMaxY = aabb.maxY - point.y;
            double distToMinZ = point.z - aabb.minZ;
            double distToMaxZ = aabb.maxZ - point.z;

            // Ties go to the first matching face in the order minX, maxX, minY, maxY, minZ, maxZ.
            // For example, a point 0.2 from minX and at least 0.6 from every other face moves to x
            // = minX, with y and z unchanged.
            double minDist = Math.min(Math.min(Math.min(distToMinX, distToMaxX),
                                              Math.min(distToMinY, distToMaxY)),
                                     Math.min(distToMinZ, distToMaxZ));

            if (minDist == distToMinX) clampedX = aabb.minX;
            else if (minDist == distToMaxX) clampedX = aabb.maxX;
            else if (minDist == distToMinY) clampedY = aabb.minY;
            else if (minDist == distToMaxY) clampedY = aabb.maxY;
            else if (minDist == distToMinZ) clampedZ = aabb.minZ;
            else if (minDist == distToMaxZ) clampedZ = aabb.maxZ;
        }

        return new Vec3(clampedX, clampedY, clampedZ);
    }

}
