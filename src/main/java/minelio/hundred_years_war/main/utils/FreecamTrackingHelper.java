/*
 * Chooses the point a player's tracking is based on: the freecam position stored in
 * FreecamStateManager while the player is in freecam, otherwise the player's own position. Outside
 * creative mode, and when the configured range is positive, the freecam point is first clamped to
 * a cube around the player's mid-body anchor. The chosen point is then turned into section or
 * chunk coordinates.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.config.ServerModConfig;

public final class FreecamTrackingHelper {

    public static final double DEFAULT_SURVIVAL_RANGE = 128.0D;
    public static final double DEFAULT_BOUNDARY_WARNING_DISTANCE = 16.0D;

    private FreecamTrackingHelper() {
    }

    public static Vec3 getPlayerAnchor(Player player) {
        // Raises the feet position by half the hitbox height; a player at y 64 with height 1.8
        // gives 64.9.
        return player.position().add(0.0D, player.getBbHeight() * 0.5D, 0.0D);
    }

    public static boolean hasSurvivalRangeLimit(Player player) {
        return player != null
            && !player.isCreative()
            && getSurvivalRangeLimit() > 0.0D;
    }

    public static double getSurvivalRangeLimit() {
        // Negative config values become 0, which turns the limit off in hasSurvivalRangeLimit.
        return Math.max(0.0D, ServerModConfig.INSTANCE.freecamSurvivalRange);
    }

    public static double getBoundaryWarningDistance() {
        // Never below 0.5 blocks.
        return Math.max(0.5D, ServerModConfig.INSTANCE.freecamBoundaryWarningDistance);
    }

    public static Vec3 clampToAllowedRange(Player player, Vec3 requestedPosition) {
        if (player == null || requestedPosition == null || !hasSurvivalRangeLimit(player)) {
            return requestedPosition;
        }
        Vec3 anchor = getPlayerAnchor(player);
        double range = getSurvivalRangeLimit();
        // Clamping each axis on its own bounds a cube, not a sphere: anchor x 100 and range 128
        // turn a requested x of 300 into 228.
        return new Vec3(
            Mth.clamp(requestedPosition.x, anchor.x - range, anchor.x + range),
            Mth.clamp(requestedPosition.y, anchor.y - range, anchor.y + range),
            Mth.clamp(requestedPosition.z, anchor.z - range, anchor.z + range)
        );
    }

    /**
     * 返回当前应参与区块追踪的参考点：
     * freecam 中优先使用自由视角位置，否则回退到玩家本体位置。
     */
    public static Vec3 getTrackingPosition(ServerPlayer player) {
        return getTrackingPosition(player, FreecamStateManager.getPlayerFreecamPosition(player));
    }

    public static Vec3 getTrackingPosition(ServerPlayer player, Vec3 freecamPosition) {
        if (player == null) {
            return Vec3.ZERO;
        }
        // Without a stored position, or when not in freecam, the feet position is returned with no
        // clamping.
        if (FreecamStateManager.isPlayerInFreecam(player) && freecamPosition != null) {
            return clampToAllowedRange(player, freecamPosition);
        }
        return player.position();
    }

    public static SectionPos getTrackingSectionPos(ServerPlayer player) {
        return toSectionPos(getTrackingPosition(player));
    }

    public static SectionPos getTrackingSectionPos(ServerPlayer player, Vec3 freecamPosition) {
        return toSectionPos(getTrackingPosition(player, freecamPosition));
    }

    public static int getTrackingChunkX(ServerPlayer player) {
        // blockToSectionCoord floors and shifts right by 4, so x -0.5 gives chunk -1 and x 31.9
        // gives chunk 1.
        return SectionPos.blockToSectionCoord(getTrackingPosition(player).x);
    }

    public static int getTrackingChunkZ(ServerPlayer player) {
        return SectionPos.blockToSectionCoord(getTrackingPosition(player).z);
    }

    private static SectionPos toSectionPos(Vec3 position) {
        return SectionPos.of(
            SectionPos.blockToSectionCoord(position.x),
            SectionPos.blockToSectionCoord(position.y),
            SectionPos.blockToSectionCoord(position.z)
        );
    }
}
