package minelio.hundred_years_war.main.entity.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Lazily created singleton holding one task manager per player UUID, each with the same per-tick
 * cap.
 */
public class PathingTaskManagerRegistry {
    private static PathingTaskManagerRegistry instance;
    private Map<UUID, PathingTaskManager> playerTaskManagers;
    private int defaultMaxTasksPerTick;
    
    private PathingTaskManagerRegistry(int defaultMaxTasksPerTick) {
        this.playerTaskManagers = new HashMap<>();
        this.defaultMaxTasksPerTick = defaultMaxTasksPerTick;
    }
    
    /**
     * Not synchronized; first use is expected from a single thread.
     */
    public static PathingTaskManagerRegistry getInstance() {
        if (instance == null) {
            instance = new PathingTaskManagerRegistry(4);
        }
        return instance;
    }
    
    public PathingTaskManager getTaskManager(UUID playerUUID) {
        // Creates a manager on first request, so every player UUID seen gets its own queue until
        // removed.
        return playerTaskManagers.computeIfAbsent(playerUUID, k -> new PathingTaskManager(defaultMaxTasksPerTick));
    }
    
    public void removeTaskManager(UUID playerUUID) {
        playerTaskManagers.remove(playerUUID);
    }

    /**
     * A new order replaces the old one: the entities' queued tasks are dropped from every
     * player's queue, since a unit may have been ordered by another player before.
     */
    public void clearTasksForEntities(Collection<BaseCombatEntity> entities) {
        for (PathingTaskManager manager : playerTaskManagers.values()) {
            manager.clearTasksForEntities(entities);
        }
    }

    /**
     * Drops every queue, for the server stopping; managers are made again on first request.
     */
    public void clearAllTaskManagers() {
        for (PathingTaskManager manager : playerTaskManagers.values()) {
            manager.clearTasks();
        }
        playerTaskManagers.clear();
    }
    
    /**
     * Each manager gets its own cap, so total work per tick grows with the number of players.
     */
    public void executeAllTasks() {
        for (PathingTaskManager manager : playerTaskManagers.values()) {
            manager.executeTasks();
        }
    }
    
    public int getMaxTasksPerTick() {
        return defaultMaxTasksPerTick;
    }
}
