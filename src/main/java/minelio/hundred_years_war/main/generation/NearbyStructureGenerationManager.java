package minelio.hundred_years_war.main.generation;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.materialization.StructureGenerationHiddenRegionFactory;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Generates the grid structures near players, one level at a time.
 *
 * <p>The structure grid (see {@link StructureLocationGenerator}) may place one template in each
 * cell. When players observe chunks, or chunks become full, the cells around them are looked at
 * once: a cell with a structure that was never attempted gets a simulated building record, a
 * hidden region (its chunks stay out of view while it is built) and a world building task that
 * builds it at catch-up speed. Each check afterwards (a chunk becoming full, a visibility update)
 * follows the tasks: a completed task marks the cell completed and shows its chunks again, a
 * failed one marks the cell failed for good. The cell records live in
 * {@link StructurePositionGenerationRegistry}, so a cell is never attempted twice.
 *
 * <p>Everything here runs on the server thread.
 */
public final class NearbyStructureGenerationManager {
    /** Not synchronized: used from the server thread only. */
    private static final Map<ServerLevel, NearbyStructureGenerationManager> INSTANCES = new IdentityHashMap<>();
    /** The name the building tasks are started under. */
    private static final String TASK_OWNER = "hyw_structure_generation";
    /** Cells within this many cells of an observed chunk's cell are looked at. */
    private static final int CELL_NEIGHBOURHOOD = 1;

    private static volatile boolean flowTimingLoggingEnabled;

    private final ServerLevel level;
    /** Active generations by hidden region id. */
    private final Map<UUID, ActiveGeneration> activeByRegion = new LinkedHashMap<>();
    /** Grid cells already looked at since the level was loaded (attempted or empty). */
    private final LongSet evaluatedCells = new LongOpenHashSet();
    /** Chunks players have seen. */
    private final LongSet observedChunks = new LongOpenHashSet();
    private final Set<UUID> attemptDebugPlayers = new HashSet<>();
    @Nullable
    private StructurePositionResolver resolver;

    private record ActiveGeneration(long gridKey, UUID regionId, UUID simulationBuildingId, UUID taskId, String templateId,
                                    BlockPos position, Set<Long> hiddenChunks) {
    }

    private NearbyStructureGenerationManager(ServerLevel level) {
        this.level = level;
        // After a restart, the cells still being built are followed again from their saved records.
        for (StructurePositionGenerationRecord record : StructurePositionGenerationRegistry.get(level).getAllRecords()) {
            if (record.state() == StructurePositionGenerationState.IN_PROGRESS
                    && record.regionId() != null && record.activeWorldTaskId() != null) {
                HYWGenerationRegionRecord region = HYWGenerationRegionManager.get(level).get(record.regionId());
                Set<Long> hidden = region != null ? region.hiddenChunks() : record.relatedChunks();
                activeByRegion.put(record.regionId(), new ActiveGeneration(record.gridKey(), record.regionId(),
                        record.simulationBuildingId(), record.activeWorldTaskId(),
                        record.position() == null ? "" : record.position().getTemplateId(),
                        record.position() == null ? BlockPos.ZERO : record.position().getPosition(),
                        hidden == null ? Set.of() : Set.copyOf(hidden)));
            }
        }
    }

    public static NearbyStructureGenerationManager get(ServerLevel level) {
        return INSTANCES.computeIfAbsent(level, NearbyStructureGenerationManager::new);
    }

    /** Forgets every level's manager (server stop); saved records stay in their registries. */
    public static void clearAll() {
        INSTANCES.clear();
    }

    /** Whether the region is one this level's manager is still building (so others leave it alone). */
    public static boolean ownsActiveRegion(ServerLevel level, UUID regionId) {
        NearbyStructureGenerationManager manager = level == null ? null : INSTANCES.get(level);
        return manager != null && regionId != null && manager.activeByRegion.containsKey(regionId);
    }

    public static void setFlowTimingLoggingEnabled(boolean enabled) {
        flowTimingLoggingEnabled = enabled;
    }

    public static boolean isFlowTimingLoggingEnabled() {
        return flowTimingLoggingEnabled;
    }

    public void setStructureAttemptDebugEnabled(ServerPlayer player, boolean enabled) {
        if (enabled) {
            attemptDebugPlayers.add(player.getUUID());
        } else {
            attemptDebugPlayers.remove(player.getUUID());
        }
    }

