/*
 * Keeps, per local player UUID, a snapshot of whether that player's own puppet was selected and of
 * its attack/build targets, patrol points and bombard target in SelectionHandler, and writes it
 * back later. savePuppetSelectionState records the snapshot; restorePuppetSelectionState, or
 * checkAndRestorePuppetSelection while freecam is on, applies it, so a save must come first for
 * anything to return. Both paths find the puppet by scanning client-rendered entities for a
 * matching owner and do nothing if it isn't loaded. Target data is kept only while the server
 * config enables restoring the command queue; otherwise it is discarded.
 */
package minelio.hundred_years_war.client.freecam.selection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;

/**
 * 客户端傀儡状态处理器
 * 专门处理每个玩家独立的傀儡选择和目标状态的保存和恢复
 * 同时处理傀儡的攻击/建造目标、巡逻点和轰炸目标状态
 * 根据配置决定是否恢复傀儡指令队列
 */
public class ClientPuppetStateHandler {
    // 存储每个玩家的傀儡选择状态 - 使用每个玩家的UUID作为键
    private static final Map<UUID, Boolean> playerPuppetSelectionStates = new HashMap<>();

    // 存储每个玩家的傀儡目标/巡逻点状态
    private static final Map<UUID, PuppetTargetState> playerPuppetTargetStates = new HashMap<>();

    // 内部类：存储傀儡的目标和巡逻点状态
    private static class PuppetTargetState {
        /**
         * The constructor copies the collections, so later edits to SelectionHandler's sets and
         * lists leave the snapshot unchanged, though the TargetInfo and BlockPos elements are
         * shared.
         */
        public final CopyOnWriteArraySet<TargetInfo> targetInfos;
        public final CopyOnWriteArrayList<BlockPos> patrolPoints;
        /**
         * Null when no bombard target was saved.
         */
        public final BlockPos bombardTarget;

        /**
         * Null collections become empty ones, so restore code can call isEmpty on them without
         * null checks.
         */
        public PuppetTargetState(CopyOnWriteArraySet<TargetInfo> targetInfos,
                                 CopyOnWriteArrayList<BlockPos> patrolPoints,
                                 BlockPos bombardTarget) {
            // 创建副本以避免引用问题
            this.targetInfos = targetInfos != null ? new CopyOnWriteArraySet<>(targetInfos) : new CopyOnWriteArraySet<>();
            this.patrolPoints = patrolPoints != null ? new CopyOnWriteArrayList<>(patrolPoints) : new CopyOnWriteArrayList<>();
            this.bombardTarget = bombardTarget;
        }
    }

