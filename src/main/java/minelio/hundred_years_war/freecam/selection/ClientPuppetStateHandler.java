/*
 * Keeps, per player UUID and in two static HashMaps, whether that player's puppet was in
 * SelectionHandler's selection, plus a copy of its combined targets, patrol points and bombard
 * target. savePuppetSelectionState takes this snapshot from SelectionHandler.
 * restorePuppetSelectionState, called directly or through checkAndRestorePuppetSelection when
 * Freecam is enabled, writes the snapshot back only where SelectionHandler holds nothing for the
 * puppet. Both find the puppet through findPlayerPuppet, which scans the entities of field_1687
 * for an IPuppet whose method_6139 equals the player's UUID. A record is dropped once restoring
 * changes something, or by clearPlayerState and clearAllStates.
 */
package minelio.hundred_years_war.freecam.selection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_310;

import minelio.hundred_years_war.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.freecam.Freecam;

/**
 * 客户端傀儡选择状态处理器
 * 负责保存和恢复玩家傀儡的选择状态和目标信息
 */
@Environment(EnvType.CLIENT)
public class ClientPuppetStateHandler {
    
    // 存储玩家的傀儡选择状态 (playerUUID -> 是否选中)
    private static final Map<UUID, Boolean> playerPuppetSelectionStates = new HashMap<>();
    
    // 存储玩家傀儡的目标信息 (playerUUID -> 目标信息)
    private static final Map<UUID, PuppetTargetState> playerPuppetTargetStates = new HashMap<>();
    
    /**
     * 傀儡目标状态数据类
     */
    @Environment(EnvType.CLIENT)
    private static class PuppetTargetState {
        /**
         * The two collections are copies made in the constructor, so later changes to
         * SelectionHandler's maps do not alter the snapshot. The TargetInfo and class_2338
         * elements inside them are the same objects.
         */
        public final CopyOnWriteArraySet<TargetInfo> targetInfos;
        public final CopyOnWriteArrayList<class_2338> patrolPoints;
        public final class_2338 bombardTarget;
        
        /**
         * Null inputs become empty collections, so the restore code can test isEmpty without null
         * checks; only bombardTarget may stay null.
         */
        public PuppetTargetState(CopyOnWriteArraySet<TargetInfo> targetInfos, 
                               CopyOnWriteArrayList<class_2338> patrolPoints, 
                               class_2338 bombardTarget) {
            // 复制集合
            this.targetInfos = targetInfos != null ? new CopyOnWriteArraySet<>(targetInfos) : new CopyOnWriteArraySet<>();
            this.patrolPoints = patrolPoints != null ? new CopyOnWriteArrayList<>(patrolPoints) : new CopyOnWriteArrayList<>();
            this.bombardTarget = bombardTarget; // BlockPos 是不可变的
        }
    }
    
    /**
     * 保存当前玩家傀儡的选择状态和目标信息
     */
    public static void savePuppetSelectionState() {
        class_310 mc = class_310.method_1551();
        class_1657 player = mc.field_1724;
        if (player == null) return;
        
        UUID playerUUID = player.method_5667();
        IPuppet playerPuppet = findPlayerPuppet(playerUUID);
        // Without a player or a puppet nothing is written, so an earlier snapshot for this player
        // survives.
        if (playerPuppet == null) return;
        
        class_1297 puppetEntity = (class_1297) playerPuppet;
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        
        // 检查傀儡是否被选中
        boolean puppetSelected = false;
        // Matches by reference identity, not by equals.
        for (class_1297 selectedEntity : selectionHandler.getSelectedEntities()) {
            if (selectedEntity == puppetEntity) {
                puppetSelected = true;
                break;
            }
        }
        
        // 保存选择状态
        if (puppetSelected) {
            // Only true is ever stored, and an unselected puppet removes the entry, so a present
            // entry means the puppet was selected.
            playerPuppetSelectionStates.put(playerUUID, true);
        } else {
            // 如果傀儡没有被选中，移除状态记录
            playerPuppetSelectionStates.remove(playerUUID);
        }
        
        // 保存目标信息
        savePuppetTargetState(playerUUID, puppetEntity, selectionHandler);
    }
    