    public boolean isStructureAttemptDebugEnabled(ServerPlayer player) {
        return attemptDebugPlayers.contains(player.getUUID());
    }

    // ==================== Triggers ====================

    /** A player saw this chunk: the grid cells around it are looked at. */
    public void markChunkObserved(ChunkPos chunkPos) {
        if (chunkPos == null || !observedChunks.add(chunkPos.toLong())) {
            return;
        }
        evaluateCellsAround(chunkPos, level.getGameTime());
    }

    /** A chunk reached full status: tasks are followed, and the cells around it are looked at. */
    public void onChunkBecameFull(ServerLevel level, ChunkPos chunkPos, long now) {
        updateActiveGenerations(now);
        if (chunkPos != null) {
            evaluateCellsAround(chunkPos, now);
        }
    }

    private void evaluateCellsAround(ChunkPos chunkPos, long now) {
        if (!ServerModConfig.INSTANCE.isEnableNearStructureGeneration()
                || !GenerationScope.shouldAffectWorldChunk(level, chunkPos)) {
            return;
        }
        int gridSize = StructureLocationGenerator.getGridSize();
        int cellX = Math.floorDiv(chunkPos.getMiddleBlockX(), gridSize);
        int cellZ = Math.floorDiv(chunkPos.getMiddleBlockZ(), gridSize);
        for (int dx = -CELL_NEIGHBOURHOOD; dx <= CELL_NEIGHBOURHOOD; dx++) {
            for (int dz = -CELL_NEIGHBOURHOOD; dz <= CELL_NEIGHBOURHOOD; dz++) {
                long gridKey = gridKey(cellX + dx, cellZ + dz);
                if (evaluatedCells.add(gridKey)) {
                    tryStartGeneration(cellX + dx, cellZ + dz, gridKey, now);
                }
            }
        }
    }

    private StructurePositionResolver resolver() {
        if (resolver == null) {
            resolver = new StructurePositionResolver(level);
        }
        return resolver;
    }

    private static long gridKey(int gridX, int gridZ) {
        return ChunkPos.asLong(gridX, gridZ);
    }

    // ==================== Starting ====================

    private void tryStartGeneration(int gridX, int gridZ, long gridKey, long now) {
        long startedAt = System.nanoTime();
        StructurePositionGenerationRegistry registry = StructurePositionGenerationRegistry.get(level);
        if (registry.hasAttempted(gridKey) || registry.isBlocked(gridKey)) {
            return;
        }
        if (!resolver().mayHaveStructureAt(gridX, gridZ)) {
            return;
        }
        StructurePosition position = resolver().getStructureAt(gridX, gridZ);
        if (position == null || !GenerationScope.shouldAffectWorldBlock(level, position.getPosition())) {
            return;
        }

        String templateId = position.getTemplateId();
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(templateId);
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(templateId);
        if (metadata == null || template == null) {
            reportAttempt("unknown template " + templateId, position);
            return;
        }

        BlockPos entrance = resolveEntrance(position, metadata);
        if (entrance == null) {
            registry.markFailedPermanent(gridKey, position, Set.of(), "no_ground_in_height_range", now);
            reportAttempt("no ground between the template's generation heights", position);
            return;
        }

        List<ChunkPos> coverage = StructurePlacementHelper.computeChunkCoverage(
                position.getAnchorX(), position.getAnchorZ(), position.getRotation(), metadata, template);
        Set<Long> relatedChunks = new LinkedHashSet<>();
        for (ChunkPos chunk : coverage) {
            relatedChunks.add(chunk.toLong());
        }
        ChunkPos anchorChunk = new ChunkPos(entrance);
        relatedChunks.add(anchorChunk.toLong());

        UUID regionId = UUID.randomUUID();
        UUID simulationBuildingId = UUID.randomUUID();
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        HYWGenerationRegionRecord region = StructureGenerationHiddenRegionFactory.create(
                regionId, level.dimension(), entrance, anchorChunk, coverage, now);
        regionManager.upsert(region);

        SimulatedBuildingRegistry simulatedRegistry = SimulatedBuildingRegistry.get(level);
        SimulatedBuildingRecord simulated = NearbyStructureSimulationRecordFactory.createInitialRecord(
                simulationBuildingId, templateId, level.dimension(), region.placement(), now);
        simulatedRegistry.upsert(simulated);
        registry.markInProgress(gridKey, position, relatedChunks, simulationBuildingId, regionId, now);

        long buildTimeSeconds = NearbyStructureGenerationBuildTimePolicy.calculateCatchUpBuildTimeSeconds(metadata.getTotalBlocks());
        UUID taskId = BuildingTaskManager.get(level).addTaskWithTemplateAsync(templateId, template, entrance,
                position.getRotation(), 0.0F, buildTimeSeconds, TASK_OWNER,
                metadata.getConnectionLayerDepth() > 0, true, false, false, true, level);
        if (taskId == null) {
            regionManager.remove(regionId);
            simulatedRegistry.remove(simulationBuildingId);
            registry.markFailedPermanent(gridKey, "world_task_not_created", now);
            reportAttempt("the building task could not be created", position);
            return;
        }

        registry.bindWorldDriver(gridKey, null, taskId, now);
        regionManager.upsert(StructureGenerationHiddenRegionFactory.bindWorldDriver(region, null, taskId, now));
        simulatedRegistry.upsert(NearbyStructureSimulationRecordFactory.bindWorldTask(
                simulated, region.placement(), null, taskId, null, now));
        activeByRegion.put(regionId, new ActiveGeneration(gridKey, regionId, simulationBuildingId, taskId, templateId,
                entrance, Set.copyOf(region.hiddenChunks())));

        reportAttempt("started " + templateId + " at " + entrance.toShortString(), position);
        if (flowTimingLoggingEnabled) {
            HywLogger.LOGGER.info("Nearby structure {} at cell ({}, {}) started in {} ms", templateId, gridX, gridZ,
                    (System.nanoTime() - startedAt) / 1_000_000.0);
        }
    }

