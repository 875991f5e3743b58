/*
 * Decides whether a melee attacker can see any part of its target by casting straight segments
 * from the attacker's eyes to up to four points inside the target's pick box. isMeleeAttackBlocked
 * counts the attack as blocked unless at least one segment is clear. isRayClear rejects a segment
 * if a collider block, or another pickable non-spectator entity, is hit before the segment's end.
 * Sample points are deduplicated so that short or thin targets are not tested twice at the same
 * spot.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MeleeAttackVisibilityUtils {
    private MeleeAttackVisibilityUtils() {
    }

    /**
     * Null entities, or entities in different levels, count as blocked. The loop returns false as
     * soon as any sample point is reachable.
     */
    public static boolean isMeleeAttackBlocked(LivingEntity attacker, LivingEntity target) {
        if (attacker == null || target == null || attacker.level() != target.level()) {
            return true;
        }

        Vec3 origin = attacker.getEyePosition();
        for (Vec3 samplePoint : getTargetSamplePoints(target)) {
            if (isRayClear(attacker, target, origin, samplePoint)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRayClear(LivingEntity attacker, LivingEntity target, Vec3 start, Vec3 end) {
        BlockHitResult blockHitResult = attacker.level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                attacker
        ));
        double maxDistanceSqr = start.distanceToSqr(end);
        // The 1.0E-4 slack on squared distance ignores hits at the endpoint itself, so a block
        // touching the sample point does not block the ray.
        if (blockHitResult.getType() == HitResult.Type.BLOCK
                && start.distanceToSqr(blockHitResult.getLocation()) < maxDistanceSqr - 1.0E-4) {
            return false;
        }

        // The segment's box, widened by 0.25, limits the entity scan to candidates near the ray.
        // Each candidate's own pick box is then clipped against the exact segment.
        AABB searchBox = new AABB(start, end).inflate(0.25);
        for (var entity : attacker.level().getEntities(attacker, searchBox, candidate ->
                candidate != attacker
                        && candidate != target
                        && !candidate.isSpectator()
                        && candidate.isPickable())) {
            Optional<Vec3> hit = entity.getBoundingBox().inflate(entity.getPickRadius()).clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) < maxDistanceSqr - 1.0E-4) {
                return false;
            }
        }
        return true;
    }

    private static List<Vec3> getTargetSamplePoints(LivingEntity target) {
        AABB bounds = target.getBoundingBox().inflate(target.getPickRadius());
        List<Vec3> samplePoints = new ArrayList<>(5);
        // X and Z come from the target's position clamped into the box, so the points stay inside
        // it.
        double sampleX = Mth.clamp(target.getX(), bounds.minX, bounds.maxX);
        double sampleZ = Mth.clamp(target.getZ(), bounds.minZ, bounds.maxZ);
        double height = Math.max(bounds.getYsize(), 0.25);
        // The lower and upper points sit a quarter of the height (at least 0.125) in from the
        // bottom and top, capped by the box. For example, height 1.8 and minY 64 give lowerY 64.45
        // and upperY 65.35.
        double lowerY = Math.min(bounds.maxY, bounds.minY + Math.max(0.125, height * 0.25));
        double upperY = Math.max(bounds.minY, bounds.maxY - Math.max(0.125, height * 0.25));
        double eyeY = Mth.clamp(target.getEyeY(), bounds.minY, bounds.maxY);

        addDistinctSamplePoint(samplePoints, bounds.getCenter());
        addDistinctSamplePoint(samplePoints, new Vec3(sampleX, eyeY, sampleZ));
        addDistinctSamplePoint(samplePoints, new Vec3(sampleX, lowerY, sampleZ));
        addDistinctSamplePoint(samplePoints, new Vec3(sampleX, upperY, sampleZ));
        return samplePoints;
    }

    private static void addDistinctSamplePoint(List<Vec3> samplePoints, Vec3 point) {
        for (Vec3 existing : samplePoints) {
            // Points closer than 0.001 (squared 1.0E-6) count as duplicates, for example when the
            // eye height equals the box centre.
            if (existing.distanceToSqr(point) <= 1.0E-6) {
                return;
            }
        }
        samplePoints.add(point);
    }
}
