/*
 * Keeps a point inside an axis-aligned cube centred on a player, with the cube's half-size and a
 * warning distance held in static fields shared by every caller. applyServerSettings overwrites
 * both values and resetToDefaults restores 128 and 16. The limit applies only to a non-null,
 * non-creative player with a range above zero. clampToAllowedRange pulls a requested position back
 * inside the cube, and distanceToNearestBoundary measures how far a point is from the nearest
 * face.
 */
package minelio.hundred_years_war.client.freecam.util;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class FreecamRangeLimiter {
    private static double syncedSurvivalRange = 128.0D;
    private static double syncedBoundaryWarningDistance = 16.0D;

    private FreecamRangeLimiter() {
    }

    /**
     * A negative range becomes 0, which turns the limit off; the warning distance never drops
     * below 0.5.
     */
    public static void applyServerSettings(double survivalRange, double boundaryWarningDistance) {
        syncedSurvivalRange = Math.max(0.0D, survivalRange);
        syncedBoundaryWarningDistance = Math.max(0.5D, boundaryWarningDistance);
    }

    public static void resetToDefaults() {
        syncedSurvivalRange = 128.0D;
        syncedBoundaryWarningDistance = 16.0D;
    }

    public static boolean hasSurvivalRangeLimit(@Nullable Player player) {
        return player != null && !player.isCreative() && syncedSurvivalRange > 0.0D;
    }

    public static double getSurvivalRange() {
        return syncedSurvivalRange;
    }

    public static double getBoundaryWarningDistance() {
        return syncedBoundaryWarningDistance;
    }

    /**
     * The centre sits at half the player's bounding-box height above its feet.
     */
    public static Vec3 getAnchor(Player player) {
        return player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
    }

    public static Vec3 clampToAllowedRange(Player player, Vec3 requestedPosition) {
        return clampToAllowedRange(player, requestedPosition, 0.0D);
    }

    public static Vec3 clampToAllowedRange(Player player, Vec3 requestedPosition, double inwardPadding) {
        if (!hasSurvivalRangeLimit(player)) {
            return requestedPosition;
        }

        Vec3 anchor = getAnchor(player);
        double range = getSurvivalRange();
        // Padding is capped at the range, so a padding of 200 with range 128 shrinks every axis to
        // the anchor itself.
        double padding = Mth.clamp(inwardPadding, 0.0D, range);
        double minX = anchor.x - range + padding;
        double maxX = anchor.x + range - padding;
        double minY = anchor.y - range + padding;
        double maxY = anchor.y + range - padding;
        double minZ = anchor.z - range + padding;
        double maxZ = anchor.z + range - padding;

        // Each axis is clamped on its own, so the allowed region is a cube, not a sphere: anchor x
        // 0, range 128, requested x 150 gives 128.
        return new Vec3(
                Mth.clamp(requestedPosition.x, Math.min(minX, maxX), Math.max(minX, maxX)),
                Mth.clamp(requestedPosition.y, Math.min(minY, maxY), Math.max(minY, maxY)),
                Mth.clamp(requestedPosition.z, Math.min(minZ, maxZ), Math.max(minZ, maxZ))
        );
    }

    public static double distanceToNearestBoundary(Player player, Vec3 position) {
        return distanceToNearestBoundary(player, position, 0.0D);
    }

    public static double distanceToNearestBoundary(Player player, Vec3 position, double rangeExpansion) {
        if (!hasSurvivalRangeLimit(player)) {
            return Double.POSITIVE_INFINITY;
        }

        Vec3 anchor = getAnchor(player);
        double range = getSurvivalRange() + Math.max(0.0D, rangeExpansion);
        // This is the gap to the nearer face on this axis, negative once outside: anchor x 0,
        // range 128, x 120 gives min(248, 8) = 8.
        double dx = Math.min(position.x - (anchor.x - range), anchor.x + range - position.x);
        double dy = Math.min(position.y - (anchor.y - range), anchor.y + range - position.y);
        double dz = Math.min(position.z - (anchor.z - range), anchor.z + range - position.z);
        return Math.min(dx, Math.min(dy, dz));
    }
}
