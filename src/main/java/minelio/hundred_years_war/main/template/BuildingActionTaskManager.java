/*
 * Stores timed destroy, demolish and repair tasks for placed buildings in one level's saved data
 * and advances them each tick. The schedule methods build a task, record it in two maps (task id
 * to task, and building id to task id) that must stay in step, and mark the data dirty. tick runs
 * every task and, when one finishes, applies its effect to the building registry and removes both
 * map entries. Block changes inside a building queue a damage check, and tickDamageChecks later
 * schedules a destroy if the building's completion has dropped below its threshold. Pending damage
 * checks are neither saved nor loaded, so they are lost on reload.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.road.RoadNetworkManager;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;
import minelio.hundred_years_war.main.utils.WorldTickCounter;

/**
 * 建筑行为任务管理器（SavedData）。
 */
public class BuildingActionTaskManager extends SavedData {
    /**
     * Durations here are in seconds; the schedule methods convert them to ticks at 20 per second.
     */
    private static final long DEFAULT_BASE_BUILD_SECONDS = 10L;
    private static final long DEFAULT_DEMOLISH_SECONDS = 10L;
    /**
     * Fallback rates that the short scheduleDestroy overload passes to
     * BuildingActionTask.createDestroyTask.
     */
    private static final float DEFAULT_RUIN_SELECTION_RATE = 0.20f;
    private static final float DEFAULT_RUIN_TWO_RATE = 0.40f;
    private static final float DEFAULT_ENTRANCE_DESTROY_RATE = 0.20f;
    private static final float DEFAULT_UNDERGROUND_DESTROY_RATE = 0.80f;
    /**
     * Delay before a queued damage check runs: 1 second, or 20 ticks.
     */
    private static final int DAMAGE_CHECK_DELAY_TICKS = 1 * 20;
    private static final String DATA_NAME = "hundred_years_war_building_action_tasks";

    /**
     * Because buildingToTask is the reverse index of this map, a building can hold at most one
     * active task at a time.
     */
    private final Map<UUID, BuildingActionTask> activeTasks = new HashMap<>();
    private final Map<UUID, UUID> buildingToTask = new HashMap<>();
    /**
     * Last tick processed by tick(). It is saved so that a reload does not cause a tick value to
     * be processed twice.
     */
    private long lastTickTime = 0L;
    /**
     * Maps a building id to the tick at or after which its damage check is due.
     */
    private final Map<UUID, Long> pendingDamageChecks = new HashMap<>();

