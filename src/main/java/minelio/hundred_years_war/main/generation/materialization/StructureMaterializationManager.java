/*
 * Starts and retires materialization regions for simulated buildings, with one manager per server
 * level. When a chunk becomes full, this manager checks each simulated building registered on that
 * chunk. A building whose probe passed, that waits for a player trigger and that already has a
 * world task or real building gets a new PROBING_HIDDEN region record in the region manager. An
 * index keyed by simulation id mirrors those records and must change only through
 * tryStartMaterialization and clearActiveRegion. Each tick, regions not owned by
 * NearbyStructureGenerationManager are cleared once the visibility resolver says so.
 */
package minelio.hundred_years_war.main.generation.materialization;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

public class StructureMaterializationManager {

    /**
     * Keyed by level object identity, so each ServerLevel instance has its own manager until
     * clearAll empties the map.
     */
    private static final Map<ServerLevel, StructureMaterializationManager> INSTANCES =
            new IdentityHashMap<>();

    private final SimulatedBuildingRegistry simulatedBuildingRegistry;
    private final HYWGenerationRegionManager regionManager;
    /**
     * Maps a simulation building id to its active region id. Regions whose simulation id is null
     * are never indexed.
     */
    private final Map<UUID, UUID> activeRegionIdsBySimulationId = new LinkedHashMap<>();
    private final RegionVisibilityResolver regionVisibilityResolver;

    /**
     * Creates the manager lazily on first request, wired to that level's simulated building
     * registry and region manager.
     */
    public static StructureMaterializationManager get(ServerLevel level) {
        return INSTANCES.computeIfAbsent(level, ignored -> new StructureMaterializationManager(
                SimulatedBuildingRegistry.get(level),
                HYWGenerationRegionManager.get(level)
        ));
    }

    public static void clearAll() {
        INSTANCES.clear();
    }

    public StructureMaterializationManager(SimulatedBuildingRegistry simulatedBuildingRegistry,
                                           HYWGenerationRegionManager regionManager) {
        this(simulatedBuildingRegistry, regionManager, null);
    }

    /**
     * Lets a caller substitute the clear decision. Null collaborators are replaced with new
     * instances from their no-arg constructors, and a null resolver falls back to
     * shouldClearRegion.
     */
    StructureMaterializationManager(SimulatedBuildingRegistry simulatedBuildingRegistry,
                                    HYWGenerationRegionManager regionManager,
                                    RegionVisibilityResolver regionVisibilityResolver) {
        this.simulatedBuildingRegistry = simulatedBuildingRegistry == null
                ? new SimulatedBuildingRegistry()
                : simulatedBuildingRegistry;
        this.regionManager = regionManager == null ? new HYWGenerationRegionManager() : regionManager;
        this.regionVisibilityResolver = regionVisibilityResolver == null
                ? this::shouldClearRegion
                : regionVisibilityResolver;
        // Restores the index from the region manager's active regions; if two regions share a
        // simulation id, the one iterated last wins.
        for (HYWGenerationRegionRecord regionRecord : this.regionManager.getActiveRegions()) {
            if (regionRecord.simulationBuildingId() != null) {
                activeRegionIdsBySimulationId.put(regionRecord.simulationBuildingId(), regionRecord.regionId());
            }
        }
    }

    /**
     * The player's level game time is used as the timestamp; a null player starts nothing.
     */
    public List<UUID> onPlayerTriggeredChunk(ServerPlayer player, ChunkPos chunkPos) {
        if (player == null) {
            return List.of();
        }
        return onChunkBecameFull(chunkPos, player.serverLevel().getGameTime());
    }

    public List<UUID> onPlayerTriggeredChunk(ChunkPos chunkPos, long now) {
        return onChunkBecameFull(chunkPos, now);
    }

    /**
     * Tries every simulated building registered on the chunk and returns an immutable list of the
     * region ids actually started, in registry order. A null chunk, or a chunk with no eligible
     * building, gives an empty list.
     */
    public List<UUID> onChunkBecameFull(ChunkPos chunkPos, long now) {
        if (chunkPos == null) {
            return List.of();
        }

        List<UUID> startedRegions = new ArrayList<>();
        for (SimulatedBuildingRecord record : simulatedBuildingRegistry.getByChunk(chunkPos.toLong())) {
            UUID regionId = tryStartMaterialization(record, now);
            if (regionId != null) {
                startedRegions.add(regionId);
            }
        }
        return List.copyOf(startedRegions);
    }