    /**
     * 保存傀儡的目标信息状态
     */
    private static void savePuppetTargetState(UUID playerUUID, class_1297 puppetEntity, SelectionHandler selectionHandler) {
        // 获取傀儡的目标信息
        CopyOnWriteArraySet<TargetInfo> targetInfos = selectionHandler.getCombinedTargetMap().get(puppetEntity);
        CopyOnWriteArrayList<class_2338> patrolPoints = selectionHandler.getPatrolPointsMap().get(puppetEntity);
        class_2338 bombardTarget = selectionHandler.getBombardTargetMap().get(puppetEntity);
        
        // 检查是否有任何目标信息需要保存
        if ((targetInfos != null && !targetInfos.isEmpty()) || 
            (patrolPoints != null && !patrolPoints.isEmpty()) || 
            bombardTarget != null) {
            
            // A snapshot is kept when any one part has content, and it overwrites the player's
            // previous one. With no targets, no patrol points and no bombard target, the old
            // record is removed instead.
            PuppetTargetState targetState = new PuppetTargetState(targetInfos, patrolPoints, bombardTarget);
            playerPuppetTargetStates.put(playerUUID, targetState);
        } else {
            // 如果没有目标信息，移除记录
            playerPuppetTargetStates.remove(playerUUID);
        }
    }
    
    /**
     * 恢复傀儡选择状态和目标信息
     */
    public static void restorePuppetSelectionState() {
        class_310 mc = class_310.method_1551();
        class_1657 player = mc.field_1724;
        if (player == null) return;
        
        UUID playerUUID = player.method_5667();
        IPuppet playerPuppet = findPlayerPuppet(playerUUID);
        // Returning here leaves both records in place for a later attempt.
        if (playerPuppet == null) return;
        
        class_1297 puppetEntity = (class_1297) playerPuppet;
        SelectionHandler selectionHandler = SelectionHandler.getInstance();
        
        boolean restoredAny = false;
        
        // 恢复选择状态
        Boolean wasSelected = playerPuppetSelectionStates.get(playerUUID);
        if (wasSelected != null && wasSelected) {
            // 确保傀儡被添加到选择列表
            if (!selectionHandler.getSelectedEntities().contains(puppetEntity)) {
                // Writes straight into the list returned by getSelectedEntities.
                selectionHandler.getSelectedEntities().add(puppetEntity);
                restoredAny = true;
            }
        }
        
        // 恢复目标信息
        restoredAny |= restorePuppetTargetState(playerUUID, puppetEntity, selectionHandler);
        
        // 清理已恢复的状态记录
        if (restoredAny && wasSelected != null && wasSelected) {
            // The selection record is cleared when anything was restored, even if only targets
            // were. If the puppet was already selected and no target part was restored, the record
            // stays.
            playerPuppetSelectionStates.remove(playerUUID);
        }
    }
    
