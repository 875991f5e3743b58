/*
 * Filters command picks on the client by rejecting block hits and positions too far from the
 * camera to be believable. Distances are measured from the main camera with DISTANCE_TOLERANCE of
 * slack. A far point gets a second chance after SableEntityRotationCompat.projectToWorld maps it;
 * when that call returns the very same object, the point counts as not projected and is rejected.
 * Non-block hits pass through unchanged, and an implausible block hit is replaced by null.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class CommandPickSanitizer {

    /**
     * Extra blocks allowed beyond the pick range: with a range of 64, a point may be up to 68
     * blocks away, compared as squares (4624).
     */
    private static final double DISTANCE_TOLERANCE = 4.0;

    private CommandPickSanitizer() {
    }

    public static HitResult sanitizeCommandHitResult(HitResult result, double maxDistance) {
        if (!(result instanceof BlockHitResult blockResult)) {
            return result;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return result;
        }

        // The ray end is built from the camera's own rotation. Because directionFromRotation gives
        // a unit vector, from.distanceTo(to) later equals maxDistance.
        Vec3 from = minecraft.gameRenderer.getMainCamera().getPosition();
        Vec3 look = Vec3.directionFromRotation(
                minecraft.gameRenderer.getMainCamera().getXRot(),
                minecraft.gameRenderer.getMainCamera().getYRot()
        );
        Vec3 to = from.add(look.scale(maxDistance));

        return sanitizeBlockHitResult(minecraft.level, minecraft.player, from, to, blockResult);
    }

    public static BlockHitResult sanitizeBlockHitResult(
            Level level,
            Entity source,
            Vec3 from,
            Vec3 to,
            BlockHitResult result
    ) {
        if (!isImplausibleHit(level, from, result, from.distanceTo(to))) {
            return result;
        }

        return null;
    }

    /**
     * A null position, or a missing level or player, counts as valid; only non-finite or too
     * distant positions fail.
     */
    public static boolean isCommandPositionValid(Vec3 position, double maxDistance) {
        if (position == null) {
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return true;
        }

        Vec3 from = minecraft.gameRenderer.getMainCamera().getPosition();
        if (!isFinite(position)) {
            return false;
        }

        double allowedDistance = maxDistance + DISTANCE_TOLERANCE;
        if (from.distanceToSqr(position) <= allowedDistance * allowedDistance) {
            return true;
        }

        Vec3 projectedPosition = SableEntityRotationCompat.projectToWorld(
                minecraft.level,
                position,
                SableEntityRotationCompat.getClientPartialTick()
        );
        // This is a reference comparison: an unchanged object means no projection happened, so the
        // far position fails.
        return projectedPosition != position
                && from.distanceToSqr(projectedPosition) <= allowedDistance * allowedDistance;
    }

    private static boolean isImplausibleHit(
            Level level,
            Vec3 from,
            BlockHitResult result,
            double maxDistance
    ) {
        // A miss carries no block to verify, so it is kept.
        if (result.getType() == HitResult.Type.MISS) {
            return false;
        }

        Vec3 location = result.getLocation();
        if (!isFinite(location)) {
            return true;
        }

        double allowedDistance = maxDistance + DISTANCE_TOLERANCE;
        if (from.distanceToSqr(location) > allowedDistance * allowedDistance) {
            Vec3 projectedLocation = SableEntityRotationCompat.projectToWorld(
                    level,
                    location,
                    SableEntityRotationCompat.getClientPartialTick()
            );
            if (projectedLocation == location
                    || from.distanceToSqr(projectedLocation) > allowedDistance * allowedDistance) {
                return true;
            }
        }

        // The block centre gets 2 more blocks of slack: with range 64 the limit is 70 blocks, or
        // 4900 squared. Beyond that, the centre too must project back into range.
        Vec3 blockCenter = Vec3.atCenterOf(result.getBlockPos());
        if (from.distanceToSqr(blockCenter) <= (allowedDistance + 2.0) * (allowedDistance + 2.0)) {
            return false;
        }

        Vec3 projectedBlockCenter = SableEntityRotationCompat.projectToWorld(
                level,
                blockCenter,
                SableEntityRotationCompat.getClientPartialTick()
        );
        return projectedBlockCenter == blockCenter
                || from.distanceToSqr(projectedBlockCenter) > (allowedDistance + 2.0) * (allowedDistance + 2.0);
    }

    private static boolean isFinite(Vec3 value) {
        return Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }
}