    /**
     * Returns the new region id, or null when any of these hold: the probe has not passed, the
     * building is not waiting for a player trigger, it has no world task or real building, it
     * lacks a simulation id, or it already has an indexed region. The simulated record itself is
     * left unchanged, so the index check is what stops repeated chunk events from starting
     * duplicate regions.
     */
    public UUID tryStartMaterialization(SimulatedBuildingRecord record, long now) {
        if (!isTriggerable(record) || !hasWorldDriver(record)) {
            return null;
        }

        UUID simulationBuildingId = record.simulationBuildingId();
        if (simulationBuildingId == null || activeRegionIdsBySimulationId.containsKey(simulationBuildingId)) {
            return null;
        }

        UUID regionId = UUID.randomUUID();
        // The region copies the building's placement and its world task and real building ids. Its
        // chunks come from the placement and its frozen progress is clamped to 0..1; creation and
        // last-update times are both now.
        HYWGenerationRegionRecord regionRecord = new HYWGenerationRegionRecord(
                regionId,
                simulationBuildingId,
                record.dimension(),
                RegionPhase.PROBING_HIDDEN,
                record.placement(),
                collectRelatedChunks(record.placement()),
                freezeProgress(record),
                record.realBuildingId(),
                record.activeWorldTaskId(),
                now,
                now
        );
        // Stored in the region manager before indexing so that tick and clearActiveRegion can find
        // it.
        regionManager.upsert(regionRecord);
        activeRegionIdsBySimulationId.put(simulationBuildingId, regionId);
        return regionId;
    }

    /**
     * The record is read before removal because its simulation id is needed to unindex it. The
     * two-argument remove drops the mapping only while it still points to this region, so a newer
     * region for the same building stays indexed.
     */
    public void clearActiveRegion(UUID regionId) {
        if (regionId == null) {
            return;
        }
        HYWGenerationRegionRecord record = regionManager.get(regionId);
        regionManager.remove(regionId);
        if (record != null && record.simulationBuildingId() != null) {
            activeRegionIdsBySimulationId.remove(record.simulationBuildingId(), regionId);
        }
    }

    public boolean hasActiveRegion(UUID simulationBuildingId) {
        return simulationBuildingId != null && activeRegionIdsBySimulationId.containsKey(simulationBuildingId);
    }

    public void clearAllActiveRegions() {
        // Iterates a copy because clearActiveRegion removes from the region manager while the loop
        // runs.
        for (HYWGenerationRegionRecord record : List.copyOf(regionManager.getActiveRegions())) {
            if (record != null && record.regionId() != null) {
                clearActiveRegion(record.regionId());
            }
        }
        // Clearing the index afterward also drops entries whose region was already gone from the
        // region manager.
        activeRegionIdsBySimulationId.clear();
    }

    public void tick(ServerLevel level) {
        // Iterates a copy again, since clearing regions changes the active set during the loop.
        for (HYWGenerationRegionRecord record : List.copyOf(regionManager.getActiveRegions())) {
            if (record == null || record.regionId() == null) {
                continue;
            }
            // Regions that NearbyStructureGenerationManager reports owning for this level are left
            // for it to retire.
            if (NearbyStructureGenerationManager.ownsActiveRegion(level, record.regionId())) {
                continue;
            }
            if (regionVisibilityResolver.shouldClear(level, record)) {
                clearActiveRegion(record.regionId());
            }
        }
    }

    private static boolean isTriggerable(SimulatedBuildingRecord record) {
        return record != null
                && record.placement() != null
                && record.probeState() == SimulatedBuildingStates.ProbeState.PROBE_PASSED
                && record.materializationState() == SimulatedBuildingStates.MaterializationState.WAITING_PLAYER_TRIGGER;
    }

    /**
     * Either a world task id or a real building id counts as a world driver.
     */
    private static boolean hasWorldDriver(SimulatedBuildingRecord record) {
        return record != null && (record.activeWorldTaskId() != null || record.realBuildingId() != null);
    }

