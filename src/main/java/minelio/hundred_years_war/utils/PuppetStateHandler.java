/*
 * Carries a player's puppet state across the switch from one puppet entity to a new one, in two
 * layers. A temporary snapshot of selection membership, goal queue, follow target and patrol
 * points is taken by savePuppetState and used up by restorePuppetState, so save has to run while
 * the old puppet still holds its state and restore after the new puppet exists. A persistent set
 * of squad indices per player is kept by updatePuppetSquadState and removePuppetFromSquad, saved
 * to and loaded from a file, and reapplied on every restore without being removed. Both maps are
 * keyed by player UUID, so each player has at most one snapshot and one squad set.
 */
package minelio.hundred_years_war.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2519;
import net.minecraft.class_3222;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.entity.goals.CommandedGoal;
import minelio.hundred_years_war.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.selection.SelectionSystem;

/**
 * 傀儡状态处理器
 * 负责管理傀儡实体的状态保存、恢复和重具身过程中的状态转移
 */
public class PuppetStateHandler {

    // 内部类：傀儡状态快照
    private static class PlayerPuppetState {
        /**
         * True when the old puppet's UUID was in the player's current selection at save time;
         * restore then adds the new puppet to whatever selection the player has by then.
         */
        public final boolean wasSelected;
        public final Queue<PrioritizedGoal> goalQueue;
        /**
         * Kept as the same object reference; restore skips it if method_31481 returns true for it
         * at that point.
         */
        public final class_1309 followTarget;
        public final List<class_2338> patrolPoints;
        
        public PlayerPuppetState(boolean wasSelected, Queue<PrioritizedGoal> goalQueue, 
                                class_1309 followTarget, List<class_2338> patrolPoints) {
            this.wasSelected = wasSelected;
            // Only the containers are copied: later changes to the old puppet's queue or patrol
            // list do not reach the snapshot, but the goal objects are shared, which is why
            // restoreGoalQueue repoints CommandedGoal instances at the new entity.
            this.goalQueue = new LinkedList<>(goalQueue); // 创建副本避免引用问题
            this.followTarget = followTarget;
            this.patrolPoints = new ArrayList<>(patrolPoints); // 创建副本避免引用问题
        }
    }

    // 内部类：持久化的玩家小队状态（只需要小队信息）
    private static class PersistentPlayerState {
        /**
         * Indices into the player's list in SelectionSystem.getSquads(). This class never edits
         * the set after construction; adding or removing an index builds a new state object.
         */
        public final Set<Integer> squadIndices;
        
        public PersistentPlayerState(Set<Integer> squadIndices) {
            this.squadIndices = new HashSet<>(squadIndices);
        }
    }

    // 临时保存傀儡状态的Map（用于实时状态转移）
    private static final Map<UUID, PlayerPuppetState> savedPlayerStates = new ConcurrentHashMap<>();
    
    // 持久状态缓存
    private static final Map<UUID, PersistentPlayerState> persistentPlayerStates = new ConcurrentHashMap<>();

    /**
     * 保存当前傀儡的状态
     */
    public static void savePuppetState(class_3222 player, IPuppet puppet) {
        // The cast below requires the puppet to also be a class_1297; any other IPuppet
        // implementation fails with ClassCastException.
        if (puppet == null) return;
        
        class_1297 puppetEntity = (class_1297) puppet;
        UUID playerUUID = player.method_5667();
        UUID puppetUUID = puppetEntity.method_5667();
        
        // 保存选中状态
        boolean wasSelected = false;
        // Membership is tested by UUID, not by object identity; with no current selection,
        // wasSelected stays false.
        SelectionSystem.Selection currentSelection = SelectionSystem.getSelection(player);
        if (currentSelection != null) {
            List<BaseCombatEntity> selectedEntities = currentSelection.getEntities();
            wasSelected = selectedEntities.stream()
                    .anyMatch(entity -> entity.method_5667().equals(puppetUUID));
        }
        
        // 保存目标队列
        Queue<PrioritizedGoal> goalQueue = new LinkedList<>();
        // A puppet that is not a BaseCombatEntity contributes an empty queue, a null follow target
        // and no patrol points, so it is stored only if it was selected.
        if (puppetEntity instanceof BaseCombatEntity baseCombatEntity) {
            goalQueue.addAll(baseCombatEntity.getGoalQueue());
        }
        
        // 保存跟随目标和巡逻点
        class_1309 followTarget = null;
        List<class_2338> patrolPoints = new ArrayList<>();
        if (puppetEntity instanceof BaseCombatEntity baseCombatEntity) {
            followTarget = baseCombatEntity.getFollowTarget();
            patrolPoints = new ArrayList<>(baseCombatEntity.getPatrolPoints());
        }
        
        // 只有在有重要状态时才保存
        if (wasSelected || !goalQueue.isEmpty() || followTarget != null || !patrolPoints.isEmpty()) {
            PlayerPuppetState state = new PlayerPuppetState(wasSelected, goalQueue, followTarget, patrolPoints);
            savedPlayerStates.put(playerUUID, state);
        }
    }

