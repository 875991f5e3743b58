/*
 * Scores how well a template placement fits the terrain and chooses the Y at which a template is
 * anchored. Sampling gathers the burial, water-surface, support and entrance positions of a
 * ProbeContext into vertical columns, one per (x, z). Each column is captured once as bitsets by
 * an executor. That executor reads the live level, chunks passed in by the caller, or proto chunks
 * filled from world-generation noise on a shared pool of daemon threads. The bitsets are then
 * counted into a TerrainSnapshot. The prepare methods capture the columns up front and return a
 * view that later sample calls can reuse. computePlacementPosition reads heightmaps through a
 * real, noise or hybrid surface access to pick a land surface, water surface, ocean floor or
 * seeded random Y.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.ticks.ProtoChunkTicks;

import minelio.hundred_years_war.main.template.TemplateMetadata;

public class TerrainSamplingService {
    /**
     * Shared by all noise pools' thread factory so every worker gets a distinct numbered name.
     */
    private static final AtomicInteger NOISE_PROBE_THREAD_COUNTER = new AtomicInteger();
    /**
     * Leaves two processors free, with a cap of 8 and a floor of 1. For example, 4 cores give 2
     * threads, 16 cores give 8, and 2 cores give max(1, 0) = 1. The same value is used as the
     * batch size in NoiseColumnProbeExecutor.captureColumns.
     */
    private static final int NOISE_PROBE_PARALLELISM = Math.max(
        1,
        Math.min(8, Runtime.getRuntime().availableProcessors() - 2)
    );
    /**
     * Static pool shared by every NoiseColumnProbeExecutor instance. Its threads are daemons, so
     * they do not keep the JVM alive on their own.
     */
    private static final ExecutorService NOISE_PROBE_EXECUTOR = Executors.newFixedThreadPool(
        NOISE_PROBE_PARALLELISM,
        runnable -> {
            Thread thread = new Thread(
                runnable,
                "hyw-noise-probe-" + NOISE_PROBE_THREAD_COUNTER.incrementAndGet()
            );
            thread.setDaemon(true);
            return thread;
        }
    );
    /**
     * Neighbour columns tried in this order when the surface block is a log. The five entries
     * match the attempt cap in findSurfacePositionAvoidingWood.
     */
    private static final BlockPos[] SURFACE_SEARCH_OFFSETS = new BlockPos[] {
        new BlockPos(1, 0, 0),
        new BlockPos(-1, 0, 0),
        new BlockPos(0, 0, 1),
        new BlockPos(0, 0, -1),
        new BlockPos(1, 0, 1)
    };

    /**
     * Says how a chunk's terrain is read. Both GENERATED modes read real blocks, while
     * NOISE_SIMULATED means blocks come from generator noise.
     */
    public enum TerrainMode {
        GENERATED_REAL,
        GENERATED_BUT_FORCE_LOAD_FOR_PROBE,
        NOISE_SIMULATED;

        public boolean countsAsGenerated() {
            return this != NOISE_SIMULATED;
        }

        /**
         * Strictness order is NOISE_SIMULATED, then GENERATED_BUT_FORCE_LOAD_FOR_PROBE, then
         * GENERATED_REAL. A null argument yields the other argument, and two nulls yield
         * GENERATED_REAL. For example, (GENERATED_REAL, GENERATED_BUT_FORCE_LOAD_FOR_PROBE) gives
         * GENERATED_BUT_FORCE_LOAD_FOR_PROBE.
         */
        public static TerrainMode stricterOf(TerrainMode first, TerrainMode second) {
            if (first == null) {
                return second == null ? GENERATED_REAL : second;
            }

            if (second == null) {
                return first;
            }

            if (first == NOISE_SIMULATED || second == NOISE_SIMULATED) {
                return NOISE_SIMULATED;
            }

            if (first == GENERATED_BUT_FORCE_LOAD_FOR_PROBE || second == GENERATED_BUT_FORCE_LOAD_FOR_PROBE) {
                return GENERATED_BUT_FORCE_LOAD_FOR_PROBE;
            }

            return GENERATED_REAL;
        }
    }

    /**
     * Result of one sampling pass, and also its NBT form, so it can be stored and read back with
     * save and load.
     */
    public record TerrainSnapshot(
        Map<Long, TerrainMode> chunkModes,
        double burialRatio,
        double supportFailureRatio,
        boolean waterSurfaceValid
    ) {
        /**
         * Normalises every construction, including the one in load. A null or empty map becomes an
         * empty immutable map, entries with a null key or value are dropped, and both ratios are
         * clamped into [0, 1].
         */
        public TerrainSnapshot {
            chunkModes = freezeChunkModes(chunkModes);
            burialRatio = clamp01(burialRatio);
            supportFailureRatio = clamp01(supportFailureRatio);
        }

        /**
         * A chunk missing from the map is treated as the strictest mode.
         */
        public TerrainMode chunkMode(long chunkKey) {
            return chunkModes.getOrDefault(chunkKey, TerrainMode.NOISE_SIMULATED);
        }

        /**
         * Each chunk mode is written as a compound with chunkKey and the enum name, which is the
         * layout load reads back.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("burialRatio", burialRatio);
            tag.putDouble("supportFailureRatio", supportFailureRatio);
            tag.putBoolean("waterSurfaceValid", waterSurfaceValid);

            ListTag chunkModeList = new ListTag();
            for (Map.Entry<Long, TerrainMode> entry : chunkModes.entrySet()) {
                CompoundTag chunkTag = new CompoundTag();
                chunkTag.putLong("chunkKey", entry.getKey());
                chunkTag.putString("mode", entry.getValue().name());
                chunkModeList.add(chunkTag);
            }
            tag.put("chunkModes", chunkModeList);
            return tag;
        }

        /**
         * A null tag gives an empty snapshot with zero ratios and a valid water surface. A tag
         * that simply lacks waterSurfaceValid loads it as false, because getBoolean defaults to
         * false.
         */
        public static TerrainSnapshot load(CompoundTag tag) {
            if (tag == null) {
                return new TerrainSnapshot(Map.of(), 0.0D, 0.0D, true);
            }

            Map<Long, TerrainMode> chunkModes = new LinkedHashMap<>();
            // Type 10 is the NBT compound tag, so only compound entries are read. A missing key
            // yields an empty list.
            ListTag chunkModeList = tag.getList("chunkModes", 10);
            for (int i = 0; i < chunkModeList.size(); i++) {
                CompoundTag chunkTag = chunkModeList.getCompound(i);
                String modeName = chunkTag.getString("mode");
                TerrainMode mode;
                try {
                    // A mode name that is unknown or empty falls back to NOISE_SIMULATED rather
                    // than failing the whole load.
                    mode = TerrainMode.valueOf(modeName);
                } catch (IllegalArgumentException ex) {
                    mode = TerrainMode.NOISE_SIMULATED;
                }
                chunkModes.put(chunkTag.getLong("chunkKey"), mode);
            }

            return new TerrainSnapshot(
                chunkModes,
                tag.getDouble("burialRatio"),
                tag.getDouble("supportFailureRatio"),
                tag.getBoolean("waterSurfaceValid")
            );
        }
    }

    /**
     * Per-position queries used by the generic path of sample(context, probeView). In
     * supportColumnReachedMaxDepth, true means the base lacks support within maxDepth.
     */
    public interface TerrainProbeView {
        boolean isOccupied(BlockPos pos);

        boolean isWaterSurface(BlockPos pos);

        boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth);
    }

    /**
     * Holds a prepared view together with the nanoseconds spent building its plan and capturing
     * its columns.
     */
    public record PreparedLoadedProbeView(
        TerrainProbeView probeView,
        long captureNanos
    ) {
    }

    /**
     * Views that are also ColumnProbeExecutors, such as the prepared views below, take the column
     * path over a freshly built plan. Any other view is asked once per position.
     */
    public TerrainSnapshot sample(ProbeContext context, TerrainProbeView probeView) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(probeView, "probeView");

        if (probeView instanceof ColumnProbeExecutor columnProbeExecutor) {
            return sample(
                context,
                buildColumnPlan(context),
                columnProbeExecutor
            );
        }

        double supportFailureRatio = computeSupportFailureRatio(
            context.terrainCheck(),
            context.supportColumnCheckPositions(),
            context.supportMaxDepth(),
            probeView
        );

        return new TerrainSnapshot(
            context.chunkModes(),
            computeBurialRatio(context.burialCheckPositions(), probeView),
            supportFailureRatio,
            computeWaterSurfaceValidity(context, probeView)
        );
    }

    /**
     * Reads every sampled Y straight from the live level. Per-column capture is used because this
     * executor does not batch.
     */
    public TerrainSnapshot sample(ServerLevel level, ProbeContext context) {
        Objects.requireNonNull(level, "level");
        return sample(
            context,
            buildColumnPlan(context),
            new ServerLevelColumnProbeExecutor(level)
        );
    }

    /**
     * Every column comes from proto chunks filled from noise, captured in parallel batches grouped
     * by chunk.
     */
    public TerrainSnapshot sampleNoise(ServerLevel level, ProbeContext context) {
        Objects.requireNonNull(level, "level");
        return sample(
            context,
            buildColumnPlan(context),
            new NoiseColumnProbeExecutor(level)
        );
    }

    /**
     * Each column is routed on its own: real blocks when the chunk's mode counts as generated and
     * the chunk is loaded right now, otherwise noise. Because the plan is ordered by chunk, the
     * noise executor's single cached chunk is reused by neighbouring columns.
     */
    public TerrainSnapshot sampleHybrid(ServerLevel level, ProbeContext context) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(context, "context");

        return sample(
            context,
            buildColumnPlan(context),
            new HybridColumnProbeExecutor(level, context.chunkModes())
        );
    }

    /**
     * Captures every planned column from the live level now, so later sample calls on the returned
     * view do not touch the level. Columns captured here only cover the Ys of this plan. Other Ys
     * read as empty.
     */
    public PreparedLoadedProbeView prepareLoadedProbeView(ServerLevel level, ProbeContext context) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(context, "context");
        long startedAt = System.nanoTime();
        SparseColumnProbePlan columnPlan = buildColumnPlan(context);
        ServerLevelColumnProbeExecutor executor = new ServerLevelColumnProbeExecutor(level);
        LinkedHashMap<Long, ColumnSample> samplesByColumn = new LinkedHashMap<>();

        for (Map.Entry<Long, ColumnPlan> entry : columnPlan.columns().entrySet()) {
            samplesByColumn.put(entry.getKey(), executor.captureColumn(entry.getValue()));
        }

        return new PreparedLoadedProbeView(
            new LoadedTerrainProbeView(level.getMinBuildHeight(), samplesByColumn),
            System.nanoTime() - startedAt
        );
    }

    /**
     * Same as the three-argument form with no caller-supplied chunks, so only chunks loaded right
     * now are read as real.
     */
    public PreparedLoadedProbeView prepareHybridProbeView(ServerLevel level, ProbeContext context) {
        return prepareHybridProbeView(level, context, Map.of());
    }

    /**
     * Captures real blocks only for columns whose chunk mode counts as generated and whose chunk
     * is available, either from probeChunks or loaded now. All other columns are left to noise,
     * which is computed when the view is sampled.
     */
    public PreparedLoadedProbeView prepareHybridProbeView(
        ServerLevel level,
        ProbeContext context,
        Map<Long, ? extends ChunkAccess> probeChunks
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(context, "context");

        long startedAt = System.nanoTime();
        SparseColumnProbePlan columnPlan = buildColumnPlan(context);
        ChunkAccessColumnProbeExecutor realExecutor = new ChunkAccessColumnProbeExecutor(level, probeChunks);
        LinkedHashMap<Long, ColumnSample> samplesByColumn = new LinkedHashMap<>();

        for (Map.Entry<Long, ColumnPlan> entry : columnPlan.columns().entrySet()) {
            ColumnPlan plan = entry.getValue();
            // Shifting by 4 turns block coordinates into chunk coordinates (16 blocks per chunk).
            // The arithmetic shift rounds down, so x = -1 gives chunk -1, not 0.
            long chunkKey = net.minecraft.world.level.ChunkPos.asLong(plan.x() >> 4, plan.z() >> 4);
            TerrainMode mode = context.chunkModes().getOrDefault(chunkKey, TerrainMode.NOISE_SIMULATED);
            if (!mode.countsAsGenerated()) {
                continue;
            }
            if (!realExecutor.hasChunk(chunkKey)) {
                continue;
            }

            samplesByColumn.put(entry.getKey(), realExecutor.captureColumn(plan));
        }

        return new PreparedLoadedProbeView(
            new HybridPreparedTerrainProbeView(level, samplesByColumn),
            System.nanoTime() - startedAt
        );
    }

    /**
     * Core column pass: counts occupied burial Ys and failing support bases, and checks water Ys.
     * These are then turned into ratios against the plan's totals.
     */
    private TerrainSnapshot sample(
        ProbeContext context,
        SparseColumnProbePlan columnPlan,
        ColumnProbeExecutor executor
    ) {
        // With no columns there is nothing to measure. Burial is 0, the water surface counts as
        // valid, and support counts as a total failure when the support check is enabled.
        if (columnPlan == null || columnPlan.columns().isEmpty()) {
            double supportFailureRatio = context.terrainCheck() && context.supportMaxDepth() > 0 ? 1.0D : 0.0D;
            return new TerrainSnapshot(
                context.chunkModes(),
                0.0D,
                supportFailureRatio,
                true
            );
        }

        int occupied = 0;
        int supportFailures = 0;
        boolean entranceIsWater = false;
        // Starts true when water validation is off, so the entrance is never examined in that
        // case.
        boolean entranceChecked = !context.validateWaterSurface();
        boolean waterChecksValid = true;
        // A null map means the executor does not batch, and each column is captured below instead.
        // Columns missing from a returned map read as EMPTY: nothing occupied, no water, nothing
        // passable.
        Map<Long, ColumnSample> prefetchedSamples = executor.captureColumns(columnPlan.columns().values());
        for (ColumnPlan columnPlanEntry : columnPlan.columns().values()) {
            ColumnSample columnSample = prefetchedSamples == null
                ? executor.captureColumn(columnPlanEntry)
                : prefetchedSamples.getOrDefault(columnPlanEntry.columnKey(), ColumnSample.EMPTY);

            for (int y : columnPlanEntry.burialYs()) {
                if (columnSample.isOccupied(y)) {
                    occupied++;
                }
            }

            // Only one column carries the entrance flag, because buildColumnPlan marks the
            // entrance once.
            if (!entranceChecked && columnPlanEntry.containsEntrance()) {
                entranceIsWater = columnSample.isWater(columnPlanEntry.entranceY());
                entranceChecked = true;
            }

            // Stops scanning a column at its first dry Y. Once waterChecksValid is false it stays
            // false for the rest of the pass.
            if (context.validateWaterSurface()) {
                for (int y : columnPlanEntry.waterYs()) {
                    if (!columnSample.isWater(y)) {
                        waterChecksValid = false;
                        break;
                    }
                }
            }

            if (context.terrainCheck() && context.supportMaxDepth() > 0) {
                for (int baseY : columnPlanEntry.supportBaseYs()) {
                    if (supportColumnReachedMaxDepth(columnSample, executor.minBuildHeight(), baseY, context.supportMaxDepth())) {
                        supportFailures++;
                    }
                }
            }
        }

        // The water surface is invalid only when validation is on, the entrance was sampled as
        // water, and some water-check Y was dry. A dry entrance always passes.
        boolean waterSurfaceValid = !context.validateWaterSurface()
            || !entranceChecked
            || !entranceIsWater
            || waterChecksValid;

        // burialCount counts distinct Ys per column, the same units as occupied. For example, 3
        // occupied out of 12 gives 0.25.
        double burialRatio = columnPlan.burialCount() <= 0 ? 0.0D : occupied / (double) columnPlan.burialCount();
        double supportFailureRatio;
        // When the support check is disabled the ratio is 0. When it is enabled but no support
        // bases exist, the placement is treated as wholly unsupported (1.0), matching
        // computeSupportFailureRatio.
        if (!context.terrainCheck() || context.supportMaxDepth() <= 0) {
            supportFailureRatio = 0.0D;
        } else if (columnPlan.supportColumnCount() <= 0) {
            supportFailureRatio = 1.0D;
        } else {
            supportFailureRatio = supportFailures / (double) columnPlan.supportColumnCount();
        }

        return new TerrainSnapshot(
            context.chunkModes(),
            burialRatio,
            supportFailureRatio,
            waterSurfaceValid
        );
    }

    /**
     * Groups every check position into one builder per (x, z). The entrance column is always
     * added, even when no other check lands there. Columns are then reordered so that all columns
     * of one chunk sit next to each other.
     */
    private static SparseColumnProbePlan buildColumnPlan(ProbeContext context) {
        LinkedHashMap<Long, ColumnPlanBuilder> builders = new LinkedHashMap<>();

        for (BlockPos pos : context.burialCheckPositions()) {
            columnBuilder(builders, pos.getX(), pos.getZ()).addBurialY(pos.getY());
        }

        for (BlockPos pos : context.waterSurfaceCheckPositions()) {
            columnBuilder(builders, pos.getX(), pos.getZ()).addWaterY(pos.getY());
        }

        for (BlockPos pos : context.supportColumnCheckPositions()) {
            columnBuilder(builders, pos.getX(), pos.getZ()).addSupportBaseY(pos.getY());
        }

        BlockPos entrancePos = context.placement().entrancePos();
        // markEntrance runs after the check positions, so it can reuse a builder that they already
        // created.
        columnBuilder(builders, entrancePos.getX(), entrancePos.getZ()).markEntrance(entrancePos.getY());

        LinkedHashMap<Long, ColumnPlan> columns = new LinkedHashMap<>();
        int burialCount = 0;
        int supportColumnCount = 0;
        for (Map.Entry<Long, ColumnPlanBuilder> entry : builders.entrySet()) {
            // Support bases are expanded here into the Ys below them, so supportMaxDepth must be
            // known while the plan is being built.
            ColumnPlan columnPlan = entry.getValue().build(context.supportMaxDepth());
            columns.put(entry.getKey(), columnPlan);
            // Totals are taken after de-duplication, so a position listed twice counts once.
            // Ratios in sample divide by these totals.
            burialCount += columnPlan.burialYs().length;
            supportColumnCount += columnPlan.supportBaseYs().length;
        }

        List<Map.Entry<Long, ColumnPlan>> orderedColumns = new ArrayList<>(columns.entrySet());
        // Orders by chunk x, then chunk z, then column key. The key tie-break makes the order
        // deterministic within a chunk.
        orderedColumns.sort(Comparator.comparingInt((Map.Entry<Long, ColumnPlan> entry) -> entry.getValue().x() >> 4)
            .thenComparingInt(entry -> entry.getValue().z() >> 4)
            .thenComparingLong(Map.Entry::getKey));
        LinkedHashMap<Long, ColumnPlan> chunkOrderedColumns = new LinkedHashMap<>();
        for (Map.Entry<Long, ColumnPlan> entry : orderedColumns) {
            chunkOrderedColumns.put(entry.getKey(), entry.getValue());
        }

        return new SparseColumnProbePlan(Collections.unmodifiableMap(chunkOrderedColumns), burialCount, supportColumnCount);
    }

    /**
     * The key uses Y 0, so every Y at the same (x, z) shares one builder.
     */
    private static ColumnPlanBuilder columnBuilder(Map<Long, ColumnPlanBuilder> builders, int x, int z) {
        long key = BlockPos.asLong(x, 0, z);
        return builders.computeIfAbsent(key, ignored -> new ColumnPlanBuilder(x, z));
    }

    /**
     * Returns true (a failure) when every block from baseY-1 down to baseY-maxDepth is passable
     * and the block just below that is also passable, or when the walk passes the world bottom.
     * The first solid block within the depth returns false. For example, with baseY 64 and
     * maxDepth 3, Ys 63 to 61 are checked, then 60. If 63 to 61 are air and 60 is stone the result
     * is false. If 60 is air too the result is true.
     */
    private static boolean supportColumnReachedMaxDepth(
        ColumnSample columnSample,
        int minBuildHeight,
        int baseY,
        int maxDepth
    ) {
        int firstBelowY = baseY - 1;
        if (firstBelowY < minBuildHeight) {
            return true;
        }
        if (!columnSample.isSupportPassable(firstBelowY)) {
            return false;
        }

        for (int depth = 1; depth <= maxDepth; depth++) {
            int currentY = baseY - depth;
            if (currentY < minBuildHeight) {
                return true;
            }

            if (!columnSample.isSupportPassable(currentY)) {
                return false;
            }
        }

        // The extra block under the maximum depth decides the result only once the full depth has
        // proved passable.
        int belowMaxY = baseY - maxDepth - 1;
        if (belowMaxY < minBuildHeight) {
            return true;
        }
        return columnSample.isSupportPassable(belowMaxY);
    }

    /**
     * Placement against the live level only, with no noise fallback.
     */
    public static BlockPos computePlacementPosition(
        ServerLevel level,
        BlockPos basePos,
        TemplateMetadata metadata,
        long generationSeed
    ) {
        return computePlacementPosition(level, basePos, metadata, generationSeed, false);
    }

    /**
     * Hybrid placement using only chunks that are loaded right now as real terrain.
     */
    public static BlockPos computePlacementPosition(
        ServerLevel level,
        BlockPos basePos,
        TemplateMetadata metadata,
        long generationSeed,
        Map<Long, TerrainMode> chunkModes
    ) {
        return computePlacementPosition(level, basePos, metadata, generationSeed, chunkModes, Map.of());
    }

    /**
     * Each heightmap and block read is routed per chunk, by mode and by availability, through
     * HybridTerrainSurfaceAccess.
     */
    public static BlockPos computePlacementPosition(
        ServerLevel level,
        BlockPos basePos,
        TemplateMetadata metadata,
        long generationSeed,
        Map<Long, TerrainMode> chunkModes,
        Map<Long, ? extends ChunkAccess> probeChunks
    ) {
        Objects.requireNonNull(level, "level");
        TerrainSurfaceAccess access = new HybridTerrainSurfaceAccess(level, chunkModes, probeChunks);
        return computePlacementPosition(basePos, metadata, generationSeed, access);
    }

    /**
     * Chooses purely between noise terrain and the live level for every column.
     */
    public static BlockPos computePlacementPosition(
        ServerLevel level,
        BlockPos basePos,
        TemplateMetadata metadata,
        long generationSeed,
        boolean useNoiseSimulation
    ) {
        Objects.requireNonNull(level, "level");
        TerrainSurfaceAccess access = useNoiseSimulation
            ? new NoiseTerrainSurfaceAccess(level)
            : new ServerLevelSurfaceAccess(level);
        return computePlacementPosition(basePos, metadata, generationSeed, access);
    }

    /**
     * A null metadata returns basePos unchanged. Otherwise X and Z are kept and only Y is chosen.
     * A null result means no Y satisfies the template's flags and height range at this column.
     */
    static BlockPos computePlacementPosition(
        BlockPos basePos,
        TemplateMetadata metadata,
        long generationSeed,
        TerrainSurfaceAccess access
    ) {
        Objects.requireNonNull(basePos, "basePos");
        Objects.requireNonNull(access, "access");
        if (metadata == null) {
            return basePos;
        }

        int x = basePos.getX();
        int z = basePos.getZ();
        int minY = metadata.getMinGenerationHeight();
        int maxY = metadata.getMaxGenerationHeight();
        int worldMinY = access.minBuildHeight();
        // Surface accesses report the highest buildable Y, not the exclusive limit, so every range
        // check below is inclusive.
        int worldMaxY = access.maxBuildHeight();

        boolean wantsSurface = metadata.isGenerateOnSurface();
        boolean wantsWaterSurface = metadata.isGenerateOnWaterSurface();
        boolean wantsUnderwater = metadata.isGenerateUnderwater();

        // Without any placement flag, Y is drawn from a Random seeded with generationSeed, so the
        // same seed always yields the same Y. For example, a template range of 10 to 20 inside a
        // world of -64 to 319 gives nextInt(11) + 10, so Y is between 10 and 20. A collapsed or
        // inverted range returns its lower bound.
        if (!wantsSurface && !wantsWaterSurface && !wantsUnderwater) {
            Random random = new Random(generationSeed);
            int restrictedMinY = Math.max(minY, worldMinY);
            int restrictedMaxY = Math.min(maxY, worldMaxY);
            if (restrictedMaxY <= restrictedMinY) {
                return new BlockPos(x, restrictedMinY, z);
            }
            int y = random.nextInt(restrictedMaxY - restrictedMinY + 1) + restrictedMinY;
            return new BlockPos(x, y, z);
        }

        // The access subtracts one from the heightmap value, so this is the topmost block itself,
        // not the air above it.
        BlockPos worldSurfacePos = access.getHeightmapPosition(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockState worldSurfaceState = access.getBlockState(worldSurfacePos);
        // Waterlogged blocks also report a water fluid state, so they count as water here.
        boolean worldSurfaceIsWater = worldSurfaceState.getFluidState().is(FluidTags.WATER);

        // Over water, only the water-surface and underwater flags can succeed. A template that
        // only wants land gets null here.
        if (worldSurfaceIsWater) {
            if (wantsWaterSurface && isWithinAllowedRange(worldSurfacePos.getY(), minY, maxY, worldMinY, worldMaxY)) {
                return worldSurfacePos;
            }

            // A water-surface Y out of range still lets an underwater template fall through to the
            // ocean floor.
            if (wantsUnderwater) {
                BlockPos oceanFloorPos = access.getHeightmapPosition(Heightmap.Types.OCEAN_FLOOR, x, z);
                if (isWithinAllowedRange(oceanFloorPos.getY(), minY, maxY, worldMinY, worldMaxY)) {
                    return oceanFloorPos;
                }
            }
        } else if (wantsSurface) {
            BlockPos solidSurfacePos = findSurfacePositionAvoidingWood(access, x, z, minY, maxY, worldMinY, worldMaxY);
            if (solidSurfacePos != null) {
                return solidSurfacePos;
            }
        }

        return null;
    }

    /**
     * Fraction of positions that are not air. Null or empty input gives 0.
     */
    private static double computeBurialRatio(
        Set<BlockPos> burialCheckPositions,
        TerrainProbeView probeView
    ) {
        if (burialCheckPositions == null || burialCheckPositions.isEmpty()) {
            return 0.0D;
        }

        int occupied = 0;
        for (BlockPos checkPos : burialCheckPositions) {
            if (probeView.isOccupied(checkPos)) {
                occupied++;
            }
        }

        return occupied / (double) burialCheckPositions.size();
    }

    /**
     * Same rules as the column pass: 0 when the check is disabled, 1 when it is enabled but no
     * bases are given, otherwise failures divided by bases.
     */
    private static double computeSupportFailureRatio(
        boolean terrainCheck,
        Set<BlockPos> supportColumnCheckPositions,
        int supportMaxDepth,
        TerrainProbeView probeView
    ) {
        if (!terrainCheck || supportMaxDepth <= 0) {
            return 0.0D;
        }

        if (supportColumnCheckPositions == null || supportColumnCheckPositions.isEmpty()) {
            return 1.0D;
        }

        int failures = 0;
        for (BlockPos basePos : supportColumnCheckPositions) {
            if (probeView.supportColumnReachedMaxDepth(basePos, supportMaxDepth)) {
                failures++;
            }
        }

        return failures / (double) supportColumnCheckPositions.size();
    }

    /**
     * Returns false only when validation is on, check positions exist, the entrance is water, and
     * at least one check position is not water.
     */
    private static boolean computeWaterSurfaceValidity(
        ProbeContext context,
        TerrainProbeView probeView
    ) {
        if (!context.validateWaterSurface()) {
            return true;
        }

        if (context.waterSurfaceCheckPositions().isEmpty()) {
            return true;
        }

        if (!probeView.isWaterSurface(context.placement().entrancePos())) {
            return true;
        }

        for (BlockPos checkPos : context.waterSurfaceCheckPositions()) {
            if (!probeView.isWaterSurface(checkPos)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Answers each query with direct block reads from the live level.
     */
    private static final class ServerLevelProbeView implements TerrainProbeView {
        private final ServerLevel level;

        private ServerLevelProbeView(ServerLevel level) {
            this.level = level;
        }

        @Override
        public boolean isOccupied(BlockPos pos) {
            return !level.getBlockState(pos).isAir();
        }

        @Override
        public boolean isWaterSurface(BlockPos pos) {
            return level.getFluidState(pos).is(FluidTags.WATER);
        }

        /**
         * Same walk as the static column version, but each step reads a block from the level.
         */
        @Override
        public boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth) {
            // 落点 Y 自身是放置锚点，不作为支撑面参与采样；从其下方开始往下检查。
            BlockPos firstBelow = basePos.below();
            if (firstBelow.getY() < level.getMinBuildHeight()) {
                return true;
            }

            if (!canReplaceForSupport(level.getBlockState(firstBelow))) {
                return false;
            }

            for (int depth = 1; depth <= maxDepth; depth++) {
                BlockPos currentPos = basePos.below(depth);
                if (currentPos.getY() < level.getMinBuildHeight()) {
                    return true;
                }

                if (!canReplaceForSupport(level.getBlockState(currentPos))) {
                    return false;
                }
            }

            BlockPos belowMax = basePos.below(maxDepth + 1);
            if (belowMax.getY() < level.getMinBuildHeight()) {
                return true;
            }

            return canReplaceForSupport(level.getBlockState(belowMax));
        }
    }

    /**
     * Turns a ColumnPlan into a ColumnSample. The default captureColumns returns null, which tells
     * sample to call captureColumn per column instead of using a batch.
     */
    private interface ColumnProbeExecutor {
        int minBuildHeight();

        ColumnSample captureColumn(ColumnPlan columnPlan);

        default Map<Long, ColumnSample> captureColumns(Collection<ColumnPlan> columnPlans) {
            return null;
        }
    }

    /**
     * Bit index is y - minSampleY. For example, minSampleY 58 and y 63 give bit 5.
     */
    private static final class ServerLevelColumnProbeExecutor implements ColumnProbeExecutor {
        private final ServerLevel level;

        private ServerLevelColumnProbeExecutor(ServerLevel level) {
            this.level = level;
        }

        @Override
        public int minBuildHeight() {
            return level.getMinBuildHeight();
        }

        @Override
        public ColumnSample captureColumn(ColumnPlan columnPlan) {
            BitSet occupied = new BitSet(columnPlan.rangeLength());
            BitSet water = new BitSet(columnPlan.rangeLength());
            BitSet supportPassable = new BitSet(columnPlan.rangeLength());

            for (int y : columnPlan.sampledYs()) {
                // getMaxBuildHeight is exclusive. Skipped Ys keep clear bits, so they read as air,
                // dry and not passable.
                if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
                    continue;
                }

                BlockState state = level.getBlockState(new BlockPos(columnPlan.x(), y, columnPlan.z()));
                int bitIndex = y - columnPlan.minSampleY();
                if (!state.isAir()) {
                    occupied.set(bitIndex);
                }
                if (state.getFluidState().is(FluidTags.WATER)) {
                    water.set(bitIndex);
                }
                if (canReplaceForSupport(state)) {
                    supportPassable.set(bitIndex);
                }
            }

            return new ColumnSample(columnPlan.minSampleY(), occupied, water, supportPassable);
        }
    }

    /**
     * Caller-supplied probe chunks take precedence over the level. Otherwise getChunkNow returns
     * only a chunk that is already loaded, without loading or generating one.
     */
    private static final class ChunkAccessColumnProbeExecutor implements ColumnProbeExecutor {
        private final ServerLevel level;
        private final Map<Long, ? extends ChunkAccess> probeChunks;

        private ChunkAccessColumnProbeExecutor(
            ServerLevel level,
            Map<Long, ? extends ChunkAccess> probeChunks
        ) {
            this.level = level;
            this.probeChunks = probeChunks == null ? Map.of() : probeChunks;
        }

        private ChunkAccess chunk(long chunkKey) {
            ChunkAccess probeChunk = this.probeChunks.get(chunkKey);
            if (probeChunk != null) {
                return probeChunk;
            }

            return this.level.getChunkSource().getChunkNow(
                net.minecraft.world.level.ChunkPos.getX(chunkKey),
                net.minecraft.world.level.ChunkPos.getZ(chunkKey)
            );
        }

        private boolean hasChunk(long chunkKey) {
            return chunk(chunkKey) != null;
        }

        @Override
        public int minBuildHeight() {
            return this.level.getMinBuildHeight();
        }

        @Override
        public ColumnSample captureColumn(ColumnPlan columnPlan) {
            BitSet occupied = new BitSet(columnPlan.rangeLength());
            BitSet water = new BitSet(columnPlan.rangeLength());
            BitSet supportPassable = new BitSet(columnPlan.rangeLength());

            long chunkKey = net.minecraft.world.level.ChunkPos.asLong(columnPlan.x() >> 4, columnPlan.z() >> 4);
            ChunkAccess chunk = chunk(chunkKey);
            // A missing chunk yields a sample with every bit clear rather than an error.
            if (chunk == null) {
                return new ColumnSample(columnPlan.minSampleY(), occupied, water, supportPassable);
            }

            // One mutable position is reused for every Y of the column.
            BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
            for (int y : columnPlan.sampledYs()) {
                if (y < this.level.getMinBuildHeight() || y >= this.level.getMaxBuildHeight()) {
                    continue;
                }

                BlockState state = chunk.getBlockState(mutablePos.set(columnPlan.x(), y, columnPlan.z()));
                int bitIndex = y - columnPlan.minSampleY();
                if (!state.isAir()) {
                    occupied.set(bitIndex);
                }
                if (state.getFluidState().is(FluidTags.WATER)) {
                    water.set(bitIndex);
                }
                if (canReplaceForSupport(state)) {
                    supportPassable.set(bitIndex);
                }
            }

            return new ColumnSample(columnPlan.minSampleY(), occupied, water, supportPassable);
        }
    }

    /**
     * maxBuildHeight is the highest usable Y (inclusive), and the heightmap positions returned are
     * the top block, clamped into the build range.
     */
    interface TerrainSurfaceAccess {
        int minBuildHeight();

        int maxBuildHeight();

        BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z);

        BlockState getBlockState(BlockPos pos);
    }

    static final class ServerLevelSurfaceAccess implements TerrainSurfaceAccess {
        private final ServerLevel level;

        ServerLevelSurfaceAccess(ServerLevel level) {
            this.level = level;
        }

        @Override
        public int minBuildHeight() {
            return level.getMinBuildHeight();
        }

        @Override
        public int maxBuildHeight() {
            // One below the level's exclusive limit.
            return level.getMaxBuildHeight() - 1;
        }

        @Override
        public BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z) {
            return TerrainSamplingService.getHeightmapPosition(level, type, x, z, minBuildHeight(), maxBuildHeight());
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return level.getBlockState(pos);
        }
    }

    /**
     * Reads terrain as the chunk generator computes it from noise, without generating a chunk.
     * Base columns are cached per (x, z) for the lifetime of this instance.
     */
    static final class NoiseTerrainSurfaceAccess implements TerrainSurfaceAccess {
        private final ChunkGenerator generator;
        private final RandomState randomState;
        private final ServerLevel level;
        private final Map<Long, NoiseColumn> columns = new LinkedHashMap<>();

        NoiseTerrainSurfaceAccess(ServerLevel level) {
            this.level = level;
            this.generator = level.getChunkSource().getGenerator();
            this.randomState = level.getChunkSource().randomState();
        }

        @Override
        public int minBuildHeight() {
            return level.getMinBuildHeight();
        }

        @Override
        public int maxBuildHeight() {
            return level.getMaxBuildHeight() - 1;
        }

        @Override
        public BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z) {
            // getBaseHeight is the first free Y, so subtracting one gives the top block. The
            // result is clamped so that a column with no terrain still yields a Y inside the
            // world.
            int height = generator.getBaseHeight(x, z, type, level, randomState) - 1;
            int clamped = net.minecraft.util.Mth.clamp(height, minBuildHeight(), maxBuildHeight());
            return new BlockPos(x, clamped, z);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Y is zeroed so all heights at one (x, z) reuse the same cached base column.
            long key = BlockPos.asLong(pos.getX(), 0, pos.getZ());
            NoiseColumn column = columns.computeIfAbsent(
                key,
                ignored -> generator.getBaseColumn(pos.getX(), pos.getZ(), level, randomState)
            );
            return column.getBlock(pos.getY());
        }
    }

    /**
     * Chooses per query among noise terrain, a caller-supplied chunk and the live level, based on
     * the chunk's mode and on whether it is available.
     */
    static final class HybridTerrainSurfaceAccess implements TerrainSurfaceAccess {
        private final ServerLevel level;
        private final ServerLevelSurfaceAccess realAccess;
        private final NoiseTerrainSurfaceAccess noiseAccess;
        private final Map<Long, TerrainMode> chunkModes;
        private final Map<Long, ? extends ChunkAccess> probeChunks;

        HybridTerrainSurfaceAccess(ServerLevel level, Map<Long, TerrainMode> chunkModes) {
            this(level, chunkModes, Map.of());
        }

        HybridTerrainSurfaceAccess(
            ServerLevel level,
            Map<Long, TerrainMode> chunkModes,
            Map<Long, ? extends ChunkAccess> probeChunks
        ) {
            this.level = level;
            this.realAccess = new ServerLevelSurfaceAccess(level);
            this.noiseAccess = new NoiseTerrainSurfaceAccess(level);
            this.chunkModes = chunkModes == null ? Map.of() : chunkModes;
            this.probeChunks = probeChunks == null ? Map.of() : probeChunks;
        }

        private TerrainSurfaceAccess accessFor(int x, int z) {
            long chunkKey = net.minecraft.world.level.ChunkPos.asLong(x >> 4, z >> 4);
            TerrainMode mode = chunkModes.getOrDefault(chunkKey, TerrainMode.NOISE_SIMULATED);
            // Chunks absent from chunkModes count as noise-simulated and never touch real blocks.
            if (!mode.countsAsGenerated()) {
                return noiseAccess;
            }

            ChunkAccess probeChunk = probeChunks.get(chunkKey);
            if (probeChunk != null) {
                return new ChunkAccessTerrainSurfaceAccess(level, probeChunk);
            }

            // A generated chunk that is neither supplied nor loaded right now falls back to noise
            // instead of being loaded.
            return level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null ? realAccess : noiseAccess;
        }

        @Override
        public int minBuildHeight() {
            return level.getMinBuildHeight();
        }

        @Override
        public int maxBuildHeight() {
            return level.getMaxBuildHeight() - 1;
        }

        @Override
        public BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z) {
            return accessFor(x, z).getHeightmapPosition(type, x, z);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return accessFor(pos.getX(), pos.getZ()).getBlockState(pos);
        }
    }

    /**
     * Reads heightmap and blocks from a single chunk, such as a probe chunk handed in by the
     * caller.
     */
    private static final class ChunkAccessTerrainSurfaceAccess implements TerrainSurfaceAccess {
        private final ServerLevel level;
        private final ChunkAccess chunk;

        private ChunkAccessTerrainSurfaceAccess(ServerLevel level, ChunkAccess chunk) {
            this.level = level;
            this.chunk = chunk;
        }

        @Override
        public int minBuildHeight() {
            return level.getMinBuildHeight();
        }

        @Override
        public int maxBuildHeight() {
            return level.getMaxBuildHeight() - 1;
        }

        @Override
        public BlockPos getHeightmapPosition(Heightmap.Types type, int x, int z) {
            // x & 15 converts to the chunk-local coordinate, also for negatives: x = -1 gives 15.
            // One is subtracted to reach the top block.
            int height = chunk.getHeight(type, x & 15, z & 15) - 1;
            return new BlockPos(x, net.minecraft.util.Mth.clamp(height, minBuildHeight(), maxBuildHeight()), z);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return chunk.getBlockState(pos);
        }
    }

    /**
     * Per-position noise queries. Each (x, z) column is generated once by the shared surface
     * access and then cached.
     */
    private static final class NoiseTerrainProbeView implements TerrainProbeView {
        private final NoiseTerrainSurfaceAccess access;

        private NoiseTerrainProbeView(ServerLevel level) {
            this.access = new NoiseTerrainSurfaceAccess(level);
        }

        @Override
        public boolean isOccupied(BlockPos pos) {
            return !access.getBlockState(pos).isAir();
        }

        @Override
        public boolean isWaterSurface(BlockPos pos) {
            return access.getBlockState(pos).getFluidState().is(FluidTags.WATER);
        }

        /**
         * Same walk as the static column version, with blocks taken from the noise columns.
         */
        @Override
        public boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth) {
            BlockPos firstBelow = basePos.below();
            if (firstBelow.getY() < access.minBuildHeight()) {
                return true;
            }

            if (!canReplaceForSupport(access.getBlockState(firstBelow))) {
                return false;
            }

            for (int depth = 1; depth <= maxDepth; depth++) {
                BlockPos currentPos = basePos.below(depth);
                if (currentPos.getY() < access.minBuildHeight()) {
                    return true;
                }

                if (!canReplaceForSupport(access.getBlockState(currentPos))) {
                    return false;
                }
            }

            BlockPos belowMax = basePos.below(maxDepth + 1);
            if (belowMax.getY() < access.minBuildHeight()) {
                return true;
            }

            return canReplaceForSupport(access.getBlockState(belowMax));
        }
    }

    /**
     * Samples from proto chunks filled with generator noise. The sequential path keeps one chunk
     * cached, and captureColumns generates chunks in parallel batches.
     */
    private static final class NoiseColumnProbeExecutor implements ColumnProbeExecutor {
        private final ServerLevel level;
        private final ChunkGenerator generator;
        private final RandomState randomState;
        /**
         * State for the sequential path only. captureColumns never reads or writes it, because its
         * workers create their own chunks.
         */
        private long activeChunkKey = Long.MIN_VALUE;
        private ProtoChunk activeChunk;

        private NoiseColumnProbeExecutor(ServerLevel level) {
            this.level = level;
            this.generator = level.getChunkSource().getGenerator();
            this.randomState = level.getChunkSource().randomState();
        }

        @Override
        public int minBuildHeight() {
            return level.getMinBuildHeight();
        }

        @Override
        public ColumnSample captureColumn(ColumnPlan columnPlan) {
            long chunkKey = net.minecraft.world.level.ChunkPos.asLong(columnPlan.x() >> 4, columnPlan.z() >> 4);
            ensureChunk(chunkKey);
            return captureColumnFromChunk(columnPlan, activeChunk);
        }

        @Override
        public Map<Long, ColumnSample> captureColumns(Collection<ColumnPlan> columnPlans) {
            // An empty map, not null, so sample uses it and treats missing columns as EMPTY.
            if (columnPlans == null || columnPlans.isEmpty()) {
                return Map.of();
            }

            // Groups plans by chunk in first-seen order, so each chunk is filled from noise only
            // once.
            LinkedHashMap<Long, List<ColumnPlan>> plansByChunk = new LinkedHashMap<>();
            for (ColumnPlan plan : columnPlans) {
                long chunkKey = net.minecraft.world.level.ChunkPos.asLong(plan.x() >> 4, plan.z() >> 4);
                plansByChunk.computeIfAbsent(chunkKey, ignored -> new ArrayList<>()).add(plan);
            }

            LinkedHashMap<Long, ColumnSample> result = new LinkedHashMap<>();
            List<Map.Entry<Long, List<ColumnPlan>>> chunkEntries = new ArrayList<>(plansByChunk.entrySet());
            // Each batch is fully joined before the next one starts, so one call keeps at most
            // this many chunk fills in flight. For example, 10 chunks with parallelism 4 run as
            // batches of 4, 4 and 2.
            int batchSize = NOISE_PROBE_PARALLELISM;

            for (int batchStart = 0; batchStart < chunkEntries.size(); batchStart += batchSize) {
                int batchEnd = Math.min(chunkEntries.size(), batchStart + batchSize);
                List<CompletableFuture<Map<Long, ColumnSample>>> futures = new ArrayList<>(batchEnd - batchStart);

                for (int index = batchStart; index < batchEnd; index++) {
                    Map.Entry<Long, List<ColumnPlan>> entry = chunkEntries.get(index);
                    long chunkKey = entry.getKey();
                    // Gives the worker its own immutable list, separate from the grouping map.
                    List<ColumnPlan> chunkPlans = List.copyOf(entry.getValue());
                    futures.add(CompletableFuture.supplyAsync(
                        () -> captureChunkColumns(chunkKey, chunkPlans),
                        NOISE_PROBE_EXECUTOR
                    ));
                }

                for (CompletableFuture<Map<Long, ColumnSample>> future : futures) {
                    // join rethrows a worker failure as a CompletionException, which aborts the
                    // whole capture.
                    result.putAll(future.join());
                }
            }

            return result;
        }

        /**
         * Runs on a pool thread. The chunk is created here and is not shared.
         */
        private Map<Long, ColumnSample> captureChunkColumns(long chunkKey, List<ColumnPlan> columnPlans) {
            ProtoChunk chunk = createNoiseChunk(chunkKey);
            LinkedHashMap<Long, ColumnSample> result = new LinkedHashMap<>(columnPlans.size());
            for (ColumnPlan plan : columnPlans) {
                result.put(plan.columnKey(), captureColumnFromChunk(plan, chunk));
            }
            return result;
        }

        /**
         * Uses the same bit layout and out-of-range skipping as the other executors.
         */
        private ColumnSample captureColumnFromChunk(ColumnPlan columnPlan, ProtoChunk chunk) {
            BitSet occupied = new BitSet(columnPlan.rangeLength());
            BitSet water = new BitSet(columnPlan.rangeLength());
            BitSet supportPassable = new BitSet(columnPlan.rangeLength());

            BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
            for (int y : columnPlan.sampledYs()) {
                if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
                    continue;
                }

                BlockState state = chunk.getBlockState(mutablePos.set(columnPlan.x(), y, columnPlan.z()));
                int bitIndex = y - columnPlan.minSampleY();
                if (!state.isAir()) {
                    occupied.set(bitIndex);
                }
                if (state.getFluidState().is(FluidTags.WATER)) {
                    water.set(bitIndex);
                }
                if (canReplaceForSupport(state)) {
                    supportPassable.set(bitIndex);
                }
            }

            return new ColumnSample(columnPlan.minSampleY(), occupied, water, supportPassable);
        }

        /**
         * Because plans are ordered by chunk, consecutive columns usually hit the cached chunk.
         * activeChunk is cleared before creation, so if creation throws, the next call rebuilds
         * the chunk instead of reusing a stale one under the new key.
         */
        private void ensureChunk(long chunkKey) {
            if (activeChunk != null && activeChunkKey == chunkKey) {
                return;
            }

            activeChunk = null;
            activeChunkKey = chunkKey;
            activeChunk = createNoiseChunk(chunkKey);
        }

        /**
         * Builds an empty ProtoChunk with one section per level section, then runs only the
         * noise-fill step with no blending. No later generation step is applied, so only terrain
         * that the noise fill itself places can appear.
         */
        private ProtoChunk createNoiseChunk(long chunkKey) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            Registry<Biome> biomeRegistry = level.registryAccess().registryOrThrow(Registries.BIOME);
            LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = new LevelChunkSection(biomeRegistry);
            }

            ProtoChunk probeChunk = new ProtoChunk(
                chunkPos,
                UpgradeData.EMPTY,
                sections,
                new ProtoChunkTicks(),
                new ProtoChunkTicks(),
                level,
                biomeRegistry,
                null
            );
            // Blocks the calling thread until the fill completes, so the chunk is fully populated
            // before it is read.
            generator.fillFromNoise(Blender.empty(), randomState, level.structureManager(), probeChunk).join();
            return probeChunk;
        }
    }

    /**
     * Routes each column to real or noise capture, one column at a time. It does not batch, so
     * sample captures columns sequentially.
     */
    private static final class HybridColumnProbeExecutor implements ColumnProbeExecutor {
        private final ServerLevel level;
        private final ServerLevelColumnProbeExecutor realExecutor;
        private final NoiseColumnProbeExecutor noiseExecutor;
        private final Map<Long, TerrainMode> chunkModes;

        private HybridColumnProbeExecutor(ServerLevel level, Map<Long, TerrainMode> chunkModes) {
            this.level = level;
            this.realExecutor = new ServerLevelColumnProbeExecutor(level);
            this.noiseExecutor = new NoiseColumnProbeExecutor(level);
            this.chunkModes = chunkModes == null ? Map.of() : chunkModes;
        }

        @Override
        public int minBuildHeight() {
            return level.getMinBuildHeight();
        }

        @Override
        public ColumnSample captureColumn(ColumnPlan columnPlan) {
            long chunkKey = net.minecraft.world.level.ChunkPos.asLong(columnPlan.x() >> 4, columnPlan.z() >> 4);
            TerrainMode mode = chunkModes.getOrDefault(chunkKey, TerrainMode.NOISE_SIMULATED);
            if (!mode.countsAsGenerated()) {
                return noiseExecutor.captureColumn(columnPlan);
            }

            // A generated chunk that is not loaded right now is read from noise instead of being
            // loaded.
            if (level.getChunkSource().getChunkNow(columnPlan.x() >> 4, columnPlan.z() >> 4) == null) {
                return noiseExecutor.captureColumn(columnPlan);
            }

            return realExecutor.captureColumn(columnPlan);
        }
    }

    /**
     * Combines real column samples captured earlier by prepareHybridProbeView with noise capture
     * for every other column. Noise results are recomputed on request rather than stored.
     */
    private static final class HybridPreparedTerrainProbeView implements TerrainProbeView, ColumnProbeExecutor {
        private final int minBuildHeight;
        private final Map<Long, ColumnSample> realSamplesByColumn;
        private final NoiseColumnProbeExecutor noiseExecutor;

        private HybridPreparedTerrainProbeView(
            ServerLevel level,
            Map<Long, ColumnSample> realSamplesByColumn
        ) {
            this.minBuildHeight = level.getMinBuildHeight();
            // An immutable copy, so later changes to the caller's map do not affect this view.
            this.realSamplesByColumn = Map.copyOf(realSamplesByColumn);
            this.noiseExecutor = new NoiseColumnProbeExecutor(level);
        }

        @Override
        public int minBuildHeight() {
            return minBuildHeight;
        }

        @Override
        public ColumnSample captureColumn(ColumnPlan columnPlan) {
            // A stored real sample covers only the Ys of the plan it was captured for. Asking
            // about any other Y in that column reads as clear bits.
            ColumnSample real = realSamplesByColumn.get(columnPlan.columnKey());
            return real != null ? real : noiseExecutor.captureColumn(columnPlan);
        }

        /**
         * Real samples are reused directly. Only the remaining plans are handed to the noise
         * executor, which fills their chunks in parallel batches.
         */
        @Override
        public Map<Long, ColumnSample> captureColumns(Collection<ColumnPlan> columnPlans) {
            if (columnPlans == null || columnPlans.isEmpty()) {
                return Map.of();
            }

            LinkedHashMap<Long, ColumnSample> result = new LinkedHashMap<>();
            List<ColumnPlan> noisePlans = new ArrayList<>();
            for (ColumnPlan plan : columnPlans) {
                ColumnSample real = realSamplesByColumn.get(plan.columnKey());
                if (real != null) {
                    result.put(plan.columnKey(), real);
                } else {
                    noisePlans.add(plan);
                }
            }

            result.putAll(noiseExecutor.captureColumns(noisePlans));
            return result;
        }

        @Override
        public boolean isOccupied(BlockPos pos) {
            return capturePoint(pos).isOccupied(pos.getY());
        }

        @Override
        public boolean isWaterSurface(BlockPos pos) {
            return capturePoint(pos).isWater(pos.getY());
        }

        /**
         * The plan covers the contiguous range from lowerY to baseY. For example, baseY 64 and
         * maxDepth 3 in a world starting at -64 give lowerY 60 and Ys 60 to 64.
         */
        @Override
        public boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth) {
            // Samples down to one block below the maximum depth, which the support check also inspects.
            int lowerY = Math.max(minBuildHeight, basePos.getY() - Math.max(0, maxDepth) - 1);
            int length = Math.max(1, basePos.getY() - lowerY + 1);
            int[] sampledYs = new int[length];
            for (int i = 0; i < length; i++) {
                sampledYs[i] = lowerY + i;
            }

            ColumnPlan plan = new ColumnPlan(
                BlockPos.asLong(basePos.getX(), 0, basePos.getZ()),
                basePos.getX(),
                basePos.getZ(),
                lowerY,
                basePos.getY(),
                sampledYs,
                new int[0],
                new int[0],
                new int[] { basePos.getY() },
                false,
                0
            );

            return TerrainSamplingService.supportColumnReachedMaxDepth(captureColumn(plan), minBuildHeight, basePos.getY(), maxDepth);
        }

        /**
         * Single-Y plan, so noise capture reads just that block. A stored real column answers from
         * whatever it captured.
         */
        private ColumnSample capturePoint(BlockPos pos) {
            int y = pos.getY();
            ColumnPlan plan = new ColumnPlan(
                BlockPos.asLong(pos.getX(), 0, pos.getZ()),
                pos.getX(),
                pos.getZ(),
                y,
                y,
                new int[] { y },
                new int[] { y },
                new int[] { y },
                new int[0],
                false,
                0
            );
            return captureColumn(plan);
        }
    }

    /**
     * Frozen snapshot from prepareLoadedProbeView. For a column that was not captured, occupancy
     * and water read false, and support counts as a failure.
     */
    public static final class LoadedTerrainProbeView implements TerrainProbeView, ColumnProbeExecutor {
        private final int minBuildHeight;
        private final Map<Long, ColumnSample> samplesByColumn;

        private LoadedTerrainProbeView(
            int minBuildHeight,
            Map<Long, ColumnSample> samplesByColumn
        ) {
            this.minBuildHeight = minBuildHeight;
            // An immutable copy, so the snapshot cannot change after preparation.
            this.samplesByColumn = Map.copyOf(samplesByColumn);
        }

        @Override
        public boolean isOccupied(BlockPos pos) {
            ColumnSample sample = sampleFor(pos);
            return sample != null && sample.isOccupied(pos.getY());
        }

        @Override
        public boolean isWaterSurface(BlockPos pos) {
            ColumnSample sample = sampleFor(pos);
            return sample != null && sample.isWater(pos.getY());
        }

        @Override
        public boolean supportColumnReachedMaxDepth(BlockPos basePos, int maxDepth) {
            ColumnSample sample = sampleFor(basePos);
            return sample == null
                || TerrainSamplingService.supportColumnReachedMaxDepth(sample, minBuildHeight, basePos.getY(), maxDepth);
        }

        @Override
        public int minBuildHeight() {
            return minBuildHeight;
        }

        @Override
        public ColumnSample captureColumn(ColumnPlan columnPlan) {
            // Missing columns read as EMPTY, which is the same as unsampled terrain in the column
            // pass.
            return samplesByColumn.getOrDefault(columnPlan.columnKey(), ColumnSample.EMPTY);
        }

        private ColumnSample sampleFor(BlockPos pos) {
            if (pos == null) {
                return null;
            }

            return samplesByColumn.get(BlockPos.asLong(pos.getX(), 0, pos.getZ()));
        }
    }

    /**
     * burialCount and supportColumnCount are totals over all columns, used as the denominators of
     * the ratios.
     */
    private record SparseColumnProbePlan(
        Map<Long, ColumnPlan> columns,
        int burialCount,
        int supportColumnCount
    ) {
    }

    /**
     * sampledYs is the sorted union of every Y any check needs. Bit indices in the matching
     * ColumnSample are offsets from minSampleY.
     */
    private record ColumnPlan(
        long columnKey,
        int x,
        int z,
        int minSampleY,
        int maxSampleY,
        int[] sampledYs,
        int[] burialYs,
        int[] waterYs,
        int[] supportBaseYs,
        boolean containsEntrance,
        int entranceY
    ) {
        /**
         * For example, Ys 58 to 64 give 7. Math.max keeps an inverted range from producing a
         * negative BitSet size.
         */
        private int rangeLength() {
            return Math.max(0, this.maxSampleY - this.minSampleY + 1);
        }
    }

    /**
     * TreeSets drop duplicate Ys and keep them sorted. If markEntrance is called more than once,
     * the last Y wins.
     */
    private static final class ColumnPlanBuilder {
        private final int x;
        private final int z;
        private final TreeSet<Integer> burialYs = new TreeSet<>();
        private final TreeSet<Integer> waterYs = new TreeSet<>();
        private final TreeSet<Integer> supportBaseYs = new TreeSet<>();
        private boolean containsEntrance;
        private int entranceY;

        private ColumnPlanBuilder(int x, int z) {
            this.x = x;
            this.z = z;
        }

        private void addBurialY(int y) {
            this.burialYs.add(y);
        }

        private void addWaterY(int y) {
            this.waterYs.add(y);
        }

        private void addSupportBaseY(int y) {
            this.supportBaseYs.add(y);
        }

        private void markEntrance(int y) {
            this.containsEntrance = true;
            this.entranceY = y;
        }

        /**
         * Each support base adds the Ys from baseY-1 down to baseY-(supportMaxDepth+1), which is
         * the extra block that supportColumnReachedMaxDepth inspects. For example, base 64 with
         * depth 3 adds 63, 62, 61 and 60. The base Y itself is not sampled for support.
         */
        private ColumnPlan build(int supportMaxDepth) {
            TreeSet<Integer> sampledYs = new TreeSet<>();
            sampledYs.addAll(this.burialYs);
            sampledYs.addAll(this.waterYs);
            if (this.containsEntrance) {
                sampledYs.add(this.entranceY);
            }
            for (int baseY : this.supportBaseYs) {
                for (int depth = 1; depth <= supportMaxDepth + 1; depth++) {
                    sampledYs.add(baseY - depth);
                }
            }

            // An empty column gets a 0..0 range, so rangeLength is 1.
            int minSampleY = sampledYs.isEmpty() ? 0 : sampledYs.first();
            int maxSampleY = sampledYs.isEmpty() ? 0 : sampledYs.last();
            return new ColumnPlan(
                BlockPos.asLong(this.x, 0, this.z),
                this.x,
                this.z,
                minSampleY,
                maxSampleY,
                toIntArray(sampledYs),
                toIntArray(this.burialYs),
                toIntArray(this.waterYs),
                toIntArray(this.supportBaseYs),
                this.containsEntrance,
                this.entranceY
            );
        }
    }

    /**
     * One bit per Y from minY upward. Ys below minY, or past the last set bit, read as false.
     */
    private record ColumnSample(
        int minY,
        BitSet occupiedBits,
        BitSet waterBits,
        BitSet supportPassableBits
    ) {
        /**
         * With every bit clear it reports nothing occupied, no water and nothing passable at any
         * Y.
         */
        private static final ColumnSample EMPTY = new ColumnSample(0, new BitSet(), new BitSet(), new BitSet());

        private boolean isOccupied(int y) {
            int index = y - minY;
            return index >= 0 && occupiedBits.get(index);
        }

        private boolean isWater(int y) {
            int index = y - minY;
            return index >= 0 && waterBits.get(index);
        }

        private boolean isSupportPassable(int y) {
            int index = y - minY;
            return index >= 0 && supportPassableBits.get(index);
        }
    }

    /**
     * A block counts as passable for support when it is air, holds any fluid, can be replaced, or
     * does not block motion. Only solid, non-replaceable blocks give support.
     */
    private static boolean canReplaceForSupport(BlockState state) {
        if (state.isAir()) {
            return true;
        }

        if (!state.getFluidState().isEmpty()) {
            return true;
        }

        if (state.canBeReplaced()) {
            return true;
        }

        return !state.blocksMotion();
    }

    private static BlockPos getHeightmapPosition(ServerLevel level, Heightmap.Types type, int x, int z, int worldMinY, int worldMaxY) {
        // The heightmap value is the first free Y, so subtracting one gives the top block.
        // Clamping keeps the result inside the build range.
        int height = level.getHeight(type, x, z) - 1;
        int clamped = net.minecraft.util.Mth.clamp(height, worldMinY, worldMaxY);
        return new BlockPos(x, clamped, z);
    }

    /**
     * Inclusive intersection of the template's height range and the world's range.
     */
    private static boolean isWithinAllowedRange(int y, int minY, int maxY, int worldMinY, int worldMaxY) {
        int lowerBound = Math.max(minY, worldMinY);
        int upperBound = Math.min(maxY, worldMaxY);
        return y >= lowerBound && y <= upperBound;
    }

    /**
     * Returns the MOTION_BLOCKING_NO_LEAVES top block unless it is a log. If it is a log, the
     * method tries the neighbour offsets and skips any neighbour whose world surface is water,
     * whose top is out of range, or whose top is also a log. An out-of-range initial column
     * returns null without trying neighbours. A returned position may be one block away from the
     * base X or Z.
     */
    private static BlockPos findSurfacePositionAvoidingWood(
        TerrainSurfaceAccess access,
        int baseX,
        int baseZ,
        int minY,
        int maxY,
        int worldMinY,
        int worldMaxY
    ) {
        BlockPos initial = access.getHeightmapPosition(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, baseX, baseZ);
        if (!isWithinAllowedRange(initial.getY(), minY, maxY, worldMinY, worldMaxY)) {
            return null;
        }

        if (!isWoodSurface(access.getBlockState(initial))) {
            return initial;
        }

        int attempts = 0;
        for (BlockPos offset : SURFACE_SEARCH_OFFSETS) {
            // Matches the five entries in SURFACE_SEARCH_OFFSETS, so every neighbour is tried.
            if (attempts >= 5) {
                break;
            }

            attempts++;
            int offsetX = baseX + offset.getX();
            int offsetZ = baseZ + offset.getZ();

            BlockPos worldSurfacePos = access.getHeightmapPosition(Heightmap.Types.WORLD_SURFACE, offsetX, offsetZ);
            if (access.getBlockState(worldSurfacePos).getFluidState().is(FluidTags.WATER)) {
                continue;
            }

            BlockPos solidPos = access.getHeightmapPosition(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, offsetX, offsetZ);
            if (!isWithinAllowedRange(solidPos.getY(), minY, maxY, worldMinY, worldMaxY)) {
                continue;
            }

            if (!isWoodSurface(access.getBlockState(solidPos))) {
                return solidPos;
            }
        }

        return null;
    }

    private static boolean isWoodSurface(BlockState state) {
        return state.is(BlockTags.LOGS);
    }

    /**
     * Null values become 0, and the result is sorted, so any collection gives ascending Ys.
     */
    private static int[] toIntArray(Collection<Integer> values) {
        int[] result = new int[values.size()];
        int index = 0;
        for (Integer value : values) {
            result[index++] = value == null ? 0 : value;
        }
        Arrays.sort(result);
        return result;
    }

    /**
     * Returns an unmodifiable map that keeps the input's order, and drops entries with a null key
     * or value.
     */
    private static Map<Long, TerrainMode> freezeChunkModes(Map<Long, TerrainMode> chunkModes) {
        if (chunkModes == null || chunkModes.isEmpty()) {
            return Map.of();
        }

        LinkedHashMap<Long, TerrainMode> frozen = new LinkedHashMap<>();
        for (Map.Entry<Long, TerrainMode> entry : chunkModes.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            frozen.put(entry.getKey(), entry.getValue());
        }
        return Collections.unmodifiableMap(frozen);
    }

    /**
     * Limits a ratio to the range 0 to 1, so values outside it are pinned to the nearest end.
     */
    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
