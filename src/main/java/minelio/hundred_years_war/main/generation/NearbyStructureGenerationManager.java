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
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.materialization.MaterializationStateMachine;
import minelio.hundred_years_war.main.generation.materialization.RegionPhase;
import minelio.hundred_years_war.main.generation.materialization.StructureGenerationHiddenRegionFactory;
import minelio.hundred_years_war.main.generation.probe.ProbeContext;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.generation.probe.StructureProbeContextFactory;
import minelio.hundred_years_war.main.generation.probe.StructureProbeManager;
import minelio.hundred_years_war.main.generation.probe.StructureProbeTask;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService.TerrainMode;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.HywNaturalGenerationLightCompletePacket;
import minelio.hundred_years_war.main.network.packets.StructureAttemptDebugPacket;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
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
 * once: a cell with a structure that was never attempted gets a simulated building record and a
 * hidden region (its chunks stay out of view while it is probed and built), and is probed
 * ({@link StructureProbeManager}); a failed probe marks the cell failed with the probe's reason,
 * a passed one starts a world building task that builds it at catch-up speed. Each check
 * afterwards (a chunk becoming full, a visibility update) follows the tasks and moves the regions
 * through their phases: a completed task marks the cell completed and shows its chunks again, a
 * failed one marks the cell failed for good. The cell records live in
 * {@link StructurePositionGenerationRegistry}, so a cell is never attempted twice.
 *
 * <p>Everything here runs on the server thread.
 */
public final class NearbyStructureGenerationManager {
    /** Not synchronized: used from the server thread only. */
    private static final Map<ServerLevel, NearbyStructureGenerationManager> INSTANCES = new IdentityHashMap<>();
    /** The name the building tasks are started under. */
    private static final String TASK_OWNER = "SYSTEM";
    /** Cells within this many cells of an observed chunk's cell are looked at. */
    private static final int CELL_NEIGHBOURHOOD = 1;

    /**
     * Volatile so a change made by a command is seen by the code reading it, with no locking.
     */
    private static volatile boolean flowTimingLoggingEnabled;

    private final ServerLevel level;
    /** Active generations by hidden region id. */
    private final Map<UUID, ActiveGeneration> activeByRegion = new LinkedHashMap<>();
    /** Grid cells already looked at since the level was loaded (attempted or empty). */
    private final LongSet evaluatedCells = new LongOpenHashSet();
    /** Chunks players have seen. */
    private final LongSet observedChunks = new LongOpenHashSet();
    private final Set<UUID> attemptDebugPlayers = new HashSet<>();
    private final StructureProbeManager probeManager = new StructureProbeManager();
    /**
     * Built on first use and kept for the life of this manager.
     */
    @Nullable
    private StructurePositionResolver resolver;

    private record ActiveGeneration(long gridKey, UUID regionId, UUID simulationBuildingId, UUID taskId, String templateId,
                                    BlockPos position, Set<Long> hiddenChunks) {
    }

    private NearbyStructureGenerationManager(ServerLevel level) {
        this.level = level;
        // After a restart, the cells still being built are followed again from their saved records.
        for (StructurePositionGenerationRecord record : StructurePositionGenerationRegistry.get(level).getAllRecords()) {
            // Only in-progress records bound to both a region and a world task can be followed;
            // all other records are left as saved.
            if (record.state() == StructurePositionGenerationState.IN_PROGRESS
                    && record.regionId() != null && record.activeWorldTaskId() != null) {
                HYWGenerationRegionRecord region = HYWGenerationRegionManager.get(level).get(record.regionId());
                // Uses the region's own hidden chunks while the region still exists, else the
                // chunks saved with the record.
                Set<Long> hidden = region != null ? region.hiddenChunks() : record.relatedChunks();
                // A missing position gives an empty template id and the origin; those two fields
                // are only used in log lines.
                activeByRegion.put(record.regionId(), new ActiveGeneration(record.gridKey(), record.regionId(),
                        record.simulationBuildingId(), record.activeWorldTaskId(),
                        record.position() == null ? "" : record.position().getTemplateId(),
                        record.position() == null ? BlockPos.ZERO : record.position().getPosition(),
                        hidden == null ? Set.of() : Set.copyOf(hidden)));
            }
        }
    }

