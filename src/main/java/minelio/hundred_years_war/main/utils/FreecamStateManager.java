package minelio.hundred_years_war.main.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 管理玩家的自由视角(freecam)状态和位置
 * 服务端统一管理所有玩家的freecam状态
 */
public class FreecamStateManager {
    // 存储每个玩家的freecam状态
    private static final Map<UUID, Boolean> playerFreecamStates = new HashMap<>();

    // 存储每个玩家当前的freecam位置
    private static final Map<UUID, Vec3> playerFreecamPositions = new HashMap<>();

    /**
     * 设置玩家的freecam状态
     * @param playerUUID 玩家UUID
     * @param isFreecam 是否处于freecam状态
     */
    public static void setPlayerFreecamState(UUID playerUUID, boolean isFreecam) {
        // Only true is stored, so the size of the map equals the number of players in freecam.
        if (isFreecam) {
            playerFreecamStates.put(playerUUID, true);
        } else {
            playerFreecamStates.remove(playerUUID);
            // 当退出freecam模式时，也清除位置数据
            playerFreecamPositions.remove(playerUUID);
        }
    }

    /**
     * 设置玩家的freecam状态（通过ServerPlayer对象）
     * @param player 服务端玩家对象
     * @param isFreecam 是否处于freecam状态
     */
    public static void setPlayerFreecamState(ServerPlayer player, boolean isFreecam) {
        setPlayerFreecamState(player.getUUID(), isFreecam);
    }

    /**
     * 获取玩家的freecam状态
     * @param playerUUID 玩家UUID
     * @return 是否处于freecam状态
     */
    public static boolean isPlayerInFreecam(UUID playerUUID) {
        // A UUID that was never set counts as not in freecam.
        return playerFreecamStates.getOrDefault(playerUUID, false);
    }

    /**
     * 获取玩家的freecam状态（通过ServerPlayer对象）
     * @param player 服务端玩家对象
     * @return 是否处于freecam状态
     */
    public static boolean isPlayerInFreecam(ServerPlayer player) {
        return isPlayerInFreecam(player.getUUID());
    }

    /**
     * 移除玩家的freecam状态
     * @param playerUUID 玩家UUID
     */
    public static void removePlayerState(UUID playerUUID) {
        playerFreecamStates.remove(playerUUID);
        playerFreecamPositions.remove(playerUUID);
    }

    /**
     * 移除玩家的freecam状态（通过ServerPlayer对象）
     * @param player 服务端玩家对象
     */
    public static void removePlayerState(ServerPlayer player) {
        removePlayerState(player.getUUID());
    }

    /**
     * 清除所有玩家的freecam状态
     */
    public static void clearAllStates() {
        playerFreecamStates.clear();
        playerFreecamPositions.clear();
    }

    /**
     * 获取处于freecam状态的玩家数量
     * @return 处于freecam状态的玩家数量
     */
    public static int getFreecamPlayerCount() {
        return playerFreecamStates.size();
    }

    /**
     * 设置玩家的freecam位置
     * @param playerUUID 玩家UUID
     * @param position freecam位置
     */
    public static void setPlayerFreecamPosition(UUID playerUUID, @Nullable Vec3 position) {
        // A null position removes the entry, so a null from getPlayerFreecamPosition always means
        // no stored position.
        if (position == null) {
            playerFreecamPositions.remove(playerUUID);
        } else {
            // The position can be stored even while the player is not in freecam; it is removed
            // again when freecam is turned off.
            playerFreecamPositions.put(playerUUID, position);
        }
    }

    /**
     * 设置玩家的freecam位置（通过ServerPlayer对象）
     * @param player 服务端玩家对象
     * @param position freecam位置
     */
    public static void setPlayerFreecamPosition(ServerPlayer player, @Nullable Vec3 position) {
        setPlayerFreecamPosition(player.getUUID(), position);
    }

    /**
     * 获取玩家的freecam位置
     * @param playerUUID 玩家UUID
     * @return freecam位置，如果不在freecam模式或未设置则返回null
     */
    @Nullable
    public static Vec3 getPlayerFreecamPosition(UUID playerUUID) {
        return playerFreecamPositions.get(playerUUID);
    }

    /**
     * 获取玩家的freecam位置（通过ServerPlayer对象）
     * @param player 服务端玩家对象
     * @return freecam位置，如果不在freecam模式或未设置则返回null
     */
    @Nullable
    public static Vec3 getPlayerFreecamPosition(ServerPlayer player) {
        return getPlayerFreecamPosition(player.getUUID());
    }
}
