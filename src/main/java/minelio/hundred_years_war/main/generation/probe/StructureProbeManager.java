/*
 * Probes whether a structure template can be placed, by combining three services: a vanilla
 * structure conflict check, terrain sampling and placement validation. It also keeps an in-memory
 * registry of probe tasks keyed by task id. There are three probe routes. The one-shot route
 * samples terrain straight from the level. The noise route samples generation noise. The two-phase
 * loaded or hybrid route first prepares a conflict scan and a probe view, and
 * completeLoadedSnapshotProfiled later finishes the scan and samples terrain from that view.
 * Wherever conflicts are finalized, blocking ones skip terrain sampling and get a placeholder
 * terrain snapshot instead. Each step is timed with System.nanoTime into SnapshotTimings.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;

public class StructureProbeManager {
    /**
     * Step durations in nanoseconds for snapshot capture, terrain sampling and the structure
     * conflict check; a step that did not run on a given route reports 0.
     */
    public record SnapshotTimings(
        long snapshotCaptureNanos,
        long terrainSamplingNanos,
        long structureConflictNanos
    ) {
        /**
         * Returned when there is no prepared snapshot to complete, so callers never receive null
         * timings.
         */
        public static final SnapshotTimings EMPTY = new SnapshotTimings(0L, 0L, 0L);
    }

    /**
     * Finalized output of the noise route; it can be passed straight to validateProfiled.
     */
    public record NoiseProbeSnapshot(
        TerrainSamplingService.TerrainSnapshot terrainSnapshot,
        VanillaStructureConflictService.StructureConflictResult structureConflicts
    ) {
    }

    public record PreparedNoiseSnapshot(
        NoiseProbeSnapshot snapshot,
        SnapshotTimings timings
    ) {
    }

    /**
     * Intermediate state between the prepare and complete phases: the conflict scan is not
     * finished yet and terrain has not been sampled from the view.
     */
    public record LoadedProbeSnapshot(
        TerrainSamplingService.TerrainProbeView probeView,
        VanillaStructureConflictService.PreparedConflictScan preparedStructureConflicts
    ) {
    }

    public record PreparedLoadedSnapshot(
        LoadedProbeSnapshot snapshot,
        SnapshotTimings timings
    ) {
    }

    /**
     * Output of completeLoadedSnapshotProfiled; its timings add the prepare-phase conflict time to
     * the completion-phase conflict time.
     */
    public record CompletedLoadedSnapshot(
        TerrainSamplingService.TerrainSnapshot terrainSnapshot,
        VanillaStructureConflictService.StructureConflictResult structureConflicts,
        SnapshotTimings timings
    ) {
    }

    public record ProfiledProbeResult(
        ProbeResult result,
        SnapshotTimings snapshotTimings,
        PlacementValidationService.ValidationTimings validationTimings
    ) {
    }

    /**
     * LinkedHashMap keeps creation order for getTasks, and put on an existing key replaces the
     * record without moving it.
     */
    private final Map<UUID, StructureProbeTask> tasksById = new LinkedHashMap<>();
    private final TerrainSamplingService terrainSamplingService;
    private final VanillaStructureConflictService structureConflictService;
    private final PlacementValidationService placementValidationService;

    /**
     * Builds fresh, independent service instances for this manager.
     */
    public StructureProbeManager() {
        this(
            new TerrainSamplingService(),
            new VanillaStructureConflictService(),
            new PlacementValidationService()
        );
    }

    public StructureProbeManager(
        TerrainSamplingService terrainSamplingService,
        VanillaStructureConflictService structureConflictService,
        PlacementValidationService placementValidationService
    ) {
        this.terrainSamplingService = terrainSamplingService;
        this.structureConflictService = structureConflictService;
        this.placementValidationService = placementValidationService;
    }

    public StructureProbeTask createProbeOnlyTask(UUID simulationBuildingId, ProbeContext context, long now) {
        return createTask(simulationBuildingId, context, ProbeContext.ProbeKind.PROBE_ONLY, now);
    }

    public StructureProbeTask createProbeThenMaterializeTask(UUID simulationBuildingId, ProbeContext context, long now) {
        return createTask(simulationBuildingId, context, ProbeContext.ProbeKind.PROBE_THEN_MATERIALIZE, now);
    }

    /**
     * A null id returns null before the map is consulted.
     */
    public StructureProbeTask getTask(UUID taskId) {
        return taskId == null ? null : tasksById.get(taskId);
    }

    /**
     * Copies the current records; later state changes replace map entries, so the returned list
     * keeps the older records.
     */
    public List<StructureProbeTask> getTasks() {
        return List.copyOf(tasksById.values());
    }

    /**
     * Probes without any simulated or placed buildings to collide with.
     */
    public ProbeResult probe(
        ServerLevel level,
        ProbeContext context
    ) {
        return probe(level, context, List.of(), List.of());
    }

    public ProbeResult probe(
        ServerLevel level,
        ProbeContext context,
        List<SimulatedBuildingRecord> simulatedConflicts,
        List<PlacedBuilding> placedConflicts
    ) {
        // Runs the full profiled probe and discards both sets of timings.
        return probeProfiled(level, context, simulatedConflicts, placedConflicts).result();
    }

    public ProbeResult probeNoise(
        ServerLevel level,
        ProbeContext context,
        List<SimulatedBuildingRecord> simulatedConflicts,
        List<PlacedBuilding> placedConflicts
    ) {
        // Passes a null template through to the conflict service.
        return probeNoise(level, context, simulatedConflicts, placedConflicts, null);
    }

    public ProbeResult probeNoise(
        ServerLevel level,
        ProbeContext context,
        List<SimulatedBuildingRecord> simulatedConflicts,
        List<PlacedBuilding> placedConflicts,
        HywStructureTemplate template
    ) {
        // Validation always receives the conflict result, even when the terrain snapshot is only
        // the blocking-conflict placeholder.
        PreparedNoiseSnapshot snapshot = prepareNoiseSnapshotProfiled(level, context, template);
        return validateProfiled(
            context,
            snapshot.snapshot().terrainSnapshot(),
            snapshot.snapshot().structureConflicts(),
            simulatedConflicts,
            placedConflicts
        ).result();
    }

    public NoiseProbeSnapshot prepareNoiseSnapshot(
        ServerLevel level,
        ProbeContext context
    ) {
        return prepareNoiseSnapshotProfiled(level, context).snapshot();
    }

    public PreparedNoiseSnapshot prepareNoiseSnapshotProfiled(
        ServerLevel level,
        ProbeContext context
    ) {
        return prepareNoiseSnapshotProfiled(level, context, null);
    }

    public PreparedNoiseSnapshot prepareNoiseSnapshotProfiled(
        ServerLevel level,
        ProbeContext context,
        HywStructureTemplate template
    ) {
        // Conflicts are checked before noise sampling, so a blocking conflict avoids the sampling
        // cost entirely.
        long stepStartedAt = System.nanoTime();
        VanillaStructureConflictService.StructureConflictResult structureConflicts =
            structureConflictService.findConflicts(level, context.placement(), context, template);
        long structureConflictNanos = System.nanoTime() - stepStartedAt;
        // The placeholder takes the context's chunk modes, uses 0.0 for both values and sets the
        // flag to true; terrain time stays 0. Capture time is 0 on this whole route because it has
        // no capture step.
        if (structureConflicts.hasBlockingConflicts(context.placementSource())) {
            return new PreparedNoiseSnapshot(
                new NoiseProbeSnapshot(
                    new TerrainSamplingService.TerrainSnapshot(context.chunkModes(), 0.0D, 0.0D, true),
                    structureConflicts
                ),
                new SnapshotTimings(0L, 0L, structureConflictNanos)
            );
        }
        stepStartedAt = System.nanoTime();
        TerrainSamplingService.TerrainSnapshot terrainSnapshot = terrainSamplingService.sampleNoise(level, context);
        long terrainSamplingNanos = System.nanoTime() - stepStartedAt;
        return new PreparedNoiseSnapshot(
            new NoiseProbeSnapshot(terrainSnapshot, structureConflicts),
            new SnapshotTimings(0L, terrainSamplingNanos, structureConflictNanos)
        );
    }

    public PreparedLoadedSnapshot prepareLoadedSnapshotProfiled(
        ServerLevel level,
        ProbeContext context
    ) {
        return prepareLoadedSnapshotProfiled(level, context, null);
    }

    public PreparedLoadedSnapshot prepareLoadedSnapshotProfiled(
        ServerLevel level,
        ProbeContext context,
        HywStructureTemplate template
    ) {
        // No blocking check is made here, because the scan is only prepared. Blocking is judged in
        // completeLoadedSnapshotProfiled, which is also where terrain sampling happens, so
        // sampling time is 0 at this stage.
        long stepStartedAt = System.nanoTime();
        VanillaStructureConflictService.PreparedConflictScan preparedStructureConflicts =
            structureConflictService.prepareConflictScan(level, context.placement(), context, template);
        long structureConflictNanos = System.nanoTime() - stepStartedAt;
        stepStartedAt = System.nanoTime();
        TerrainSamplingService.PreparedLoadedProbeView preparedProbeView =
            terrainSamplingService.prepareLoadedProbeView(level, context);
        long snapshotCaptureNanos = System.nanoTime() - stepStartedAt;
        return new PreparedLoadedSnapshot(
            new LoadedProbeSnapshot(preparedProbeView.probeView(), preparedStructureConflicts),
            new SnapshotTimings(snapshotCaptureNanos, 0L, structureConflictNanos)
        );
    }

    /**
     * Uses an empty chunk map, so the hybrid view gets no chunks supplied by the caller.
     */
    public PreparedLoadedSnapshot prepareHybridSnapshotProfiled(
        ServerLevel level,
        ProbeContext context,
        HywStructureTemplate template
    ) {
        return prepareHybridSnapshotProfiled(level, context, template, Map.of());
    }

    /**
     * Same sequence as prepareLoadedSnapshotProfiled, except that the probe view is built by
     * prepareHybridProbeView using the caller's probeChunks.
     */
    public PreparedLoadedSnapshot prepareHybridSnapshotProfiled(
        ServerLevel level,
        ProbeContext context,
        HywStructureTemplate template,
        Map<Long, ? extends ChunkAccess> probeChunks
    ) {
        long stepStartedAt = System.nanoTime();
        VanillaStructureConflictService.PreparedConflictScan preparedStructureConflicts =
            structureConflictService.prepareConflictScan(level, context.placement(), context, template);
        long structureConflictNanos = System.nanoTime() - stepStartedAt;
        stepStartedAt = System.nanoTime();
        TerrainSamplingService.PreparedLoadedProbeView preparedProbeView =
            terrainSamplingService.prepareHybridProbeView(level, context, probeChunks);
        long snapshotCaptureNanos = System.nanoTime() - stepStartedAt;
        return new PreparedLoadedSnapshot(
            new LoadedProbeSnapshot(preparedProbeView.probeView(), preparedStructureConflicts),
            new SnapshotTimings(snapshotCaptureNanos, 0L, structureConflictNanos)
        );
    }

    /**
     * Second phase of the loaded or hybrid route. It can run without a level because everything it
     * reads was captured during preparation.
     */
    public CompletedLoadedSnapshot completeLoadedSnapshotProfiled(
        ProbeContext context,
        PreparedLoadedSnapshot preparedSnapshot
    ) {
        LoadedProbeSnapshot snapshot = preparedSnapshot == null ? null : preparedSnapshot.snapshot();
        // A null prepared snapshot gives a placeholder with an empty chunk-mode map, no conflicts
        // and zero timings.
        if (snapshot == null) {
            return new CompletedLoadedSnapshot(
                new TerrainSamplingService.TerrainSnapshot(Map.of(), 0.0D, 0.0D, true),
                VanillaStructureConflictService.StructureConflictResult.none(),
                SnapshotTimings.EMPTY
            );
        }

        SnapshotTimings baseTimings = preparedSnapshot.timings();
        long structureStepStartedAt = System.nanoTime();
        VanillaStructureConflictService.StructureConflictResult structureConflicts =
            structureConflictService.completeConflictScan(snapshot.preparedStructureConflicts());
        // Conflict time accumulates across both phases. For example, 2,000,000 ns spent in prepare
        // plus 500,000 ns spent here gives 2,500,000 ns. Missing base timings count as 0.
        long structureConflictNanos = (baseTimings == null ? 0L : baseTimings.structureConflictNanos())
            + (System.nanoTime() - structureStepStartedAt);
        // Blocking conflicts skip terrain sampling but keep the capture time already spent.
        if (structureConflicts.hasBlockingConflicts(context.placementSource())) {
            return new CompletedLoadedSnapshot(
                new TerrainSamplingService.TerrainSnapshot(context.chunkModes(), 0.0D, 0.0D, true),
                structureConflicts,
                new SnapshotTimings(
                    baseTimings == null ? 0L : baseTimings.snapshotCaptureNanos(),
                    0L,
                    structureConflictNanos
                )
            );
        }
        // Without a captured view there is nothing to sample, so the same placeholder is returned
        // and the non-blocking conflicts are kept for validation.
        if (snapshot.probeView() == null) {
            return new CompletedLoadedSnapshot(
                new TerrainSamplingService.TerrainSnapshot(context.chunkModes(), 0.0D, 0.0D, true),
                structureConflicts,
                new SnapshotTimings(
                    baseTimings == null ? 0L : baseTimings.snapshotCaptureNanos(),
                    0L,
                    structureConflictNanos
                )
            );
        }

        long stepStartedAt = System.nanoTime();
        // Samples from the view captured during preparation, not from the live level.
        TerrainSamplingService.TerrainSnapshot terrainSnapshot = terrainSamplingService.sample(context, snapshot.probeView());
        long terrainSamplingNanos = System.nanoTime() - stepStartedAt;
        return new CompletedLoadedSnapshot(
            terrainSnapshot,
            structureConflicts,
            new SnapshotTimings(
                baseTimings == null ? 0L : baseTimings.snapshotCaptureNanos(),
                terrainSamplingNanos,
                structureConflictNanos
            )
        );
    }

    /**
     * One-shot route that uses findConflicts without a template argument. The blocking test is
     * evaluated twice, once to choose the snapshot and once to zero its timing; both calls use the
     * same result and placement source, so they agree.
     */
    public ProfiledProbeResult probeProfiled(
        ServerLevel level,
        ProbeContext context,
        List<SimulatedBuildingRecord> simulatedConflicts,
        List<PlacedBuilding> placedConflicts
    ) {
        long stepStartedAt = System.nanoTime();
        VanillaStructureConflictService.StructureConflictResult structureConflicts =
            structureConflictService.findConflicts(level, context.placement(), context);
        long structureConflictNanos = System.nanoTime() - stepStartedAt;

        stepStartedAt = System.nanoTime();
        TerrainSamplingService.TerrainSnapshot terrainSnapshot = structureConflicts.hasBlockingConflicts(context.placementSource())
            ? new TerrainSamplingService.TerrainSnapshot(context.chunkModes(), 0.0D, 0.0D, true)
            : terrainSamplingService.sample(level, context);
        long terrainSamplingNanos = structureConflicts.hasBlockingConflicts(context.placementSource())
            ? 0L
            : System.nanoTime() - stepStartedAt;

        PlacementValidationService.ValidationOutcome validationOutcome =
            placementValidationService.validateProfiled(context, terrainSnapshot, structureConflicts, simulatedConflicts, placedConflicts);
        return new ProfiledProbeResult(
            validationOutcome.result(),
            new SnapshotTimings(0L, terrainSamplingNanos, structureConflictNanos),
            validationOutcome.timings()
        );
    }

    /**
     * Runs validation only, on snapshots produced by one of the prepare or complete routes.
     */
    public PlacementValidationService.ValidationOutcome validateProfiled(
        ProbeContext context,
        TerrainSamplingService.TerrainSnapshot terrainSnapshot,
        VanillaStructureConflictService.StructureConflictResult structureConflicts,
        List<SimulatedBuildingRecord> simulatedConflicts,
        List<PlacedBuilding> placedConflicts
    ) {
        return placementValidationService.validateProfiled(
            context,
            terrainSnapshot,
            structureConflicts,
            simulatedConflicts,
            placedConflicts
        );
    }

    /**
     * Unprofiled counterpart of validateProfiled.
     */
    public ProbeResult probe(
        ProbeContext context,
        TerrainSamplingService.TerrainSnapshot terrainSnapshot,
        VanillaStructureConflictService.StructureConflictResult structureConflicts,
        List<SimulatedBuildingRecord> simulatedConflicts,
        List<PlacedBuilding> placedConflicts
    ) {
        return placementValidationService.validate(
            context,
            terrainSnapshot,
            structureConflicts,
            simulatedConflicts,
            placedConflicts
        );
    }

    /**
     * An unknown id returns null and leaves the map unchanged. Records are immutable, so callers
     * must use the returned record rather than the one they already hold.
     */
    public StructureProbeTask markRunning(UUID taskId, long now) {
        StructureProbeTask task = tasksById.get(taskId);
        if (task == null) {
            return null;
        }
        StructureProbeTask updated = task.markRunning(now);
        tasksById.put(taskId, updated);
        return updated;
    }

    /**
     * Whether the task ends PASSED or FAILED is decided by StructureProbeTask.complete from the
     * result.
     */
    public StructureProbeTask complete(UUID taskId, ProbeResult result, long now) {
        StructureProbeTask task = tasksById.get(taskId);
        if (task == null) {
            return null;
        }

        StructureProbeTask updated = task.complete(result, now);
        tasksById.put(taskId, updated);
        return updated;
    }

    /**
     * Registers a new task under a fresh random id. Several tasks may share one
     * simulationBuildingId, because nothing deduplicates them.
     */
    private StructureProbeTask createTask(
        UUID simulationBuildingId,
        ProbeContext context,
        ProbeContext.ProbeKind probeKind,
        long now
    ) {
        // A null context falls back to the defaults from ProbeContext.load(null).
        if (context == null) {
            context = ProbeContext.load(null);
        }

        // Copies every field unchanged except probeKind, so the stored task's kind always matches
        // the method that created it.
        ProbeContext normalizedContext = new ProbeContext(
            context.templateId(),
            context.dimension(),
            context.placement(),
            context.placementSource(),
            probeKind,
            context.terrainCheck(),
            context.validateWaterSurface(),
            context.minBurialRate(),
            context.maxBurialRate(),
            context.supportMaxDepth(),
            context.burialCheckPositions(),
            context.waterSurfaceCheckPositions(),
            context.supportColumnCheckPositions(),
            context.chunkModes()
        );

        StructureProbeTask task = StructureProbeTask.create(simulationBuildingId, normalizedContext, now);
        tasksById.put(task.taskId(), task);
        return task;
    }
}