    /**
     * Returns this level's shared instance, loading it from storage under DATA_NAME or creating an
     * empty one. No data-fixer type is given.
     */
    public static BuildingActionTaskManager get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        return storage.computeIfAbsent(
                new SavedData.Factory<>(
                        BuildingActionTaskManager::new,
                        BuildingActionTaskManager::new,
                        null
                ),
                DATA_NAME
        );
    }

    public BuildingActionTaskManager() {
    }

    public BuildingActionTaskManager(CompoundTag tag, HolderLookup.Provider registries) {
        // List type 10 is compound tags. Tasks that BuildingActionTask.load returns null for are
        // skipped, and both maps are rebuilt from the remaining tasks.
        ListTag activeList = tag.getList("activeTasks", 10);
        for (int i = 0; i < activeList.size(); i++) {
            BuildingActionTask task = BuildingActionTask.load(activeList.getCompound(i));
            if (task != null) {
                activeTasks.put(task.getTaskId(), task);
                buildingToTask.put(task.getBuildingId(), task.getTaskId());
            }
        }
        lastTickTime = tag.getLong("lastTickTime");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag activeList = new ListTag();
        for (BuildingActionTask task : activeTasks.values()) {
            activeList.add(task.save());
        }
        tag.put("activeTasks", activeList);
        tag.putLong("lastTickTime", lastTickTime);
        return tag;
    }

    public boolean hasActiveTask(UUID buildingId) {
        // A null building id counts as having no task.
        return buildingId != null && buildingToTask.containsKey(buildingId);
    }

    public BuildingActionTask.ActionType getActionForBuilding(UUID buildingId) {
        if (buildingId == null) {
            return null;
        }
        UUID taskId = buildingToTask.get(buildingId);
        if (taskId == null) {
            return null;
        }
        BuildingActionTask task = activeTasks.get(taskId);
        return task != null ? task.getAction() : null;
    }

    /**
     * Uses the template's demolish_time, falling back to 10 seconds, together with the default
     * rates.
     */
    public UUID scheduleDestroy(ServerLevel level, PlacedBuilding building) {
        return scheduleDestroy(
                level,
                building,
                resolveDemolishSeconds(building),
                DEFAULT_RUIN_SELECTION_RATE,
                DEFAULT_RUIN_TWO_RATE,
                DEFAULT_ENTRANCE_DESTROY_RATE,
                DEFAULT_UNDERGROUND_DESTROY_RATE
        );
    }

    public UUID scheduleDestroy(ServerLevel level,
                                PlacedBuilding building,
                                long durationSeconds,
                                float ruinSelectionRate,
                                float ruinTwoRate,
                                float entranceDestroyRate,
                                float undergroundDestroyRate) {
        // Returns null when the building already has a task or is already damaged.
        if (building == null || hasActiveTask(building.getBuildingId())) {
            return null;
        }
        if (building.isDamaged()) {
            return null;
        }
        // Negative durations are clamped to zero. For example, 10 seconds gives 200 ticks.
        long durationTicks = Math.max(0L, durationSeconds) * 20L;
        BuildingActionTask task = BuildingActionTask.createDestroyTask(
                level,
                building,
                durationTicks,
                ruinSelectionRate,
                ruinTwoRate,
                entranceDestroyRate,
                undergroundDestroyRate
        );
        if (task == null) {
            return null;
        }
        activeTasks.put(task.getTaskId(), task);
        buildingToTask.put(building.getBuildingId(), task.getTaskId());
        // The building is flagged damaged as soon as the destroy is scheduled. This also makes
        // later damage checks skip it.
        PlacedBuildingRegistry.get(level).updateDamagedStatus(building.getBuildingId(), true);
        setDirty();
        return task.getTaskId();
    }

    public UUID scheduleDemolish(ServerLevel level, PlacedBuilding building, boolean restoreTerrain) {
        return scheduleDemolish(level, building, resolveDemolishSeconds(building), restoreTerrain);
    }

    public UUID scheduleDemolish(ServerLevel level,
                                 PlacedBuilding building,
                                 long durationSeconds,
                                 boolean restoreTerrain) {
        // Unlike destroy, demolish is allowed on a damaged building.
        if (building == null || hasActiveTask(building.getBuildingId())) {
            return null;
        }
        long durationTicks = Math.max(0L, durationSeconds) * 20L;
        BuildingActionTask task = BuildingActionTask.createDemolishTask(
                level,
                building,
                durationTicks,
                restoreTerrain
        );
        if (task == null) {
            return null;
        }
        activeTasks.put(task.getTaskId(), task);
        buildingToTask.put(building.getBuildingId(), task.getTaskId());
        setDirty();
        return task.getTaskId();
    }

    public UUID scheduleRepair(ServerLevel level, PlacedBuilding building) {
        // A repair takes the template's base_build_time.
        return scheduleRepair(level, building, resolveBaseBuildSeconds(building));
    }

    public UUID scheduleRepair(ServerLevel level, PlacedBuilding building, long durationSeconds) {
        if (building == null || hasActiveTask(building.getBuildingId())) {
            return null;
        }
        long durationTicks = Math.max(0L, durationSeconds) * 20L;
        BuildingActionTask task = BuildingActionTask.createRepairTask(level, building, durationTicks);
        if (task == null) {
            return null;
        }
        activeTasks.put(task.getTaskId(), task);
        buildingToTask.put(building.getBuildingId(), task.getTaskId());
        setDirty();
        return task.getTaskId();
    }

    public void tick(ServerLevel level, long currentTick) {
        // When no tasks exist, lastTickTime is not advanced.
        if (activeTasks.isEmpty()) {
            return;
        }
        // A tick value equal to or earlier than the last one is ignored, so calling tick twice
        // within one tick does no work.
        if (currentTick <= lastTickTime) {
            return;
        }
        lastTickTime = currentTick;

        // Completed ids are collected and removed after the loop. Removing entries from
        // activeTasks while iterating its values would throw ConcurrentModificationException.
        List<UUID> completedTasks = new ArrayList<>();
        for (BuildingActionTask task : activeTasks.values()) {
            if (task.tick(level, currentTick)) {
                handleCompletion(level, task);
                completedTasks.add(task.getTaskId());
            }
        }
        for (UUID taskId : completedTasks) {
            BuildingActionTask task = activeTasks.remove(taskId);
            if (task != null) {
                buildingToTask.remove(task.getBuildingId());
            }
        }
        // The data is marked dirty on every processed tick because running tasks change their
        // state.
        setDirty();
    }

    public List<BuildingActionTask> getActiveTasksSnapshot() {
        // Returns an unmodifiable copy, so callers cannot change the live task map.
        return List.copyOf(activeTasks.values());
    }

    public void handleBlockStateChange(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        // Only buildings registered in the block's chunk are considered, and each is then filtered
        // by contains(pos).
        List<PlacedBuilding> buildings = registry.getBuildingsInChunk(new ChunkPos(pos));
        if (buildings.isEmpty()) {
            return;
        }
        for (PlacedBuilding building : buildings) {
            if (!isInsideBuilding(building, pos)) {
                continue;
            }
            queueDamageCheck(level, building);
        }
    }

    /**
     * Runs the damage checks that are due, removing each entry once it has been resolved.
     */
    public void tickDamageChecks(ServerLevel level, long currentTick) {
        if (level == null || pendingDamageChecks.isEmpty()) {
            return;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        Iterator<Map.Entry<UUID, Long>> iterator = pendingDamageChecks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            // An entry whose due tick is still in the future is left in place.
            if (entry.getValue() > currentTick) {
                continue;
            }
            UUID buildingId = entry.getKey();
            PlacedBuilding building = registry.getBuilding(buildingId);
            // The entry is dropped if the building is gone, is already damaged, or already has an
            // action task.
            if (building == null || building.isDamaged() || hasActiveTask(buildingId)) {
                iterator.remove();
                continue;
            }
            // The entry is also dropped while BuildingTaskManager holds a task for the building.
            if (taskManager.getTaskByBuildingId(buildingId) != null) {
                iterator.remove();
                continue;
            }
            // While any covered chunk is unloaded, the check is kept and postponed by 20 more
            // ticks.
            if (!areBuildingChunksLoaded(level, building)) {
                entry.setValue(currentTick + DAMAGE_CHECK_DELAY_TICKS);
                continue;
            }
            float threshold = BuildingActionService.resolveDamageThreshold(building);
            // A threshold of zero or less turns damage checks off for this building.
            if (threshold <= 0.0f) {
                iterator.remove();
                continue;
            }
            float completion = BuildingActionService.calculateCompletion(level, building);
            // For example, with a threshold of 0.7 and a completion of 0.6, a destroy is
            // scheduled. The entry is removed in either case.
            if (completion < threshold) {
                scheduleDestroy(level, building);
            }
            iterator.remove();
        }
    }

    /**
     * Applies a finished task's effect. DESTROY needs nothing here because the building was
     * already flagged damaged when the task was scheduled.
     */
    private void handleCompletion(ServerLevel level, BuildingActionTask task) {
        if (task == null) {
            return;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(task.getBuildingId());
        if (task.getAction() == BuildingActionTask.ActionType.DEMOLISH) {
            // The removal is broadcast only if the registry actually removed the building.
            if (building != null && registry.removeBuilding(building.getBuildingId())) {
                ServerPacketHandler.broadcastBuildingUpdate(level, building, true);
            }
            // Road anchor nodes are removed even when the building is no longer in the registry.
            RoadNetworkManager.get(level).removeAnchorNodesForBuilding(level, task.getBuildingId());
            return;
        }
        if (task.getAction() == BuildingActionTask.ActionType.REPAIR && building != null) {
            // A finished repair clears the damaged flag, which allows damage checks to queue for
            // the building again.
            registry.updateDamagedStatus(building.getBuildingId(), false);
        }
    }

    private long resolveBaseBuildSeconds(PlacedBuilding building) {
        if (building == null) {
            return DEFAULT_BASE_BUILD_SECONDS;
        }
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(building.getTemplateId());
        if (metadata == null) {
            return DEFAULT_BASE_BUILD_SECONDS;
        }
        Map<String, JsonElement> attributes = metadata.getCustomAttributes();
        if (attributes == null) {
            return DEFAULT_BASE_BUILD_SECONDS;
        }
        // Reads base_build_time, falling back to 10, and clamps negative values to 0.
        int base = TemplateAttributes.getIntOrDefault(attributes, "base_build_time", (int) DEFAULT_BASE_BUILD_SECONDS);
        return Math.max(0, base);
    }

    private long resolveDemolishSeconds(PlacedBuilding building) {
        if (building == null) {
            return DEFAULT_DEMOLISH_SECONDS;
        }
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(building.getTemplateId());
        if (metadata == null) {
            return DEFAULT_DEMOLISH_SECONDS;
        }
        Map<String, JsonElement> attributes = metadata.getCustomAttributes();
        if (attributes == null) {
            return DEFAULT_DEMOLISH_SECONDS;
        }
        // Reads demolish_time in the same way, defaulting to 10 and clamping negatives to 0.
        int base = TemplateAttributes.getIntOrDefault(attributes, "demolish_time", (int) DEFAULT_DEMOLISH_SECONDS);
        return Math.max(0, base);
    }

    private static boolean areBuildingChunksLoaded(ServerLevel level, PlacedBuilding building) {
        if (level == null || building == null) {
            return false;
        }
        BlockPos minPos = building.getMinPos();
        BlockPos maxPos = building.getMaxPos();

        int centerX = minPos.getX() + (maxPos.getX() - minPos.getX()) / 2;
        int centerZ = minPos.getZ() + (maxPos.getZ() - minPos.getZ()) / 2;
        int centerChunkX = centerX >> 4;
        int centerChunkZ = centerZ >> 4;

        // The centre chunk is checked first so the method can fail quickly before scanning the
        // full rectangle.
        if (!level.hasChunk(centerChunkX, centerChunkZ)) {
            return false;
        }

        // Shifting right by 4 floors the coordinate to a chunk index, and this also holds for
        // negative values. For example, x from -1 to 40 covers chunks -1 to 2.
        int minChunkX = minPos.getX() >> 4;
        int maxChunkX = maxPos.getX() >> 4;
        int minChunkZ = minPos.getZ() >> 4;
        int maxChunkZ = maxPos.getZ() >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * If the chunks are loaded and completion is already below the threshold, a destroy is
     * scheduled at once. Otherwise a recheck is queued for 20 ticks later, including when the
     * immediate check passed.
     */
    private void queueDamageCheck(ServerLevel level, PlacedBuilding building) {
        if (building == null) {
            return;
        }
        UUID buildingId = building.getBuildingId();
        // If a check is already pending, its original due tick is kept.
        if (pendingDamageChecks.containsKey(buildingId)) {
            return;
        }
        if (building.isDamaged() || hasActiveTask(buildingId)) {
            return;
        }
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        if (taskManager.getTaskByBuildingId(buildingId) != null) {
            return;
        }
        float threshold = BuildingActionService.resolveDamageThreshold(building);
        if (threshold <= 0.0f) {
            return;
        }
        // Due ticks come from WorldTickCounter, so tickDamageChecks must be given currentTick on
        // the same scale.
        long currentTick = WorldTickCounter.get(level).getTotalWorldTicks();
        if (areBuildingChunksLoaded(level, building)) {
            float completion = BuildingActionService.calculateCompletion(level, building);
            if (completion < threshold) {
                scheduleDestroy(level, building);
                return;
            }
        }
        pendingDamageChecks.put(buildingId, currentTick + DAMAGE_CHECK_DELAY_TICKS);
    }

    private static boolean isInsideBuilding(PlacedBuilding building, BlockPos pos) {
        return building != null && building.contains(pos);
    }
}