    /**
     * 恢复傀儡状态
     */
    public static void restorePuppetState(class_3222 player, IPuppet newPuppet) {
        // A null newPuppet returns before the snapshot is removed, so the snapshot is still there
        // for a later call.
        if (newPuppet == null) return;
        
        // The snapshot is taken out of the map before the new puppet's type is checked. A new
        // puppet that is not a BaseCombatEntity therefore uses it up without any of it being
        // applied, and the squad step skips it as well.
        UUID playerUUID = player.method_5667();
        class_1297 newPuppetEntity = (class_1297) newPuppet;
        
        // 获取临时状态
        PlayerPuppetState savedState = savedPlayerStates.remove(playerUUID);
        
        // 如果有临时状态，恢复它们
        if (savedState != null) {
            // 恢复跟随目标
            if (newPuppetEntity instanceof BaseCombatEntity baseCombatEntity) {
                // If method_31481 returns true for the saved target, no follow target is set and
                // the new puppet keeps whatever it had.
                if (savedState.followTarget != null && !savedState.followTarget.method_31481()) {
                    baseCombatEntity.setFollowTarget(savedState.followTarget);
                }
                
                // 恢复巡逻点
                if (!savedState.patrolPoints.isEmpty()) {
                    // After clearPatrolPoints, the saved points are appended in their saved order
                    // to the list that getPatrolPoints returns.
                    baseCombatEntity.clearPatrolPoints();
                    List<class_2338> patrolPoints = baseCombatEntity.getPatrolPoints();
                    for (class_2338 pos : savedState.patrolPoints) {
                        patrolPoints.add(pos);
                    }
                }
            }
            
            // 恢复选中状态
            if (savedState.wasSelected) {
                // The selection is looked up again instead of reusing the one seen at save time;
                // if the player now has none, the new puppet is not selected.
                SelectionSystem.Selection currentSelection = SelectionSystem.getSelection(player);
                if (currentSelection != null && newPuppetEntity instanceof BaseCombatEntity baseCombatEntity) {
                    currentSelection.addEntity(baseCombatEntity);
                }
            }
            
            // 恢复目标队列
            if (!savedState.goalQueue.isEmpty() && newPuppetEntity instanceof BaseCombatEntity baseCombatEntity) {
                // This runs after the follow target, patrol points and selection are restored, and
                // restoreGoalQueue ends with executeNextGoal, so the first goal starts with those
                // already set.
                restoreGoalQueue(baseCombatEntity, savedState.goalQueue);
            }
        }
        
        // 恢复小队状态
        PersistentPlayerState persistentState = persistentPlayerStates.get(playerUUID);
        // This runs whether or not a snapshot existed, so squad membership comes back even when
        // savePuppetState stored nothing.
        if (persistentState != null) {
            restoreSquadState(player, newPuppetEntity, persistentState.squadIndices);
        }
    }
    