    /**
     * 恢复傀儡的目标信息状态
     */
    private static boolean restorePuppetTargetState(UUID playerUUID, class_1297 puppetEntity, SelectionHandler selectionHandler) {
        PuppetTargetState targetState = playerPuppetTargetStates.get(playerUUID);
        if (targetState == null) {
            return false;
        }
        
        boolean restoredAny = false;
        
        // 恢复目标信息（如果当前没有记录或记录为空）
        if (!targetState.targetInfos.isEmpty()) {
            CopyOnWriteArraySet<TargetInfo> existingTargets = selectionHandler.getCombinedTargetMap().get(puppetEntity);
            // Saved targets are filled in only when SelectionHandler has none, or an empty set,
            // for the puppet; existing targets win.
            if (existingTargets == null || existingTargets.isEmpty()) {
                selectionHandler.getCombinedTargetMap().put(puppetEntity, new CopyOnWriteArraySet<>(targetState.targetInfos));
                restoredAny = true;
            }
        }
        
        // 恢复巡逻点信息
        if (!targetState.patrolPoints.isEmpty()) {
            CopyOnWriteArrayList<class_2338> existingPatrolPoints = selectionHandler.getPatrolPointsMap().get(puppetEntity);
            if (existingPatrolPoints == null || existingPatrolPoints.isEmpty()) {
                selectionHandler.getPatrolPointsMap().put(puppetEntity, new CopyOnWriteArrayList<>(targetState.patrolPoints));
                restoredAny = true;
            }
        }
        
        // 恢复轰炸目标信息
        if (targetState.bombardTarget != null) {
            class_2338 existingBombardTarget = selectionHandler.getBombardTargetMap().get(puppetEntity);
            // The same rule applies to the bombard target: an existing one is kept.
            if (existingBombardTarget == null) {
                selectionHandler.getBombardTargetMap().put(puppetEntity, targetState.bombardTarget);
                restoredAny = true;
            }
        }
        
        // 清理已恢复的目标状态记录
        if (restoredAny) {
            // The whole record is removed once any part is restored, so parts blocked by existing
            // data are lost. For example, with saved targets and patrol points and patrol points
            // already present, the targets are restored and the saved patrol points are discarded.
            playerPuppetTargetStates.remove(playerUUID);
        }
        
        return restoredAny;
    }
    
    /**
     * 检查并恢复傀儡选择状态（仅在 Freecam 开启时）
     */
    public static void checkAndRestorePuppetSelection() {
        class_310 mc = class_310.method_1551();
        class_1657 player = mc.field_1724;
        if (player == null || !Freecam.isEnabled()) return;
        
        UUID playerUUID = player.method_5667();
        
        // 检查是否有保存的选择状态或目标状态
        if (playerPuppetSelectionStates.containsKey(playerUUID) || 
            playerPuppetTargetStates.containsKey(playerUUID)) {
            
            // restorePuppetSelectionState fetches the player again and scans the world for the
            // puppet. The map checks above skip that scan when nothing is saved for this player.
            restorePuppetSelectionState();
        }
    }
    
    /**
     * 查找玩家的傀儡（在客户端世界中）
     */
    private static IPuppet findPlayerPuppet(UUID playerUUID) {
        class_310 mc = class_310.method_1551();
        // A null field_1687 yields null, which makes save and restore return early.
        if (mc.field_1687 == null) return null;
        
        for (class_1297 entity : mc.field_1687.method_18112()) {
            if (entity instanceof IPuppet puppet) {
                // equals is called on playerUUID, so a puppet whose method_6139 returns null never
                // matches. The first matching entity wins.
                if (playerUUID.equals(puppet.method_6139())) {
                    return puppet;
                }
            }
        }
        return null;
    }
    
    /**
     * 清理指定玩家的傀儡状态记录
     */
    public static void clearPlayerState(UUID playerUUID) {
        // Forgets both the selection record and the target snapshot, for this player only.
        playerPuppetSelectionStates.remove(playerUUID);
        playerPuppetTargetStates.remove(playerUUID);
    }
    
    /**
     * 清理所有状态记录
     */
    public static void clearAllStates() {
        playerPuppetSelectionStates.clear();
        playerPuppetTargetStates.clear();
    }
    
    /**
     * 检查是否有保存的选择状态
     */
    public static boolean hasSavedSelectionState(UUID playerUUID) {
        return playerPuppetSelectionStates.containsKey(playerUUID);
    }
    
    /**
     * 检查是否有保存的目标状态
     */
    public static boolean hasSavedTargetState(UUID playerUUID) {
        return playerPuppetTargetStates.containsKey(playerUUID);
    }
    
    /**
     * 检查是否有任何保存的状态
     */
    public static boolean hasSavedState(UUID playerUUID) {
        // Returns true if either record exists for the player.
        return hasSavedSelectionState(playerUUID) || hasSavedTargetState(playerUUID);
    }
}
