package minelio.hundred_years_war.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;

/**
 * 玩家自由相机状态管理器
 * 管理所有玩家的自由相机状态
 */
public class FreecamStateManager {
    
    // 存储所有在自由相机模式的玩家UUID
    private static final Map<UUID, Boolean> playerFreecamStates = new HashMap<>();
    
    /**
     * 设置玩家自由相机状态
     * @param playerUUID 玩家UUID
     * @param isFreecam 是否进入自由相机
     */
    public static void setPlayerFreecamState(UUID playerUUID, boolean isFreecam) {
        // Only true is stored; false removes the entry. Absence therefore means not in freecam,
        // and the map size equals the freecam player count.
        if (isFreecam) {
            playerFreecamStates.put(playerUUID, true);
        } else {
            playerFreecamStates.remove(playerUUID);
        }
    }
    
    /**
     * 设置玩家自由相机状态
     * @param player 玩家实体
     * @param isFreecam 是否进入自由相机
     */
    public static void setPlayerFreecamState(class_3222 player, boolean isFreecam) {
        setPlayerFreecamState(player.method_5667(), isFreecam);
    }
    
    /**
     * 检查玩家是否在自由相机模式
     * @param playerUUID 玩家UUID
     * @return 是否在自由相机模式
     */
    public static boolean isPlayerInFreecam(UUID playerUUID) {
        // Unknown UUIDs report false.
        return playerFreecamStates.getOrDefault(playerUUID, false);
    }
    
    /**
     * 检查玩家是否在自由相机模式
     * @param player 玩家实体
     * @return 是否在自由相机模式
     */
    public static boolean isPlayerInFreecam(class_3222 player) {
        return isPlayerInFreecam(player.method_5667());
    }
    
    /**
     * 移除玩家状态
     * @param playerUUID 玩家UUID
     */
    public static void removePlayerState(UUID playerUUID) {
        // Same effect as setting the state to false.
        playerFreecamStates.remove(playerUUID);
    }
    
    /**
     * 移除玩家状态
     * @param player 玩家实体
     */
    public static void removePlayerState(class_3222 player) {
        removePlayerState(player.method_5667());
    }
    
    /**
     * 清除所有状态
     */
    public static void clearAllStates() {
        playerFreecamStates.clear();
    }
    
    /**
     * 获取当前在自由相机模式的玩家数量
     * @return 玩家数量
     */
    public static int getFreecamPlayerCount() {
        return playerFreecamStates.size();
    }
}