    /**
     * The entrance stands on the ground at the structure's column: the first free block above the
     * surface, kept within the template's generation heights. Null when the surface is outside them.
     */
    @Nullable
    private BlockPos resolveEntrance(StructurePosition position, TemplateMetadata metadata) {
        BlockPos pos = position.getPosition();
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        int minY = Math.max(level.getMinBuildHeight(), metadata.getMinGenerationHeight());
        int maxY = Math.min(level.getMaxBuildHeight() - 1, metadata.getMaxGenerationHeight());
        if (minY > maxY) {
            return null;
        }
        if (metadata.isGenerateOnSurface() && (surfaceY < minY || surfaceY > maxY)) {
            return null;
        }
        return new BlockPos(pos.getX(), Mth.clamp(surfaceY, minY, maxY), pos.getZ());
    }

    private void reportAttempt(String message, StructurePosition position) {
        if (attemptDebugPlayers.isEmpty()) {
            return;
        }
        Component text = Component.literal("[HYW structures] cell at " + position.getAnchorX() + ", "
                + position.getAnchorZ() + ": " + message);
        for (ServerPlayer player : level.players()) {
            if (attemptDebugPlayers.contains(player.getUUID())) {
                player.sendSystemMessage(text);
            }
        }
    }

    // ==================== Following ====================

    /** Ends the generations whose task completed or failed (or is gone). */
    private void updateActiveGenerations(long now) {
        if (activeByRegion.isEmpty()) {
            return;
        }
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        for (ActiveGeneration generation : List.copyOf(activeByRegion.values())) {
            BuildingTaskManager.BuildingTaskStatus status = taskManager.getTaskStatus(generation.taskId());
            if (status != null && !status.completed && !status.failed) {
                continue;
            }
            boolean completed = status != null && status.completed;
            StructurePositionGenerationRegistry registry = StructurePositionGenerationRegistry.get(level);
            if (completed) {
                registry.markCompleted(generation.gridKey(), now);
            } else {
                String reason = status == null ? "world_task_missing"
                        : (status.failureReason == null || status.failureReason.isEmpty() ? "world_task_failed" : status.failureReason);
                registry.markFailedPermanent(generation.gridKey(), reason, now);
            }
            finish(generation);
            if (flowTimingLoggingEnabled) {
                HywLogger.LOGGER.info("Nearby structure {} at {} {}", generation.templateId(),
                        generation.position().toShortString(), completed ? "completed" : "failed");
            }
        }
    }

    /** Shows the region's chunks again and drops the simulated record. */
    private void finish(ActiveGeneration generation) {
        activeByRegion.remove(generation.regionId());
        HYWGenerationRegionManager.get(level).remove(generation.regionId());
        SimulatedBuildingRegistry.get(level).remove(generation.simulationBuildingId());
    }