    /**
     * 保存当前傀儡的选择状态和目标状态
     */
    public static void savePuppetSelectionState() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) {
            return;
        }

        UUID playerUUID = player.getUUID();
        IPuppet playerPuppet = findPlayerPuppet(playerUUID);

        if (playerPuppet == null) {
            return;
        }

        // findPlayerPuppet only returns objects taken from the level's entity list, so this cast
        // holds.
        Entity puppetEntity = (Entity) playerPuppet;
        SelectionHandler selectionHandler = SelectionHandler.getInstance();

        // 检查傀儡是否被选中并保存状态
        boolean puppetSelected = false;
        // Identity comparison: the selection must hold this very entity instance.
        for (Entity selectedEntity : selectionHandler.getSelectedEntities()) {
            if (selectedEntity == puppetEntity) {
                puppetSelected = true;
                break;
            }
        }

        // Only true is ever stored; an unselected puppet removes the entry, so a later restore
        // will not select it.
        if (puppetSelected) {
            // 保存该玩家的傀儡选中状态
            playerPuppetSelectionStates.put(playerUUID, true);
        } else {
            // 如果当前没有选中，清除该玩家的保存状态
            playerPuppetSelectionStates.remove(playerUUID);
        }

        // 根据配置决定是否保存目标状态
        if (ServerModConfig.INSTANCE.isRestorePuppetCommandQueue()) {
            // Replaces or removes any older snapshot for this player.
            savePuppetTargetState(playerUUID, puppetEntity, selectionHandler);
        } else {
            // 如果不恢复指令队列，清除该玩家的目标状态
            playerPuppetTargetStates.remove(playerUUID);
        }
    }

    /**
     * 保存傀儡的目标和巡逻点状态
     */
    private static void savePuppetTargetState(UUID playerUUID, Entity puppetEntity, SelectionHandler selectionHandler) {
        // 获取傀儡的目标信息
        CopyOnWriteArraySet<TargetInfo> targetInfos = selectionHandler.getCombinedTargetMap().get(puppetEntity);
        // All three maps are keyed by the puppet entity; a missing key gives null, which the
        // checks below treat as empty.
        CopyOnWriteArrayList<BlockPos> patrolPoints = selectionHandler.getPatrolPointsMap().get(puppetEntity);
        BlockPos bombardTarget = selectionHandler.getBombardTargetMap().get(puppetEntity);

        // 检查是否有需要保存的状态
        boolean hasTargets = targetInfos != null && !targetInfos.isEmpty();
        boolean hasPatrolPoints = patrolPoints != null && !patrolPoints.isEmpty();
        boolean hasBombardTarget = bombardTarget != null;

        // When all three are empty the old snapshot is removed, so a stale one cannot come back
        // later.
        if (hasTargets || hasPatrolPoints || hasBombardTarget) {
            // 创建并保存状态
            PuppetTargetState targetState = new PuppetTargetState(targetInfos, patrolPoints, bombardTarget);
            playerPuppetTargetStates.put(playerUUID, targetState);
        } else {
            // 如果没有目标状态，清除该玩家之前保存的状态
            playerPuppetTargetStates.remove(playerUUID);
        }
    }

    /**
     * 恢复傀儡的选择状态和目标状态
     */
    public static void restorePuppetSelectionState() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) {
            return;
        }

        UUID playerUUID = player.getUUID();
        IPuppet playerPuppet = findPlayerPuppet(playerUUID);

        if (playerPuppet == null) {
            return;
        }

        Entity puppetEntity = (Entity) playerPuppet;
        SelectionHandler selectionHandler = SelectionHandler.getInstance();

        boolean restoredAny = false;

        // 恢复选择状态
        Boolean wasSelected = playerPuppetSelectionStates.get(playerUUID);
        // The null check guards the unboxing; no entry means there is nothing to reselect.
        if (wasSelected != null && wasSelected) {
            // 检查傀儡是否已经被选中，避免重复添加
            if (!selectionHandler.getSelectedEntities().contains(puppetEntity)) {
                // Adds straight into the handler's live selection collection.
                selectionHandler.getSelectedEntities().add(puppetEntity);
                restoredAny = true;
            }
        }

        // 根据配置决定是否恢复目标/巡逻点状态
        boolean restoredTargets = false;
        if (ServerModConfig.INSTANCE.isRestorePuppetCommandQueue()) {
            restoredTargets = restorePuppetTargetState(playerUUID, puppetEntity, selectionHandler);
        } else {
            // 如果不恢复指令队列，清除该玩家的目标状态
            playerPuppetTargetStates.remove(playerUUID);
        }

        restoredAny = restoredAny || restoredTargets;

        // 清除选择状态（目标状态由restorePuppetTargetState处理）
        if (restoredAny && wasSelected != null && wasSelected) {
            // The flag clears only if something was restored: if the puppet is already selected
            // and no target data is restored, restoredAny stays false, the flag remains, and the
            // next checkAndRestorePuppetSelection call retries.
            playerPuppetSelectionStates.remove(playerUUID);
        }
    }

    /**
     * 恢复傀儡的目标和巡逻点状态
     */
    private static boolean restorePuppetTargetState(UUID playerUUID, Entity puppetEntity, SelectionHandler selectionHandler) {
        PuppetTargetState targetState = playerPuppetTargetStates.get(playerUUID);
        if (targetState == null) {
            return false;
        }

        boolean restoredAny = false;

        // 恢复目标信息（攻击/建造目标）
        if (!targetState.targetInfos.isEmpty()) {
            // 只有当傀儡没有当前目标时才恢复
            CopyOnWriteArraySet<TargetInfo> existingTargets = selectionHandler.getCombinedTargetMap().get(puppetEntity);
            boolean hasExistingTargets = existingTargets != null && !existingTargets.isEmpty();

            // Each part only fills an empty slot, so commands given since the save are never
            // overwritten.
            if (!hasExistingTargets) {
                // 创建新的目标集合副本
                CopyOnWriteArraySet<TargetInfo> restoredTargets = new CopyOnWriteArraySet<>(targetState.targetInfos);
                // A fresh copy, so the handler and the snapshot never share a set.
                selectionHandler.getCombinedTargetMap().put(puppetEntity, restoredTargets);
                restoredAny = true;
            }
        }

        // 恢复巡逻点
        if (!targetState.patrolPoints.isEmpty()) {
            // 只有当傀儡没有巡逻点时才恢复
            CopyOnWriteArrayList<BlockPos> existingPatrolPoints = selectionHandler.getPatrolPointsMap().get(puppetEntity);
            boolean hasExistingPatrolPoints = existingPatrolPoints != null && !existingPatrolPoints.isEmpty();

            if (!hasExistingPatrolPoints) {
                // 创建新的巡逻点列表副本
                CopyOnWriteArrayList<BlockPos> restoredPatrolPoints = new CopyOnWriteArrayList<>(targetState.patrolPoints);
                selectionHandler.getPatrolPointsMap().put(puppetEntity, restoredPatrolPoints);
                restoredAny = true;
            }
        }

        // 恢复轰炸目标
        if (targetState.bombardTarget != null) {
            // 只有当傀儡没有轰炸目标时才恢复
            BlockPos existingBombardTarget = selectionHandler.getBombardTargetMap().get(puppetEntity);
            boolean hasExistingBombardTarget = existingBombardTarget != null;

            if (!hasExistingBombardTarget) {
                selectionHandler.getBombardTargetMap().put(puppetEntity, targetState.bombardTarget);
                restoredAny = true;
            }
        }

        // 如果成功恢复了任何状态，清除保存的状态
        if (restoredAny) {
            // The whole snapshot goes once any part is restored, so blocked parts are dropped:
            // with saved targets and patrol points but current targets present, only the patrol
            // points return and the saved targets are lost.
            playerPuppetTargetStates.remove(playerUUID);
        }

        return restoredAny;
    }

    /**
     * 在freecam启用时，检查是否需要恢复傀儡选择状态和目标状态
     */
    public static void checkAndRestorePuppetSelection() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // Nothing happens unless freecam is active.
        if (player == null || !Freecam.isEnabled()) {
            return;
        }

        UUID playerUUID = player.getUUID();

        // 检查是否需要恢复状态（选择状态或目标状态）
        boolean hasSelectionState = playerPuppetSelectionStates.containsKey(playerUUID);
        boolean hasTargetState = playerPuppetTargetStates.containsKey(playerUUID);

        // Cheap map lookups run first, so the entity scan in restore happens only when something
        // is saved.
        if (hasSelectionState || hasTargetState) {
            restorePuppetSelectionState();
        }
    }

    /**
     * 在世界渲染实体中查找指定玩家UUID的傀儡
     */
    private static IPuppet findPlayerPuppet(UUID playerUUID) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }

        // 遍历 entitiesForRendering() 返回的可渲染实体
        for (Entity entity : mc.level.entitiesForRendering()) {
            // Linear scan in which the first puppet with a matching owner wins; null when it isn't
            // among the client's loaded entities, which leaves any saved state in place.
            if (entity instanceof IPuppet puppet) {
                // Calling equals on the non-null UUID means a puppet with a null owner simply
                // doesn't match.
                if (playerUUID.equals(puppet.getOwnerUUID())) {
                    return puppet;
                }
            }
        }

        return null;
    }

    /**
     * 清除特定玩家的傀儡状态（选择状态和目标状态）
     */
    public static void clearPlayerState(UUID playerUUID) {
        // Removes both kinds of state; a player with none is unaffected.
        playerPuppetSelectionStates.remove(playerUUID);
        playerPuppetTargetStates.remove(playerUUID);
    }

    /**
     * 清除所有玩家的傀儡状态（选择状态和目标状态）
     */
    public static void clearAllStates() {
        // Drops the snapshots of every player at once.
        playerPuppetSelectionStates.clear();
        playerPuppetTargetStates.clear();
    }

    /**
     * 检查特定玩家是否有保存的傀儡选择状态
     */
    public static boolean hasSavedSelectionState(UUID playerUUID) {
        return playerPuppetSelectionStates.containsKey(playerUUID);
    }

    /**
     * 检查特定玩家是否有保存的傀儡目标状态
     */
    public static boolean hasSavedTargetState(UUID playerUUID) {
        return playerPuppetTargetStates.containsKey(playerUUID);
    }

    /**
     * 检查特定玩家是否有保存的任何状态（选择或目标）
     */
    public static boolean hasSavedState(UUID playerUUID) {
        // True if either map holds an entry for this player, even a target snapshot that cannot
        // apply while the config is off.
        return hasSavedSelectionState(playerUUID) || hasSavedTargetState(playerUUID);
    }
}
