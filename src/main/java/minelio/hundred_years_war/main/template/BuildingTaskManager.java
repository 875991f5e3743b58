/*
 * Persists and drives building placement tasks as world saved data. Each addTask path builds a
 * BuildingTask, indexes it by id and by player name, and hands its preparation to a small
 * background pool. tick then advances every active task against one shared BuildingWorkBudget,
 * starting from a rotating index. Finished and failed tasks move into a bounded history list, and
 * cancelled or failed tasks have their registered building removed and the removal broadcast.
 * activeTasks, playerTasks and completedTasks have to be kept in step by every add and removal
 * path, and each change calls setDirty so it is saved.
 */
package minelio.hundred_years_war.main.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.road.RoadNetworkManager;

/**
 * 建筑任务管理器 - 管理所有建筑放置任务
 */
public class BuildingTaskManager extends SavedData {

    /**
     * 仅在启用调试级别时输出 info 日志。
     */
    private static void logInfo(String message, Object... arguments) {
        // The check is on the debug level but the message is written at info, so these lines
        // appear only while debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info(message, arguments);
        }
    }

    /**
     * 仅在启用调试级别时输出 warn 日志。
     */
    private static void logWarn(String message, Object... arguments) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.warn(message, arguments);
        }
    }

    private static final Logger LOGGER =
            LoggerFactory.getLogger(BuildingTaskManager.class);
    // 任务准备工作交给有限的后台守护线程池执行。
    private static final AtomicInteger ASYNC_PREPARATION_THREAD_COUNTER = new AtomicInteger();
    /**
     * The pool size is the processor count minus one, clamped to between 1 and 2: 8 cores give
     * min(2, 7) = 2, and a single core gives max(1, 0) = 1. Daemon threads keep a pending
     * preparation from holding the JVM open at shutdown.
     */
    private static final ExecutorService ASYNC_PREPARATION_EXECUTOR =
            Executors.newFixedThreadPool(
                    Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() - 1)),
                    runnable -> {
                        Thread thread = new Thread(runnable,
                                "hyw-async-preparation-" + ASYNC_PREPARATION_THREAD_COUNTER.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    });

    /**
     * This cap is applied twice: tick trims the in-memory history, and save writes only this many
     * entries.
     */
    private static final int MAX_COMPLETED_TASK_HISTORY = 100;
    private static final String DATA_NAME = "hundred_years_war_building_tasks";
    
    // 使用有序的LinkedHashMap保持任务插入顺序
    private final Map<UUID, BuildingTask> activeTasks = new LinkedHashMap<>();
    /**
     * Oldest first; every trim removes from the front of the list.
     */
    private final List<BuildingTask> completedTasks = new ArrayList<>();
    /**
     * This map is not saved. On load it is rebuilt from active tasks only, so after a reload
     * getPlayerTasks no longer lists tasks that finished earlier.
     */
    private final Map<String, List<UUID>> playerTasks = new HashMap<>(); // 玩家名 -> 任务ID列表
    
    /**
     * Persisted, so tick ignores game ticks at or before the last processed one, even across a
     * reload.
     */
    private long lastTickTime = 0;
    /**
     * Not saved, so rotation restarts at the first task after load.
     */
    private int nextTaskIndex = 0;
    
    public BuildingTaskManager() {
        super();
    }
    
    /**
     * Load constructor used by the SavedData factory. Type 10 is the NBT compound tag id. Tasks go
     * back into the LinkedHashMap in saved order, which restores the original rotation order.
     * Tasks that were still preparing when saved are queued again, because the pool's work does
     * not survive a restart.
     */
    public BuildingTaskManager(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag activeList = tag.getList("activeTasks", 10);
        for (int i = 0; i < activeList.size(); i++) {
            BuildingTask task = new BuildingTask(activeList.getCompound(i));
            activeTasks.put(task.getTaskId(), task);
            playerTasks.computeIfAbsent(task.getPlayerName(), k -> new ArrayList<>()).add(task.getTaskId());
            if (task.isPreparing()) {
                scheduleAsyncPreparation(task);
            }
        }
        
        // The key may be absent, and then the history starts empty.
        if (tag.contains("completedTasks")) {
            ListTag completedList = tag.getList("completedTasks", 10);
            for (int i = 0; i < completedList.size(); i++) {
                completedTasks.add(new BuildingTask(completedList.getCompound(i)));
            }
        }
        
        lastTickTime = tag.getLong("lastTickTime");
    }
    
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag activeList = new ListTag();
        for (BuildingTask task : activeTasks.values()) {
            activeList.add(task.save());
        }
        tag.put("activeTasks", activeList);
        
        ListTag completedList = new ListTag();
        // Keeps only the newest entries. For example, with 130 entries the loop writes indices 30
        // to 129.
        int completedCount = Math.min(completedTasks.size(), MAX_COMPLETED_TASK_HISTORY);
        for (int i = completedTasks.size() - completedCount; i < completedTasks.size(); i++) {
            completedList.add(completedTasks.get(i).save());
        }
        tag.put("completedTasks", completedList);
        
        tag.putLong("lastTickTime", lastTickTime);
        
        return tag;
    }
    
    /**
     * 添加建筑任务
     * @return 任务ID
     */
    public UUID addTask(String templateId, BlockPos position, int rotation, 
                       float currentPlayerYaw, long buildTimeSeconds, String playerName, 
                       boolean generateConnectionLayer, boolean terrainCheck) {
        // Passes no level through to the full overload.
        return addTask(templateId, position, rotation, currentPlayerYaw, buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, null);
    }

    public UUID addTask(String templateId, BlockPos position, int rotation,
                       float currentPlayerYaw, long buildTimeSeconds, String playerName,
                       boolean generateConnectionLayer, boolean terrainCheck, ServerLevel level) {
        // The template is loaded synchronously on the caller's thread; only the later preparation
        // step runs on the pool.
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(templateId);
        return addTaskWithTemplateAsync(templateId, template, position, rotation, currentPlayerYaw, buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, false, false, false, level);
    }
    
    /**
     * 添加建筑任务（使用已加载的模板）
     * @return 任务ID
     */
    public UUID addTaskWithTemplate(String templateId, HywStructureTemplate template, BlockPos position, 
                                   int rotation, float currentPlayerYaw, long buildTimeSeconds, 
                                   String playerName, boolean generateConnectionLayer, boolean terrainCheck, ServerLevel level) {
        return addTaskWithTemplateAsync(templateId, template, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, false, false, false, level);
    }

    /**
     * This overload always asks the task to use the build time.
     */
    public UUID addTaskWithTemplateAsync(String templateId, HywStructureTemplate template, BlockPos position,
                                   int rotation, float currentPlayerYaw, long buildTimeSeconds,
                                   String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                                   boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders,
                                   boolean generateRoads, ServerLevel level) {
        return addTaskWithTemplateAsync(templateId, template, position, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints,
                preserveAllPlaceholders, generateRoads, true, level);
    }

    public UUID addTaskWithTemplateAsync(String templateId, HywStructureTemplate template, BlockPos position,
                                   int rotation, float currentPlayerYaw, long buildTimeSeconds,
                                   String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                                   boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders,
                                   boolean generateRoads, boolean useBuildTime, ServerLevel level) {
        // 秒转换为 tick
        long buildTimeTicks = buildTimeSeconds * 20L;
        // For example, 30 seconds becomes 600 ticks at 20 ticks per second. The multiplication is
        // done in long, so large second counts do not wrap as an int would.
        BuildingTask task = new BuildingTask(templateId, template, position, rotation, currentPlayerYaw,
                buildTimeTicks, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints,
                preserveAllPlaceholders, generateRoads, useBuildTime, level, false);
        // A task that fails during construction is never registered, so callers must handle a null
        // id.
        if (task.isFailed()) {
            return null;
        }

        UUID taskId = task.getTaskId();
        activeTasks.put(taskId, task);
        playerTasks.computeIfAbsent(playerName, k -> new ArrayList<>()).add(taskId);
        setDirty();

        // 准备工作交给后台线程池
        scheduleAsyncPreparation(task);
        // The id is returned before preparation finishes, so the task can be ticked while it is
        // still preparing.
        return taskId;
    }

    /**
     * completeAsyncPreparation runs on a pool thread while the server thread keeps ticking the
     * same task, so the handoff between them depends on BuildingTask. Exceptions are only logged,
     * and only at debug level; the task stays in activeTasks.
     */
    private static void scheduleAsyncPreparation(BuildingTask task) {
        CompletableFuture.runAsync(() -> {
            try {
                task.completeAsyncPreparation();
            } catch (Exception e) {
                logWarn("异步准备任务失败: {}", e.getMessage());
            }
        }, ASYNC_PREPARATION_EXECUTOR);
    }

    /**
     * 添加建筑任务（不做地形检查）
     * @return 任务ID
     */
    public UUID addTask(String templateId, BlockPos position, int rotation, 
                       float currentPlayerYaw, long buildTimeSeconds, String playerName,
                       boolean generateConnectionLayer) {
        return addTask(templateId, position, rotation, currentPlayerYaw, buildTimeSeconds, playerName, generateConnectionLayer, false);
    }
    
    /**
     * 添加建筑任务（简化版，不生成连接层、不做地形检查）
     * @return 任务ID
     */
    public UUID addTask(String templateId, BlockPos position, int rotation, 
                       float currentPlayerYaw, long buildTimeSeconds, String playerName) {
        return addTask(templateId, position, rotation, currentPlayerYaw, buildTimeSeconds, playerName, false, false);
    }
    
    /**
     * 获取任务
     */
    public BuildingTask getTask(UUID taskId) {
        return activeTasks.get(taskId);
    }

    /**
     * 为指定任务打开 placement 调试。
     */
    public void setPlacementDebug(UUID taskId) {
        BuildingTask task = getTask(taskId);
        if (task != null) {
            task.setPlacementDebug(true);
        }
    }

    /**
     * 根据建筑注册 ID 获取活动任务，不存在时返回 null。
     */
    public BuildingTask getTaskByBuildingId(UUID buildingId) {
        if (buildingId == null) {
            return null;
        }
        // Linear scan over active tasks; the first match in insertion order wins.
        for (BuildingTask task : activeTasks.values()) {
            if (buildingId.equals(task.getRegisteredBuildingId())) {
                return task;
            }
        }
        return null;
    }

    /**
     * 返回建筑对应建造任务的进度；没有活动任务时返回完整进度。
     */
    public float getProgressForBuilding(UUID buildingId) {
        BuildingTask task = getTaskByBuildingId(buildingId);
        // Unknown ids also report 1.0, because only active tasks are searched.
        return task != null ? task.getProgress() : 1.0f;
    }
    
    /**
     * 移除任务（无论完成还是取消）
     */
    public void removeTask(ServerLevel level, UUID taskId) {
        // Unlike tick, this does not move the task into history, so getTaskStatus returns null for
        // it afterwards. The id is removed from every player's list, not only the owner's.
        BuildingTask task = activeTasks.remove(taskId);
        if (task != null) {
            task.releaseChunkTickets(level);
            cleanupRegisteredBuilding(level, task);
            for (List<UUID> playerTaskList : playerTasks.values()) {
                playerTaskList.remove(taskId);
            }
            setDirty();
        }
    }
    
    /**
     * 更新所有任务（每 tick 调用）
     */
    public void tick(ServerLevel level, long currentTick) {
        // Returning here leaves lastTickTime unchanged while there are no tasks.
        if (activeTasks.isEmpty()) {
            return;
        }

        // Skips repeated or older tick numbers, so each game tick is processed at most once.
        if (currentTick <= lastTickTime) {
            return;
        }
        lastTickTime = currentTick;
        
        List<UUID> completedTaskIds = new ArrayList<>();

        // 所有建筑共享同一个时间预算，每 tick 从不同的任务开始轮转。
        BuildingWorkBudget workBudget = BuildingWorkBudget.startTick();
        // Iterates over a copy, and removals are deferred until after the loop, so activeTasks is
        // not changed while it is being walked.
        List<BuildingTask> tasksThisTick = new ArrayList<>(activeTasks.values());
        int taskCount = tasksThisTick.size();
        // floorMod keeps the start in range after the task count shrinks. For example, with
        // nextTaskIndex 4 and 3 tasks, the start is 1.
        int startIndex = taskCount == 0 ? 0 : Math.floorMod(nextTaskIndex, taskCount);

        for (int offset = 0; offset < taskCount; offset++) {
            // Wraps around the list. For example, with start 1 and 3 tasks, the order is 1, 2, 0.
            int taskIndex = (startIndex + offset) % taskCount;
            BuildingTask task = tasksThisTick.get(taskIndex);
            // A true result means the task reached a final state, either completed or failed.
            if (task.tick(level, currentTick, workBudget)) {
                if (!task.isFailed() && task.isCompleted()) {
                    // Only successful completions are passed to the road network.
                    RoadNetworkManager.get(level).handleBuildingCompleted(level, task);
                }

                // 失败和完成任务都移出活动表
                if (task.isFailed()) {
                    // Only failed tasks lose their registered building; completed tasks keep
                    // theirs.
                    cleanupRegisteredBuilding(level, task);
                }
                task.releaseChunkTickets(level);

                completedTaskIds.add(task.getTaskId());
            }
        }

        // 下一个 tick 从下一个任务开始
        if (taskCount > 0) {
            // The start index moves by one each tick. When the budget runs out early, a different
            // task gets first use of it on the next tick.
            nextTaskIndex = (startIndex + 1) % taskCount;
        }

        // Every tick that has active tasks marks the data dirty, so saved progress stays current.
        setDirty(); // 任务进度已变化，确保写入 NBT（存档时可恢复进度）
        
        // 清理完成和失败的任务；终态只保留有限历史。
        if (!completedTaskIds.isEmpty()) {
            for (UUID taskId : completedTaskIds) {
                BuildingTask task = activeTasks.remove(taskId);
                if (task != null) {
                    // Runtime data is dropped before archiving, which keeps the history's memory
                    // small.
                    task.discardRuntimeDataForHistory();
                    completedTasks.add(task);
                    if (completedTasks.size() > MAX_COMPLETED_TASK_HISTORY) {
                        // Trims the oldest entries, so the list holds at most
                        // MAX_COMPLETED_TASK_HISTORY tasks.
                        completedTasks.subList(0, completedTasks.size() - MAX_COMPLETED_TASK_HISTORY).clear();
                    }
                    
                    // 从玩家任务列表中移除
                    List<UUID> playerTaskList = playerTasks.get(task.getPlayerName());
                    // Emptied lists stay in the map.
                    if (playerTaskList != null) {
                        playerTaskList.remove(taskId);
                    }
                }
            }
            setDirty();
        }
    }
    
    /**
     * 获取任务状态
     */
    public BuildingTaskStatus getTaskStatus(UUID taskId) {
        // Active tasks are checked first, then the history by linear scan. History entries always
        // report progress 1.0 and completed true, even when failed is set.
        BuildingTask task = activeTasks.get(taskId);
        if (task == null) {
            // 检查是否在已完成列表中
            for (BuildingTask completed : completedTasks) {
                if (completed.getTaskId().equals(taskId)) {
                    return new BuildingTaskStatus(taskId, completed.getTemplateName(),
                            1.0f, true, completed.isFailed(), completed.getFailureReason(),
                            completed.getPlacedBlocks(), completed.getFailedBlocks());
                }
            }
            return null; // 任务不存在
        }
        
        return new BuildingTaskStatus(taskId, task.getTemplateName(),
                task.getProgress(), task.isCompleted(), task.isFailed(), task.getFailureReason(),
                task.getPlacedBlocks(), task.getFailedBlocks());
    }
    
    /**
     * 获取玩家的所有任务
     */
    public List<BuildingTaskStatus> getPlayerTasks(String playerName) {
        List<BuildingTaskStatus> result = new ArrayList<>();
        // Ids whose status cannot be found are skipped instead of being reported.
        List<UUID> taskIds = playerTasks.get(playerName);
        if (taskIds != null) {
            for (UUID taskId : taskIds) {
                BuildingTaskStatus status = getTaskStatus(taskId);
                if (status != null) {
                    result.add(status);
                }
            }
        }
        return result;
    }
    
    /**
     * 取消任务
     */
    public boolean cancelTask(ServerLevel level, UUID taskId) {
        // Unlike removeTask, this removes the id only from the owner's list. It returns false if
        // the task is not active, including tasks that are already finished.
        BuildingTask task = activeTasks.remove(taskId);
        if (task != null) {
            task.releaseChunkTickets(level);
            cleanupRegisteredBuilding(level, task);
            List<UUID> playerTaskList = playerTasks.get(task.getPlayerName());
            if (playerTaskList != null) {
                playerTaskList.remove(taskId);
            }
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * 任务取消或失败时，从注册表中移除已登记的建筑并通知客户端。
     */
    private void cleanupRegisteredBuilding(ServerLevel level, BuildingTask task) {
        // Null inputs make this a no-op.
        if (level == null || task == null) {
            return;
        }
        UUID buildingId = task.getRegisteredBuildingId();
        if (buildingId == null) {
            return;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(buildingId);
        // A broadcast is sent only when the building existed and was actually removed from the
        // registry.
        if (building != null && registry.removeBuilding(buildingId)) {
            ServerPacketHandler
                    .broadcastBuildingUpdate(level, building, true);
        }
        // The id is cleared in every case, so repeated cleanup does nothing.
        task.setRegisteredBuildingId(null);
    }
    
    /**
     * 注册已存在的任务
     */
    public UUID registerExistingTask(BuildingTask task) {
        // Unlike addTaskWithTemplateAsync, this registers the task without scheduling preparation.
        // Failed tasks are rejected with null.
        if (task.isFailed()) {
            return null;
        }
        activeTasks.put(task.getTaskId(), task);
        playerTasks.computeIfAbsent(task.getPlayerName(), k -> new ArrayList<>()).add(task.getTaskId());
        setDirty();
        return task.getTaskId();
    }
    
    /**
     * 获取活动任务数量
     */
    public int getActiveTaskCount() {
        return activeTasks.size();
    }

    public List<BuildingTask> getActiveTasksSnapshot() {
        // Immutable copy that does not reflect later changes.
        return List.copyOf(activeTasks.values());
    }

    /**
     * 活动任务的只读视图，不复制任务列表。
     */
    public Collection<BuildingTask> getActiveTasksView() {
        // Live view: it reflects later additions and removals.
        return Collections.unmodifiableCollection(activeTasks.values());
    }

    /**
     * 活动任务状态快照，按模板名排序。
     */
    public List<BuildingTaskStatus> getActiveTaskSnapshots() {
        List<BuildingTaskStatus> snapshots = new ArrayList<>(activeTasks.size());
        for (BuildingTask task : activeTasks.values()) {
            snapshots.add(new BuildingTaskStatus(task.getTaskId(), task.getTemplateName(),
                    task.getProgress(), task.isCompleted(), task.isFailed(), task.getFailureReason(),
                    task.getPlacedBlocks(), task.getFailedBlocks()));
        }
        // Sorted by template name, so the insertion order used for rotation is not kept here.
        snapshots.sort(Comparator.comparing(status -> status.templateName));
        return snapshots;
    }
    
    /**
     * 清理历史任务记录
     */
    public void cleanupHistory(int keepCount) {
        // For example, with 120 entries and keepCount 50, the oldest 70 are removed.
        if (completedTasks.size() > keepCount) {
            completedTasks.subList(0, completedTasks.size() - keepCount).clear();
            setDirty();
        }
    }
    
    public static BuildingTaskManager get(ServerLevel world) {
        DimensionDataStorage storage = world.getDataStorage();
        // The first constructor reference creates new data and the second loads saved data; no
        // data-fix type is given.
        return storage.computeIfAbsent(
            new SavedData.Factory<>(
                BuildingTaskManager::new,
                BuildingTaskManager::new,
                null
            ),
            DATA_NAME
        );
    }
    
    public static BuildingTaskManager get(MinecraftServer server) {
        // Always uses the overworld's storage, so all callers on this server share one manager.
        return get(server.overworld());
    }
    
    /**
     * 建筑任务状态信息
     */
    public static class BuildingTaskStatus {
        /**
         * Values are copied once at creation, so a status does not change as the task progresses.
         */
        public final UUID taskId;
        public final String templateName;
        public final float progress;
        public final boolean completed;
        public final boolean failed;
        public final String failureReason;
        public final int placedBlocks;
        public final int failedBlocks;

        BuildingTaskStatus(UUID taskId, String templateName, float progress,
                           boolean completed, boolean failed, String failureReason,
                           int placedBlocks, int failedBlocks) {
            this.taskId = taskId;
            this.templateName = templateName;
            this.progress = progress;
            this.completed = completed;
            this.failed = failed;
            this.failureReason = failureReason;
            this.placedBlocks = placedBlocks;
            this.failedBlocks = failedBlocks;
        }
    }
}