    // ==================== Queries ====================

    /**
     * How far a player at the centre may see without looking into a structure still being built:
     * for every hidden chunk of an active generation within the view distance, a wall is put on the
     * side of the centre it lies on (the side of its larger offset), just before it. Unbounded when
     * nothing is being built nearby.
     */
    public ChunkVisibilityBounds getCertifiedVisibilityBounds(ServerLevel level, ChunkPos center, int viewDistance) {
        updateActiveGenerations(level.getGameTime());
        if (center == null || activeByRegion.isEmpty()) {
            return ChunkVisibilityBounds.UNBOUNDED;
        }
        Integer west = null;
        Integer east = null;
        Integer north = null;
        Integer south = null;
        int radius = Math.max(0, viewDistance);
        for (ActiveGeneration generation : activeByRegion.values()) {
            for (long chunkKey : generation.hiddenChunks()) {
                int x = ChunkPos.getX(chunkKey);
                int z = ChunkPos.getZ(chunkKey);
                int dx = x - center.x;
                int dz = z - center.z;
                if (Math.abs(dx) > radius || Math.abs(dz) > radius || (dx == 0 && dz == 0)) {
                    continue;
                }
                if (Math.abs(dx) >= Math.abs(dz)) {
                    if (dx > 0) {
                        east = east == null ? x : Math.min(east, x);
                    } else {
                        west = west == null ? x + 1 : Math.max(west, x + 1);
                    }
                } else if (dz > 0) {
                    south = south == null ? z : Math.min(south, z);
                } else {
                    north = north == null ? z + 1 : Math.max(north, z + 1);
                }
            }
        }
        if (west == null && east == null && north == null && south == null) {
            return ChunkVisibilityBounds.UNBOUNDED;
        }
        return new ChunkVisibilityBounds(west, east, north, south);
    }

    /**
     * The nearest grid structure of a template within the given number of chunks of the origin
     * (like the game's locate), searched ring by ring over the grid cells that reach that far,
     * off the server thread. Completes with null when none is found.
     */
    public CompletableFuture<BlockPos> locate(ServerLevel level, String templateId, BlockPos origin, int radiusChunks) {
        StructurePositionResolver searchResolver = resolver();
        int gridSize = StructureLocationGenerator.getGridSize();
        int originCellX = Math.floorDiv(origin.getX(), gridSize);
        int originCellZ = Math.floorDiv(origin.getZ(), gridSize);
        int maxCells = Mth.positiveCeilDiv(Math.max(0, radiusChunks) * 16, gridSize);
        ChunkPos originChunk = new ChunkPos(origin);
        return CompletableFuture.supplyAsync(() -> {
            for (int ring = 0; ring <= Math.max(0, maxCells); ring++) {
                BlockPos best = null;
                double bestDistance = Double.MAX_VALUE;
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                            continue;
                        }
                        int cellX = originCellX + dx;
                        int cellZ = originCellZ + dz;
                        if (!searchResolver.mayHaveStructureAt(cellX, cellZ)) {
                            continue;
                        }
                        StructurePosition position = searchResolver.getStructureAt(cellX, cellZ);
                        if (position == null || !templateId.equals(position.getTemplateId())) {
                            continue;
                        }
                        BlockPos found = new BlockPos(position.getPosition().getX(), origin.getY(), position.getPosition().getZ());
                        if (new ChunkPos(found).getChessboardDistance(originChunk) > radiusChunks) {
                            continue;
                        }
                        double distance = found.distSqr(origin);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = found;
                        }
                    }
                }
                if (best != null) {
                    return best;
                }
            }
            return null;
        });
    }

    /**
     * Debug reset: cancels every active generation's task, marks its cell failed, drops its
     * region and simulated record, and forgets which chunks and cells were seen. Returns the number
     * of cells (position slots) cleared.
     */
    public int clearAllGenerationStateForDebug(ServerLevel level, long now) {
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        StructurePositionGenerationRegistry registry = StructurePositionGenerationRegistry.get(level);
        List<ActiveGeneration> generations = new ArrayList<>(activeByRegion.values());
        for (ActiveGeneration generation : generations) {
            taskManager.cancelTask(level, generation.taskId());
            registry.markFailedPermanent(generation.gridKey(), "cleared_for_debug", now);
            finish(generation);
        }
        evaluatedCells.clear();
        observedChunks.clear();
        return generations.size();
    }
}