    /**
     * Decides whether a region should be dropped. Ids stored on the region take precedence over
     * the simulated record's current ids. A region with no driver id is cleared, while a null
     * level or another dimension keeps it. A known task status decides by task state; otherwise a
     * real building decides by its presence and progress.
     */
    private boolean shouldClearRegion(ServerLevel level, HYWGenerationRegionRecord regionRecord) {
        if (regionRecord == null) {
            return false;
        }
        // Regions already marked live and visible only await cleanup, so they are cleared without
        // any lookups.
        if (regionRecord.phase() == RegionPhase.LIVE_VISIBLE_PENDING_CLEANUP) {
            return true;
        }

        SimulatedBuildingRecord simulatedRecord = regionRecord.simulationBuildingId() == null
                ? null
                : simulatedBuildingRegistry.get(regionRecord.simulationBuildingId());
        UUID activeWorldTaskId = regionRecord.activeWorldTaskId() != null
                ? regionRecord.activeWorldTaskId()
                : (simulatedRecord == null ? null : simulatedRecord.activeWorldTaskId());
        UUID realBuildingId = regionRecord.realBuildingId() != null
                ? regionRecord.realBuildingId()
                : (simulatedRecord == null ? null : simulatedRecord.realBuildingId());

        if (activeWorldTaskId == null && realBuildingId == null) {
            return true;
        }
        if (level == null || !regionRecord.dimension().equals(level.dimension())) {
            return false;
        }

        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        // A null status falls through to the real building check rather than clearing the region.
        if (activeWorldTaskId != null) {
            BuildingTaskManager.BuildingTaskStatus status = taskManager.getTaskStatus(activeWorldTaskId);
            if (status != null) {
                return shouldClearForWorldDriverState(
                        true,
                        status.completed,
                        status.failed,
                        status.progress,
                        true,
                        regionRecord.frozenSimulationProgress()
                );
            }
        }

        if (realBuildingId != null) {
            // A missing building clears the region whatever the task manager reports as its
            // progress.
            boolean worldBuildingPresent = PlacedBuildingRegistry.get(level).getBuilding(realBuildingId) != null;
            float worldProgress = taskManager.getProgressForBuilding(realBuildingId);
            return shouldClearForWorldDriverState(
                    false,
                    false,
                    false,
                    worldProgress,
                    worldBuildingPresent,
                    regionRecord.frozenSimulationProgress()
            );
        }

        // Reached only when a task id has no status and there is no real building id.
        return true;
    }

    /**
     * Returns the placement's required chunk keys in their order, or just the anchor chunk when
     * there are none; a null placement yields an empty set.
     */
    private static Set<Long> collectRelatedChunks(SimulatedBuildingPlacement placement) {
        LinkedHashSet<Long> chunkKeys = new LinkedHashSet<>();
        if (placement == null) {
            return chunkKeys;
        }
        chunkKeys.addAll(placement.requiredChunks());

        if (chunkKeys.isEmpty()) {
            chunkKeys.add(placement.anchorChunk().toLong());
        }
        return chunkKeys;
    }

    /**
     * Takes the larger of simulated and effective progress and clamps it to 0..1. For example, 0.4
     * and 1.2 give 1.0, while -0.5 and -0.2 give 0.0.
     */
    private static float freezeProgress(SimulatedBuildingRecord record) {
        if (record == null) {
            return 0.0f;
        }
        float progress = Math.max(record.simulatedProgress(), record.effectiveProgress());
        if (progress < 0.0f) {
            return 0.0f;
        }
        if (progress > 1.0f) {
            return 1.0f;
        }
        return progress;
    }

    /**
     * Package-visible so the rule can be checked without a level. With task state, the region
     * clears on failure, on completion, or when clamped progress reaches 1. Without task state, a
     * missing building clears it and a present one clears only at full progress. For example, a
     * running task at 0.6 keeps the region, while a reported 1.3 clamps to 1.0 and clears it.
     */
    static boolean shouldClearForWorldDriverState(boolean hasTaskState,
                                                  boolean taskCompleted,
                                                  boolean taskFailed,
                                                  float worldProgress,
                                                  boolean worldBuildingPresent,
                                                  float frozenSimulationProgress) {
        float clampedWorldProgress = clampProgress(worldProgress);
        if (hasTaskState) {
            return taskFailed || taskCompleted || clampedWorldProgress >= 1.0f;
        }
        if (!worldBuildingPresent) {
            return true;
        }
        return clampedWorldProgress >= 1.0f;
    }

    /**
     * Clamps to 0..1 so values past full still count as complete and negatives count as none.
     */
    private static float clampProgress(float progress) {
        if (progress <= 0.0f) {
            return 0.0f;
        }
        if (progress >= 1.0f) {
            return 1.0f;
        }
        return progress;
    }

    /**
     * The per-region clear decision that tick consults; the default is shouldClearRegion.
     */
    @FunctionalInterface
    interface RegionVisibilityResolver {
        boolean shouldClear(ServerLevel level, HYWGenerationRegionRecord regionRecord);
    }
}