    /**
     * 恢复小队状态
     */
    private static void restoreSquadState(class_3222 player, class_1297 newPuppetEntity, 
                                         Set<Integer> squadIndices) {
        // With an empty set or a non-BaseCombatEntity puppet it returns before any squad list is
        // created for the player.
        if (squadIndices.isEmpty() || !(newPuppetEntity instanceof BaseCombatEntity)) {
            return;
        }
        
        UUID playerUUID = player.method_5667();
        // computeIfAbsent creates and registers an empty list for a player with no squads, so the
        // additions below go into the list the map holds.
        List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().computeIfAbsent(playerUUID, k -> new ArrayList<>());
        
        // 将新傀儡添加到原始小队
        for (Integer squadIndex : squadIndices) {
            // 确保小队列表有足够的空间
            while (playerSquads.size() <= squadIndex) {
                // Pads with null so the set call below stays in range. Example: with size 1 and
                // index 3, nulls are added at 1, 2 and 3, then slot 3 gets a new squad holding
                // only the new puppet, and slots 1 and 2 stay null.
                playerSquads.add(null);
            }
            
            // 获取或创建小队
            SelectionSystem.Squad squad = playerSquads.get(squadIndex);
            // A null slot, whether padded just now or stored earlier, gets a fresh one-member
            // squad.
            if (squad == null) {
                // 创建新小队
                List<UUID> entityUUIDs = new ArrayList<>();
                entityUUIDs.add(newPuppetEntity.method_5667());
                squad = new SelectionSystem.Squad(entityUUIDs);
                playerSquads.set(squadIndex, squad);
            } else {
                // 添加到现有小队（避免重复）
                List<UUID> entityUUIDs = new ArrayList<>(squad.getEntityUUIDs());
                // Squads are replaced, not edited: the UUID list is copied, extended and wrapped
                // in a new Squad. If the UUID is already present, the stored squad is left as it
                // is.
                if (!entityUUIDs.contains(newPuppetEntity.method_5667())) {
                    entityUUIDs.add(newPuppetEntity.method_5667());
                    SelectionSystem.Squad updatedSquad = new SelectionSystem.Squad(entityUUIDs);
                    playerSquads.set(squadIndex, updatedSquad);
                }
            }
        }
        
        // 更新小队Map
        SelectionSystem.getSquads().put(playerUUID, playerSquads);
    }

    /**
     * 恢复目标队列到傀儡
     */
    private static void restoreGoalQueue(BaseCombatEntity baseCombatEntity, Queue<PrioritizedGoal> savedGoalQueue) {
        // A null or empty queue leaves the puppet's current goals alone; the clear below happens
        // only when there is a queue to replace them with.
        if (savedGoalQueue == null || savedGoalQueue.isEmpty()) {
            return;
        }
        
        // 清空当前目标队列
        baseCombatEntity.clearGoalQueue();
        
        // 添加保存的目标
        // 注意：需要确保目标的实体引用已更新为新的傀儡实体
        Queue<PrioritizedGoal> updatedGoalQueue = new LinkedList<>();
        // Goals keep their saved order; each CommandedGoal gets the new entity as its reference
        // before the queue is handed over.
        for (PrioritizedGoal prioritizedGoal : savedGoalQueue) {
            // 如果目标是CommandedGoal，更新其实体引用
            if (prioritizedGoal.goal instanceof CommandedGoal commandedGoal) {
                commandedGoal.updateEntityReference(baseCombatEntity);
            }
            updatedGoalQueue.add(prioritizedGoal);
        }
        
        // 将更新后的目标队列设置给傀儡
        baseCombatEntity.setGoalQueue(updatedGoalQueue);
        
        // 立即开始执行第一个目标
        baseCombatEntity.executeNextGoal();
    }

    /**
     * 清除玩家的保存状态
     */
    public static void clearPlayerState(UUID playerUUID) {
        // Drops only the temporary snapshot; the player's persistent squad indices remain.
        savedPlayerStates.remove(playerUUID);
    }

    /**
     * 清除所有保存的临时状态
     */
    public static void clearAllTemporaryStates() {
        // Persistent squad indices are kept; only clearAllStates empties both maps.
        savedPlayerStates.clear();
    }
    
    /**
     * 清除所有保存的状态（临时和持久）
     */
    public static void clearAllStates() {
        savedPlayerStates.clear();
        persistentPlayerStates.clear();
    }

    /**
     * 检查玩家是否有保存的状态
     */
    public static boolean hasSavedState(UUID playerUUID) {
        // True if either map has an entry, so a player with only squad indices counts as having
        // saved state.
        return savedPlayerStates.containsKey(playerUUID) || persistentPlayerStates.containsKey(playerUUID);
    }
    