    public static NearbyStructureGenerationManager get(ServerLevel level) {
        // One manager per level, compared by identity. Creating it also rebuilds the generations
        // it follows from saved records.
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
        // The boxes are sent right away; an empty list is sent when switching off, so the client
        // drops its boxes.
        sendAttemptDebug(player, enabled);
    }

    public boolean isStructureAttemptDebugEnabled(ServerPlayer player) {
        return attemptDebugPlayers.contains(player.getUUID());
    }

    // ==================== Triggers ====================

    /** A player saw this chunk: the grid cells around it are looked at. */
    public void markChunkObserved(ChunkPos chunkPos) {
        // Each chunk triggers evaluation at most once per manager, because add returns false for a
        // chunk already seen.
        if (chunkPos == null || !observedChunks.add(chunkPos.toLong())) {
            return;
        }
        evaluateCellsAround(chunkPos, level.getGameTime());
    }

    /** A chunk reached full status: tasks are followed, and the cells around it are looked at. */
    public void onChunkBecameFull(ServerLevel level, ChunkPos chunkPos, long now) {
        // Tasks are followed before new cells are looked at.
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
        // The cell comes from the chunk's middle block. With a grid size of 512, chunk 32 (middle
        // x 520) is in cell 1, and chunk -1 (middle x -8) is in cell -1 thanks to floorDiv.
        int cellX = Math.floorDiv(chunkPos.getMiddleBlockX(), gridSize);
        int cellZ = Math.floorDiv(chunkPos.getMiddleBlockZ(), gridSize);
        // A 3×3 block: the cell itself and its eight neighbours.
        for (int dx = -CELL_NEIGHBOURHOOD; dx <= CELL_NEIGHBOURHOOD; dx++) {
            for (int dz = -CELL_NEIGHBOURHOOD; dz <= CELL_NEIGHBOURHOOD; dz++) {
                long gridKey = gridKey(cellX + dx, cellZ + dz);
                // A cell is looked at once per manager, even when it holds nothing; only the debug
                // reset forgets it.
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

    /**
     * Cells are packed the same way as chunk coordinates, x in the low 32 bits and z in the high
     * 32, so ChunkPos.getX and getZ decode them.
     */
    private static long gridKey(int gridX, int gridZ) {
        return ChunkPos.asLong(gridX, gridZ);
    }

    // ==================== Starting ====================

    private void tryStartGeneration(int gridX, int gridZ, long gridKey, long now) {
        // Taken before the async scans, so the logged time includes their wait.
        long startedAt = System.nanoTime();
        StructurePositionGenerationRegistry registry = StructurePositionGenerationRegistry.get(level);
        // The saved registry, not evaluatedCells, keeps a cell from being attempted again after a
        // restart.
        if (registry.hasAttempted(gridKey) || registry.isBlocked(gridKey)) {
            return;
        }
        // The cheap check comes first, so the full position is resolved only where a structure may
        // be.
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
        // An unknown template is reported but not recorded, so a restart looks at the cell again.
        if (metadata == null || template == null) {
            reportAttempt("unknown template " + templateId, position);
            return;
        }

        BlockPos entrance = resolveEntrance(position, metadata);
        if (entrance == null) {
            // Missing ground fails the cell for good, with no related chunks.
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
        // The entrance chunk is added as well; the set drops it when the coverage already contains
        // it.
        ChunkPos anchorChunk = new ChunkPos(entrance);
        relatedChunks.add(anchorChunk.toLong());

        // Which chunks were saved as generated, and which are generated or loaded now, are read
        // without blocking; the probe follows on the server thread.
        StructurePositionProbeStrategy.scanSavedGeneratedChunks(level, coverage)
                .thenAcceptBothAsync(StructurePositionProbeStrategy.scanGeneratedChunks(level, coverage),
                        (savedChunks, generatedChunks) -> probeAndStart(gridKey, position, metadata, template, entrance,
                                coverage, relatedChunks, savedChunks, generatedChunks, startedAt),
                        level.getServer())
                .exceptionally(error -> {
                    HywLogger.LOGGER.warn("Nearby structure at cell ({}, {}) could not be probed", gridX, gridZ, error);
                    return null;
                });
    }

    /**
     * A cell whose chunks were all saved as generated lies on existing terrain and is left alone.
     * Otherwise the cell gets its hidden region and simulated record and is probed: its generated
     * chunks from the world (those not loaded are held loaded for the probe), the others from noise,
     * and the simulated buildings reserving a chunk of its footprint as collisions. A passed probe
     * starts the building task.
     */
    private void probeAndStart(long gridKey, StructurePosition position, TemplateMetadata metadata,
                               HywStructureTemplate template, BlockPos entrance, List<ChunkPos> coverage,
                               Set<Long> relatedChunks, Map<Long, Boolean> savedChunks,
                               Map<Long, Boolean> generatedChunks, long startedAt) {
        long now = level.getGameTime();
        StructurePositionGenerationRegistry registry = StructurePositionGenerationRegistry.get(level);
        // Checked again because the scans ran async and the cell may have been recorded in the
        // meantime.
        if (registry.hasAttempted(gridKey)) {
            return;
        }
        // A chunk missing from the map counts as not saved, so one unsaved chunk is enough to go
        // ahead. An empty coverage counts as all saved.
        if (coverage.stream().allMatch(chunk -> Boolean.TRUE.equals(savedChunks.get(chunk.toLong())))) {
            registry.markIgnoredExistingTerrain(gridKey, position, relatedChunks, "existing_terrain", now);
            reportAttempt("left alone: its chunks were generated before", position);
            return;
        }
        String templateId = position.getTemplateId();
        ChunkPos anchorChunk = new ChunkPos(entrance);
        SimulatedBuildingRegistry simulatedRegistry = SimulatedBuildingRegistry.get(level);
        List<SimulatedBuildingRecord> simulatedConflicts = new ArrayList<>();
        // The reserving buildings are gathered only when the footprint touches a reserved chunk. A
        // building reserving several of these chunks is added once per chunk.
        if (StructureFootprintConflictDetector.intersectsAny(coverage, simulatedRegistry::hasChunkReservation)) {
            for (ChunkPos chunk : coverage) {
                simulatedConflicts.addAll(simulatedRegistry.getByChunk(chunk.toLong()));
            }
        }

        // Fresh ids for each attempt. The region and simulated record are saved before probing, so
        // the chunks are hidden while the probe runs.
        UUID regionId = UUID.randomUUID();
        UUID simulationBuildingId = UUID.randomUUID();
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        HYWGenerationRegionRecord region = StructureGenerationHiddenRegionFactory.create(
                regionId, level.dimension(), entrance, anchorChunk, coverage, now);
        regionManager.upsert(region);

        StructurePlacementHelper.PlacementBounds bounds = StructurePlacementHelper.computePlacementBounds(
                entrance, position.getRotation(), template);
        SimulatedBuildingPlacement placement = new SimulatedBuildingPlacement(entrance, position.getRotation(),
                bounds.minPos(), bounds.maxPos(), anchorChunk, relatedChunks);
        SimulatedBuildingRecord simulated = NearbyStructureSimulationRecordFactory.createInitialRecord(
                simulationBuildingId, templateId, level.dimension(), placement, now);
        simulatedRegistry.upsert(simulated);
        // The cell is marked in progress before the probe; a failed probe then overwrites this
        // with failed.
        registry.markInProgress(gridKey, position, relatedChunks, simulationBuildingId, regionId, now);
        registry.recordAttemptedPlacement(gridKey, placement, now);

        // A chunk counts as loaded when getChunkNow returns it, which does not load anything.
        StructurePositionProbeStrategy strategy = StructurePositionProbeStrategy.resolve(coverage,
                chunk -> Boolean.TRUE.equals(generatedChunks.get(chunk.toLong())),
                chunk -> level.getChunkSource().getChunkNow(chunk.x, chunk.z) != null);
        ProbeContext context = StructureProbeContextFactory.create(templateId, level.dimension(), placement,
                SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM, ProbeContext.ProbeKind.PROBE_THEN_MATERIALIZE,
                metadata, template, strategy.chunkModes());
        // The probe runs synchronously here, but it is still registered, marked running and
        // completed so probeManager keeps its record.
        StructureProbeTask probeTask = probeManager.createProbeThenMaterializeTask(simulationBuildingId, context, now);
        probeManager.markRunning(probeTask.taskId(), now);
        ProbeResult result = probe(probeTask.taskId(), context, template, strategy, simulatedConflicts);
        probeManager.complete(probeTask.taskId(), result, now);
        // On failure, the region and simulated record are removed, so the chunks show again, and
        // the cell fails for good.
        if (result.failed()) {
            regionManager.remove(regionId);
            simulatedRegistry.remove(simulationBuildingId);
            registry.markFailedPermanent(gridKey, result.failureReason().name(), now);
            reportAttempt("refused by the probe: " + result.failureReason() + " " + result.details(), position);
            return;
        }
        // The region advances only after the probe has passed.
        region = advanceRegion(region, MaterializationStateMachine::onProbePassed, now);

        // The build time comes from the template's total block count.
        long buildTimeSeconds = NearbyStructureGenerationBuildTimePolicy.calculateCatchUpBuildTimeSeconds(metadata.getTotalBlocks());
        UUID taskId = BuildingTaskManager.get(level).addTaskWithTemplateAsync(templateId, template, entrance,
                position.getRotation(), 0.0F, buildTimeSeconds, TASK_OWNER,
                metadata.getConnectionLayerDepth() > 0, true, false, false, true, level);
        // A null id means no task was created; this is undone the same way as a failed probe.
        if (taskId == null) {
            regionManager.remove(regionId);
            simulatedRegistry.remove(simulationBuildingId);
            registry.markFailedPermanent(gridKey, "world_task_not_created", now);
            reportAttempt("the building task could not be created", position);
            return;
        }

        // The task id is bound to the cell, the region and the simulated record. This lets all
        // three be followed, and lets the constructor rebuild the generation after a restart.
        registry.bindWorldDriver(gridKey, null, taskId, now);
        regionManager.upsert(StructureGenerationHiddenRegionFactory.bindWorldDriver(region, null, taskId, now));
        simulatedRegistry.upsert(NearbyStructureSimulationRecordFactory.bindWorldTask(
                simulated, result.placement(), null, taskId, result.save(), now));
        // The hidden chunks are copied so the visibility bounds read a fixed set.
        activeByRegion.put(regionId, new ActiveGeneration(gridKey, regionId, simulationBuildingId, taskId, templateId,
                entrance, Set.copyOf(region.hiddenChunks())));

        reportAttempt("started " + templateId + " at " + entrance.toShortString(), position);
        if (flowTimingLoggingEnabled) {
            // Nanoseconds divided by 1_000_000.0 gives milliseconds: 2_500_000 ns is logged as
            // 2.5.
            HywLogger.LOGGER.info("Nearby structure {} at cell {} started in {} ms", templateId, ChunkPos.getX(gridKey) + ", "
                    + ChunkPos.getZ(gridKey), (System.nanoTime() - startedAt) / 1_000_000.0);
        }
    }

    /**
     * Runs the first commit's probe stage: all from the world when every chunk is generated,
     * through the prepared hybrid snapshot (noise for the chunks not generated) otherwise. Chunks
     * generated but not loaded are requested for the probe and released after it.
     */
    private ProbeResult probe(UUID probeId, ProbeContext context, HywStructureTemplate template,
                              StructurePositionProbeStrategy strategy, List<SimulatedBuildingRecord> simulatedConflicts) {
        // Only chunks that are generated but not loaded are held loaded for the probe.
        List<ChunkPos> probeChunks = new ArrayList<>();
        for (Map.Entry<Long, TerrainMode> entry : strategy.chunkModes().entrySet()) {
            if (entry.getValue() == TerrainMode.GENERATED_BUT_FORCE_LOAD_FOR_PROBE) {
                probeChunks.add(new ChunkPos(entry.getKey()));
            }
        }
        if (strategy.requiresLoadedRealProbe()) {
            HywChunkManager.get(level).requestProbeChunks(probeId, probeChunks);
        }
        try {
            if (!strategy.useNoiseSimulation()) {
                return probeManager.probeProfiled(level, context, simulatedConflicts, List.of()).result();
            }
            StructureProbeManager.CompletedLoadedSnapshot snapshot = probeManager.completeLoadedSnapshotProfiled(context,
                    probeManager.prepareHybridSnapshotProfiled(level, context, template));
            return probeManager.validateProfiled(context, snapshot.terrainSnapshot(), snapshot.structureConflicts(),
                    simulatedConflicts, List.of()).result();
        } finally {
            // Released in finally, so the held chunks are let go even when the probe throws.
            if (strategy.requiresLoadedRealProbe()) {
                HywChunkManager.get(level).releaseProbeChunks(probeId);
            }
        }
    }

    /** The region after one event of its state machine; the region manager hides, shows and loads its chunks by phase. */
    private HYWGenerationRegionRecord advanceRegion(HYWGenerationRegionRecord region,
                                                    Consumer<MaterializationStateMachine> event, long now) {
        // Each event produces a new record that replaces the saved one; the old record is left
        // unchanged.
        MaterializationStateMachine machine = MaterializationStateMachine.load(region.phase(), region.frozenSimulationProgress());
        event.accept(machine);
        HYWGenerationRegionRecord next = new HYWGenerationRegionRecord(region.regionId(), region.simulationBuildingId(),
                region.dimension(), machine.phase(), region.placement(), region.hiddenChunks(),
                machine.frozenSimulationProgress(), region.realBuildingId(), region.activeWorldTaskId(),
                region.createdAt(), now);
        HYWGenerationRegionManager.get(level).upsert(next);
        return next;
    }

    /**
     * The entrance stands on the ground at the structure's column: the first free block above the
     * surface, kept within the template's generation heights. Null when the surface is outside them.
     */
    @Nullable
    private BlockPos resolveEntrance(StructurePosition position, TemplateMetadata metadata) {
        BlockPos pos = position.getPosition();
        // The top of the surface ignoring leaves, i.e. the first free block above the ground.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        // The template's heights are cut to the level's limits. Max build height is exclusive,
        // hence the -1: a 60..400 template in a level spanning -64..320 gives 60..319.
        int minY = Math.max(level.getMinBuildHeight(), metadata.getMinGenerationHeight());
        int maxY = Math.min(level.getMaxBuildHeight() - 1, metadata.getMaxGenerationHeight());
        // The template's heights lie entirely outside the level.
        if (minY > maxY) {
            return null;
        }
        // A surface template must find ground inside the range; any other template is clamped into
        // it, so a surface at 50 with a range of 60..200 gives y 60.
        if (metadata.isGenerateOnSurface() && (surfaceY < minY || surfaceY > maxY)) {
            return null;
        }
        return new BlockPos(pos.getX(), Mth.clamp(surfaceY, minY, maxY), pos.getZ());
    }

    /** Sends the attempt boxes to each player here who switched the attempt debug on. */
    private void reportAttempt(String message, StructurePosition position) {
        if (flowTimingLoggingEnabled) {
            HywLogger.LOGGER.info("[HYW structures] cell at {}, {}: {}", position.getAnchorX(), position.getAnchorZ(), message);
        }
        // Every debug player in this level gets the full list again, not just this attempt.
        for (ServerPlayer player : level.players()) {
            if (attemptDebugPlayers.contains(player.getUUID())) {
                sendAttemptDebug(player, true);
            }
        }
    }

    /** The bounds of every attempted placement in this level, or none when the debug is switched off. */
    private void sendAttemptDebug(ServerPlayer player, boolean enabled) {
        List<StructureAttemptDebugPacket.AttemptBounds> attempts = new ArrayList<>();
        // When switched off, an empty list is sent so the client clears its boxes.
        for (StructurePositionGenerationRecord record : enabled
                ? StructurePositionGenerationRegistry.get(level).getAllRecords() : List.<StructurePositionGenerationRecord>of()) {
            SimulatedBuildingPlacement placement = record.attemptedPlacement();
            // Only cells that reached the placement step in probeAndStart have a box.
            if (placement != null) {
                attempts.add(new StructureAttemptDebugPacket.AttemptBounds(placement.minPos().getX(), placement.maxPos().getX(),
                        placement.minPos().getZ(), placement.maxPos().getZ(), placement.minPos().getY(), placement.maxPos().getY()));
            }
        }
        ServerPacketHandler.sendStructureAttemptDebug(player,
                new StructureAttemptDebugPacket(enabled, level.dimension().location(), attempts));
    }

    // ==================== Following ====================

    /**
     * Moves each region on as its chunks and its task go (full once every chunk of it is loaded,
     * live once the task is done), and ends the generations whose task completed or failed (or is
     * gone).
     */
    private void updateActiveGenerations(long now) {
        // Early exit, because this runs on every full chunk and every visibility query.
        if (activeByRegion.isEmpty()) {
            return;
        }
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        // Iterates over a copy because finish removes entries from activeByRegion.
        for (ActiveGeneration generation : List.copyOf(activeByRegion.values())) {
            BuildingTaskManager.BuildingTaskStatus status = taskManager.getTaskStatus(generation.taskId());
            // A null status means the task is gone; it counts as neither completed nor running.
            boolean completed = status != null && status.completed;
            HYWGenerationRegionRecord region = regionManager.get(generation.regionId());
            // Phases advance only while the task exists and has not failed.
            if (region != null && status != null && !status.failed) {
                // Getting past WAITING_FULL needs every hidden chunk loaded; getChunkNow never
                // loads one.
                if (region.phase() == RegionPhase.WAITING_FULL && region.hiddenChunks().stream().allMatch(
                        chunkKey -> level.getChunkSource().getChunkNow(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)) != null)) {
                    region = advanceRegion(region, MaterializationStateMachine::onFullReady, now);
                }
                // Checked after the possible advance, so a region can become full and report
                // progress in the same call.
                if (region.phase() == RegionPhase.CATCHING_UP) {
                    // A completed task reports 1.0 whatever its progress field holds.
                    float progress = completed ? 1.0F : status.progress;
                    region = advanceRegion(region, machine -> machine.onWorldProgress(progress), now);
                }
            }
            // A running task keeps its generation; missing, completed and failed tasks end here.
            if (status != null && !status.completed && !status.failed) {
                continue;
            }
            StructurePositionGenerationRegistry registry = StructurePositionGenerationRegistry.get(level);
            if (completed) {
                registry.markCompleted(generation.gridKey(), now);
                // The light packet is sent only if the final progress moved the region to
                // LIVE_VISIBLE_PENDING_CLEANUP.
                if (region != null && region.phase() == RegionPhase.LIVE_VISIBLE_PENDING_CLEANUP) {
                    sendLightComplete(region);
                }
            } else {
                // The reason is world_task_missing when the task is gone, else the task's own
                // reason, else world_task_failed when that reason is empty.
                String reason = status == null ? "world_task_missing"
                        : (status.failureReason == null || status.failureReason.isEmpty() ? "world_task_failed" : status.failureReason);
                registry.markFailedPermanent(generation.gridKey(), reason, now);
            }
            finish(generation, completed);
            if (flowTimingLoggingEnabled) {
                HywLogger.LOGGER.info("Nearby structure {} at {} {}", generation.templateId(),
                        generation.position().toShortString(), completed ? "completed" : "failed");
            }
        }
    }

    /** Tells the players who see the region, now shown again, to rebuild its chunk sections. */
    private void sendLightComplete(HYWGenerationRegionRecord region) {
        // A set, so a player watching several hidden chunks gets the packet only once.
        Set<ServerPlayer> viewers = new LinkedHashSet<>();
        for (long chunkKey : region.hiddenChunks()) {
            viewers.addAll(level.getChunkSource().chunkMap.getPlayers(new ChunkPos(chunkKey), false));
        }
        // Shifting right by 4 turns block x/z into chunk x/z, rounding down: x -17 gives chunk -2,
        // and x 31 gives chunk 1.
        HywNaturalGenerationLightCompletePacket packet = new HywNaturalGenerationLightCompletePacket(region.dimension(),
                region.regionId(), region.placement().minPos().getX() >> 4, region.placement().maxPos().getX() >> 4,
                region.placement().minPos().getZ() >> 4, region.placement().maxPos().getZ() >> 4);
        for (ServerPlayer player : viewers) {
            ServerPacketHandler.sendHywNaturalGenerationLightComplete(player, packet);
        }
    }

    /**
     * Drops the simulated record; a completed generation's region, live by now, is left to the
     * materialization manager's tick to clear, any other one is removed (its chunks shown again).
     */
    private void finish(ActiveGeneration generation, boolean completed) {
        activeByRegion.remove(generation.regionId());
        // A completed region is kept, and the materialization manager clears it later.
        if (!completed) {
            HYWGenerationRegionManager.get(level).remove(generation.regionId());
        }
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
        // Tasks are followed first, so generations that just finished no longer bound the view.
        updateActiveGenerations(level.getGameTime());
        if (center == null || activeByRegion.isEmpty()) {
            return ChunkVisibilityBounds.UNBOUNDED;
        }
        Integer west = null;
        Integer east = null;
        Integer north = null;
        Integer south = null;
        // A negative view distance counts as 0, which leaves only the centre, and the centre
        // itself is skipped.
        int radius = Math.max(0, viewDistance);
        for (ActiveGeneration generation : activeByRegion.values()) {
            for (long chunkKey : generation.hiddenChunks()) {
                int x = ChunkPos.getX(chunkKey);
                int z = ChunkPos.getZ(chunkKey);
                int dx = x - center.x;
                int dz = z - center.z;
                // Chunks outside the square view, and the centre chunk itself, put up no wall.
                if (Math.abs(dx) > radius || Math.abs(dz) > radius || (dx == 0 && dz == 0)) {
                    continue;
                }
                // Chunks on a diagonal, where both offsets are equal, bound east or west.
                if (Math.abs(dx) >= Math.abs(dz)) {
                    if (dx > 0) {
                        // The nearest wall wins: with the centre at x 0, hidden chunks at x 3 and
                        // x 5 give east 3.
                        east = east == null ? x : Math.min(east, x);
                    } else {
                        // West and north take the largest x + 1 or z + 1: hidden chunks at x -3
                        // and x -5 give west -2.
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
        // Sides without a hidden chunk stay null.
        return new ChunkVisibilityBounds(west, east, north, south);
    }

    /**
     * The nearest grid structure of a template within the given number of chunks of the origin
     * (like the game's locate), searched ring by ring over the grid cells that reach that far,
     * off the server thread. Completes with null when none is found.
     */
    public CompletableFuture<BlockPos> locate(ServerLevel level, String templateId, BlockPos origin, int radiusChunks) {
        // The resolver is taken on the calling thread. The search then reads it from the common
        // pool.
        StructurePositionResolver searchResolver = resolver();
        int gridSize = StructureLocationGenerator.getGridSize();
        int originCellX = Math.floorDiv(origin.getX(), gridSize);
        int originCellZ = Math.floorDiv(origin.getZ(), gridSize);
        // The number of rings needed to cover the radius: 10 chunks is 160 blocks, which needs 1
        // ring on a 512-block grid; 40 chunks is 640 blocks, which needs 2.
        int maxCells = Mth.positiveCeilDiv(Math.max(0, radiusChunks) * 16, gridSize);
        ChunkPos originChunk = new ChunkPos(origin);
        return CompletableFuture.supplyAsync(() -> {
            // Rings grow outward, and the first ring with a match returns its nearest structure by
            // block distance.
            for (int ring = 0; ring <= Math.max(0, maxCells); ring++) {
                BlockPos best = null;
                double bestDistance = Double.MAX_VALUE;
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Only the border cells of the ring; the inner cells were searched by
                        // earlier rings.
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
                        // Y is set to the origin's, so the distance is measured horizontally.
                        BlockPos found = new BlockPos(position.getPosition().getX(), origin.getY(), position.getPosition().getZ());
                        // Cells of the outermost ring can reach past the radius; the chunk
                        // distance check filters those out.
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
            // Each task is cancelled first, then its cell is marked failed, then its region and
            // record are dropped.
            taskManager.cancelTask(level, generation.taskId());
            registry.markFailedPermanent(generation.gridKey(), "cleared_for_debug", now);
            finish(generation, false);
        }
        // Forgetting these lets observed chunks trigger evaluation again; cells with saved records
        // are still skipped by the registry.
        evaluatedCells.clear();
        observedChunks.clear();
        // Counts only the active generations, not the evaluated cells that were forgotten.
        return generations.size();
    }
}
