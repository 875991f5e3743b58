/*
 * Keeps per-player puppet state so that a replacement puppet can take over where the previous one
 * stopped. Two maps keyed by player UUID hold the data. The first holds single-use snapshots:
 * savePuppetState fills it from the old puppet, and restorePuppetState removes the snapshot and
 * applies it to the new one, so the save must come first. The second holds squad-index sets, which
 * the squad methods change, which are written to and read from a compressed NBT file, and which
 * restorePuppetState reapplies each time without removing them.
 */
package minelio.hundred_years_war.main.utils;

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

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.goals.CommandedGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class PuppetStateHandler {

    /**
     * Temporary snapshots, at most one per player: a later save replaces the earlier one, and
     * restorePuppetState removes it on use.
     */
    private static final Map<UUID, PlayerPuppetState> savedPlayerStates = new ConcurrentHashMap<>();
    /**
     * Squad memberships that outlive restores and are persisted to disk; an entry disappears only
     * when its index set becomes empty or on clearAllStates.
     */
    private static final Map<UUID, PersistentPlayerState> persistentPlayerStates = new ConcurrentHashMap<>();

    /**
     * The goal queue and patrol list are copied into new collections, so later changes to the old
     * puppet's own collections leave the snapshot alone. The goal objects inside are the same
     * instances, and restoreGoalQueue rebinds them to the new entity. The follow target is kept as
     * a live entity reference.
     */
    private static class PlayerPuppetState {
        public final boolean wasSelected;
        public final Queue<PrioritizedGoal> goalQueue;
        public final LivingEntity followTarget;
        public final List<BlockPos> patrolPoints;

        public PlayerPuppetState(boolean wasSelected, Queue<PrioritizedGoal> goalQueue,
                                 LivingEntity followTarget, List<BlockPos> patrolPoints) {
            this.wasSelected = wasSelected;
            this.goalQueue = new LinkedList<>(goalQueue);
            this.followTarget = followTarget;
            this.patrolPoints = new ArrayList<>(patrolPoints);
        }
    }

    /**
     * The index set is copied on construction; callers build a new instance for every change
     * instead of editing the set in place.
     */
    private static class PersistentPlayerState {
        public final Set<Integer> squadIndices;

        public PersistentPlayerState(Set<Integer> squadIndices) {
            this.squadIndices = new HashSet<>(squadIndices);
        }
    }

    /**
     * The selection flag is found by matching the puppet's UUID against the entities in the
     * player's current selection. Goals, follow target and patrol points are read only when the
     * puppet is a BaseCombatEntity. The puppet is cast to Entity, so an IPuppet that is not an
     * Entity throws ClassCastException.
     */
    public static void savePuppetState(ServerPlayer player, IPuppet puppet) {
        if (puppet == null) return;
        Entity puppetEntity = (Entity)puppet;

        UUID playerUUID = player.getUUID();
        UUID puppetUUID = puppetEntity.getUUID();

        boolean wasSelected = false;
        SelectionSystem.Selection currentSelection = SelectionSystem.getSelection(player);
        if (currentSelection != null) {
            List<BaseCombatEntity> selectedEntities = currentSelection.getEntities();
            wasSelected = selectedEntities.stream().anyMatch(
                    entity -> entity.getUUID().equals(puppetUUID)
            );
        }

        Queue<PrioritizedGoal> goalQueue = new LinkedList<>();
        if (puppetEntity instanceof BaseCombatEntity) {
            BaseCombatEntity baseCombatEntity = (BaseCombatEntity) puppetEntity;
            goalQueue.addAll(baseCombatEntity.getGoalQueue());
        }

        LivingEntity followTarget = null;
        List<BlockPos> patrolPoints = new ArrayList<>();
        if (puppetEntity instanceof BaseCombatEntity) {
            BaseCombatEntity baseCombatEntity = (BaseCombatEntity) puppetEntity;
            followTarget = baseCombatEntity.getFollowTarget();
            patrolPoints = new ArrayList<>(baseCombatEntity.getPatrolPoints());
        }

        // Nothing is stored when the puppet is unselected with no goals, no target and no patrol
        // points; in that case an earlier snapshot for this player stays in the map untouched.
        if (wasSelected || !goalQueue.isEmpty() || followTarget != null || !patrolPoints.isEmpty()) {
            PlayerPuppetState state = new PlayerPuppetState(wasSelected, goalQueue, followTarget, patrolPoints);
            savedPlayerStates.put(playerUUID, state);
        }

    }

    public static void restorePuppetState(ServerPlayer player, IPuppet newPuppet) {
        if (newPuppet == null) return;

        UUID playerUUID = player.getUUID();
        Entity newPuppetEntity = (Entity)newPuppet;

        // Removing the snapshot makes it single-use, so a second restore without a new save only
        // reapplies the persistent squad indices.
        PlayerPuppetState savedState = savedPlayerStates.remove(playerUUID);
        if (savedState != null) {
            if (newPuppetEntity instanceof BaseCombatEntity) {
                BaseCombatEntity baseCombatEntity = (BaseCombatEntity) newPuppetEntity;
                // A target that has been removed since the save is skipped, and the new puppet
                // keeps whatever target it already had.
                if (savedState.followTarget != null && !savedState.followTarget.isRemoved()) {
                    baseCombatEntity.setFollowTarget(savedState.followTarget);
                }

                // The saved points replace the puppet's current ones. They are appended in their
                // saved order into the list that getPatrolPoints returns after it has been
                // cleared.
                if (!savedState.patrolPoints.isEmpty()) {
                    baseCombatEntity.clearPatrolPoints();
                    List<BlockPos> patrolPoints = baseCombatEntity.getPatrolPoints();
                    for (BlockPos pos : savedState.patrolPoints) {
                        patrolPoints.add(pos);
                    }
                }
            }

            // Reselection needs the player to still have a selection; if the player has none, the
            // flag is dropped.
            if (savedState.wasSelected) {
                SelectionSystem.Selection currentSelection = SelectionSystem.getSelection(player);
                if (currentSelection != null && newPuppetEntity instanceof BaseCombatEntity) {
                    BaseCombatEntity baseCombatEntity = (BaseCombatEntity)newPuppetEntity;
                    currentSelection.addEntity(baseCombatEntity);
                }
            }

            // When the config option is off, the saved goals are thrown away together with the
            // snapshot.
            if (ServerModConfig.INSTANCE.isRestorePuppetCommandQueue()) {
                if (!savedState.goalQueue.isEmpty() && newPuppetEntity instanceof BaseCombatEntity) {
                    BaseCombatEntity baseCombatEntity = (BaseCombatEntity) newPuppetEntity;
                    restoreGoalQueue(baseCombatEntity, savedState.goalQueue);

                }
            }
        }

        // Squad indices are applied whether or not a snapshot existed, and stay in the map for
        // later restores.
        PersistentPlayerState persistentState = persistentPlayerStates.get(playerUUID);
        if (persistentState != null) {
            restoreSquadState(player, newPuppetEntity, persistentState.squadIndices);
        }
    }

    /**
     * Adds the new puppet's UUID to every squad slot in squadIndices. A missing squad is created
     * with just this UUID, and an existing squad is replaced by a new Squad whose list has the
     * UUID appended. A UUID already present is not added again.
     */
    private static void restoreSquadState(ServerPlayer player, Entity newPuppetEntity,
                                          Set<Integer> squadIndices) {
        if (squadIndices.isEmpty() || !(newPuppetEntity instanceof BaseCombatEntity)) {
            return;
        }

        UUID playerUUID = player.getUUID();
        List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads()
                .computeIfAbsent(playerUUID, k -> new ArrayList<>());

        for (Integer squadIndex : squadIndices) {
            // Pads the list with nulls until the index is valid. For example, a list of size 2 and
            // index 4 gains nulls at 2, 3 and 4, giving size 5, and slot 4 then gets a new squad.
            while (playerSquads.size() <= squadIndex) {
                playerSquads.add(null);
            }

            SelectionSystem.Squad squad = playerSquads.get(squadIndex);
            if (squad == null) {
                List<UUID> entityUUIDs = new ArrayList<>();
                entityUUIDs.add(newPuppetEntity.getUUID());
                squad = new SelectionSystem.Squad(entityUUIDs);
                playerSquads.set(squadIndex, squad);
            } else {
                List<UUID> entityUUIDs = new ArrayList<>(squad.getEntityUUIDs());
                if (!entityUUIDs.contains(newPuppetEntity.getUUID())) {
                    entityUUIDs.add(newPuppetEntity.getUUID());
                    SelectionSystem.Squad updatedSquad = new SelectionSystem.Squad(entityUUIDs);
                    playerSquads.set(squadIndex, updatedSquad);
                }

            }
        }
        SelectionSystem.getSquads().put(playerUUID, playerSquads);
    }

    /**
     * The saved goals still point at the old puppet, so each CommandedGoal is rebound to the new
     * entity before the queue is installed. The order is kept, and executeNextGoal then starts the
     * head of the queue.
     */
    private static void restoreGoalQueue(BaseCombatEntity baseCombatEntity, Queue<PrioritizedGoal> savedGoalQueue) {
        if (savedGoalQueue == null || savedGoalQueue.isEmpty()) return;

        baseCombatEntity.clearGoalQueue();

        Queue<PrioritizedGoal> updatedGoalQueue = new java.util.LinkedList<>();

        for (PrioritizedGoal prioritizedGoal : savedGoalQueue) {
            if (prioritizedGoal.goal instanceof CommandedGoal) {
                CommandedGoal commandedGoal = (CommandedGoal) prioritizedGoal.goal;
                commandedGoal.updateEntityReference(baseCombatEntity);
            }
            updatedGoalQueue.add(prioritizedGoal);
        }

        baseCombatEntity.setGoalQueue(updatedGoalQueue);

        baseCombatEntity.executeNextGoal();
    }


    /**
     * Drops only the temporary snapshot; squad membership for the player survives.
     */
    public static void clearPlayerState(UUID playerUUID) {
        savedPlayerStates.remove(playerUUID);
    }

    /**
     * Persistent squad data is left in place, unlike clearAllStates.
     */
    public static void clearAllTemporaryStates() {
        savedPlayerStates.clear();
    }

    public static void clearAllStates() {
        savedPlayerStates.clear();
        persistentPlayerStates.clear();
    }

    /**
     * Returns true if the player has either a snapshot or any squad indices.
     */
    public static boolean hasSavedState(UUID playerUUID) {
        return savedPlayerStates.containsKey(playerUUID) || persistentPlayerStates.containsKey(playerUUID);
    }

    /**
     * Rewrites the whole file on each call as a root compound with a PlayerPuppetStates list. Each
     * entry in it has PlayerUUID and a SquadIndices list of strings. Only the persistent map is
     * written; temporary snapshots are not saved.
     */
    public static void savePersistentStates(Path savePath) throws java.io.IOException {
        CompoundTag nbt = new CompoundTag();
        ListTag stateList = new ListTag();

        for (Map.Entry<UUID, PersistentPlayerState> entry : persistentPlayerStates.entrySet()) {
            UUID playerUUID = entry.getKey();
            PersistentPlayerState state = entry.getValue();

            CompoundTag playerData = new CompoundTag();
            playerData.putUUID("PlayerUUID", playerUUID);

            ListTag squadIndicesTag = new ListTag();
            for (Integer squadIndex : state.squadIndices) {
                // Indices are stored as decimal strings, which loadPersistentStates turns back
                // into numbers with Integer.parseInt. Set order is not kept.
                squadIndicesTag.add(StringTag.valueOf(squadIndex.toString()));
            }
            playerData.put("SquadIndices", squadIndicesTag);

            stateList.add(playerData);
        }

        nbt.put("PlayerPuppetStates", stateList);

        net.minecraft.nbt.NbtIo.writeCompressed(nbt, savePath);
    }

    public static void loadPersistentStates(Path savePath) throws java.io.IOException {
        // A missing file leaves the in-memory map as it is instead of clearing it.
        if (!Files.exists(savePath)) {
            return;
        }

        try {
            CompoundTag nbt = net.minecraft.nbt.NbtIo.readCompressed(savePath, NbtAccounter.unlimitedHeap());
            ListTag stateList = nbt.getList("PlayerPuppetStates", 10);

            // The map is cleared only after the file has been read, so a read error keeps the old
            // entries. An unparsable index throws NumberFormatException after this point, leaving
            // only the entries loaded before it.
            persistentPlayerStates.clear();

            for (int i = 0; i < stateList.size(); i++) {
                CompoundTag playerData = stateList.getCompound(i);
                UUID playerUUID = playerData.getUUID("PlayerUUID");

                Set<Integer> squadIndices = new HashSet<>();
                ListTag squadIndicesTag = playerData.getList("SquadIndices", 8);
                for (int j = 0; j < squadIndicesTag.size(); j++) {
                    squadIndices.add(Integer.parseInt(squadIndicesTag.getString(j)));
                }

                PersistentPlayerState state = new PersistentPlayerState(squadIndices);
                persistentPlayerStates.put(playerUUID, state);
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Adds squadIndex to the player's set by building a new set and state object. Adding an index
     * that is already present changes nothing.
     */
    public static void updatePuppetSquadState(UUID playerUUID, int squadIndex, List<UUID> entityUUIDs) {
        PersistentPlayerState currentState = persistentPlayerStates.get(playerUUID);
        Set<Integer> squadIndices = currentState != null ? new HashSet<>(currentState.squadIndices) : new HashSet<>();

        squadIndices.add(squadIndex);

        PersistentPlayerState newState = new PersistentPlayerState(squadIndices);
        persistentPlayerStates.put(playerUUID, newState);
    }

    /**
     * When the last index is removed, the whole entry goes, so hasSavedState can turn false once
     * no snapshot exists either. An unknown player or an absent index does nothing.
     */
    public static void removePuppetFromSquad(UUID playerUUID, int squadIndex) {
        PersistentPlayerState currentState = persistentPlayerStates.get(playerUUID);

        if (currentState != null) {
            Set<Integer> squadIndices = new HashSet<>(currentState.squadIndices);
            squadIndices.remove(squadIndex);

            if (squadIndices.isEmpty()) {
                persistentPlayerStates.remove(playerUUID);
            } else {
                PersistentPlayerState newState = new PersistentPlayerState(squadIndices);
                persistentPlayerStates.put(playerUUID, newState);
            }
        }
    }

    public static void clearPuppetSquadState(UUID playerUUID, int squadIndex) {
        removePuppetFromSquad(playerUUID, squadIndex);
    }

    /**
     * False for players with no entry.
     */
    public static boolean isPuppetInSquad(UUID playerUUID, int squadIndex) {
        PersistentPlayerState state = persistentPlayerStates.get(playerUUID);
        return state != null && state.squadIndices.contains(squadIndex);
    }


}