    /**
     * 保存持久状态到NBT文件
     */
    public static void savePersistentStates(Path savePath) throws IOException {
        // Writes one compound per player under PlayerPuppetStates, holding PlayerUUID and a
        // SquadIndices list. Indices are stored as strings, so index 4 becomes "4", and
        // loadPersistentStates turns them back into numbers with Integer.parseInt.
        class_2487 nbt = new class_2487();
        class_2499 stateList = new class_2499();
        
        for (Map.Entry<UUID, PersistentPlayerState> entry : persistentPlayerStates.entrySet()) {
            UUID playerUUID = entry.getKey();
            PersistentPlayerState state = entry.getValue();
            
            class_2487 playerData = new class_2487();
            playerData.method_25927("PlayerUUID", playerUUID);
            
            // 保存小队索引
            class_2499 squadIndicesTag = new class_2499();
            for (Integer squadIndex : state.squadIndices) {
                squadIndicesTag.add(class_2519.method_23256(squadIndex.toString()));
            }
            playerData.method_10566("SquadIndices", squadIndicesTag);
            
            stateList.add(playerData);
        }
        
        nbt.method_10566("PlayerPuppetStates", stateList);
        class_2507.method_30614(nbt, savePath.toFile());
    }
    
    /**
     * 从NBT文件加载持久状态
     */
    public static void loadPersistentStates(Path savePath) throws IOException {
        // A missing file returns early and leaves the current persistent map as it is.
        if (!Files.exists(savePath)) {
            return;
        }
        
        try {
            class_2487 nbt = class_2507.method_30613(savePath.toFile());
            class_2499 stateList = nbt.method_10554("PlayerPuppetStates", 10);
            
            // Clearing happens only after the file has been read, so a read failure keeps the
            // previous map; after that, the file's contents fully replace it.
            persistentPlayerStates.clear();
            
            for (int i = 0; i < stateList.size(); i++) {
                class_2487 playerData = stateList.method_10602(i);
                UUID playerUUID = playerData.method_25926("PlayerUUID");
                
                // 加载小队索引
                Set<Integer> squadIndices = new HashSet<>();
                class_2499 squadIndicesTag = playerData.method_10554("SquadIndices", 8);
                for (int j = 0; j < squadIndicesTag.size(); j++) {
                    // A non-numeric index string throws NumberFormatException, which is not caught
                    // here, so the map is left holding only the players read before it.
                    squadIndices.add(Integer.parseInt(squadIndicesTag.method_10608(j)));
                }
                
                PersistentPlayerState state = new PersistentPlayerState(squadIndices);
                persistentPlayerStates.put(playerUUID, state);
            }
        } catch (IOException e) {
            // The failure is printed and then rethrown, so callers still receive the IOException.
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * 更新傀儡的小队
     */
    public static void updatePuppetSquadState(UUID playerUUID, int squadIndex, List<UUID> entityUUIDs) {
        // Only squadIndex is added to the stored set. Example: an existing {0} plus index 2 gives
        // {0, 2}; adding an index already present leaves the set unchanged.
        PersistentPlayerState currentState = persistentPlayerStates.get(playerUUID);
        Set<Integer> squadIndices = currentState != null ? new HashSet<>(currentState.squadIndices) : new HashSet<>();
        
        squadIndices.add(squadIndex);
        
        PersistentPlayerState newState = new PersistentPlayerState(squadIndices);
        persistentPlayerStates.put(playerUUID, newState);
    }
    
    /**
     * 从小队中移除傀儡
     */
    public static void removePuppetFromSquad(UUID playerUUID, int squadIndex) {
        // A player with no entry is a no-op. Removing the last index deletes the whole entry: {2}
        // minus 2 removes the player, after which isPuppetInSquad returns false for every index.
        PersistentPlayerState currentState = persistentPlayerStates.get(playerUUID);
        if (currentState != null) {
            Set<Integer> squadIndices = new HashSet<>(currentState.squadIndices);
            squadIndices.remove(squadIndex);
            
            // 如果列表为空，移除整个状态
            if (squadIndices.isEmpty()) {
                persistentPlayerStates.remove(playerUUID);
            } else {
                PersistentPlayerState newState = new PersistentPlayerState(squadIndices);
                persistentPlayerStates.put(playerUUID, newState);
            }
        }
    }
    
    /**
     * 清除傀儡的小队状态
     */
    public static void clearPuppetSquadState(UUID playerUUID, int squadIndex) {
        removePuppetFromSquad(playerUUID, squadIndex);
    }
    
    /**
     * 检查傀儡是否在小队中
     */
    public static boolean isPuppetInSquad(UUID playerUUID, int squadIndex) {
        PersistentPlayerState state = persistentPlayerStates.get(playerUUID);
        // False when the player has no persistent entry.
        return state != null && state.squadIndices.contains(squadIndex);
    }
}
