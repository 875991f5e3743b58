package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;

public class BuildingTask {
    private final BlockPos position;
    private final int rotation;
    private final float currentPlayerYaw;

    private long totalBuildTime;

    private boolean placementDebug;
    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    private final boolean generateRoads;
    private final boolean useBuildTime;
    private final TemplatePlacementRules placementRules;

    private HywStructureTemplate template;
    private PreparedPlacementData preparedPlacementData;
    private boolean failed = false;
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    private int connectionLayerBaseY;
    private SnapshotCapture asyncSnapshotCapture;
    private final boolean templateRequestsWaterSurfaceValidation;

    private final double minBurialRate;
    private final double maxBurialRate;
    private boolean burialValidationRequired = false;

    private List<ChunkPos> requiredChunksForBuilding = Collections.emptyList();
    private long[] requiredSnapshotSections = new long[0];
    private long snapshotCaptureStartedAtNanos = -1L;


    /**
     * One queued block write. Connection-layer and placeholder-clear flags default to false.
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        final boolean isConnectionLayer;
        final boolean isPlaceholderClear;

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer, boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    /**
     * Template blocks grouped by chunk section. The arrays are parallel and share one index, and
     * relativePositions holds SectionPos-packed local offsets.
     */
    private static final class PreparedPlacementSection {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;
        final CompoundTag[] tileData;
        final BitSet placeholderClears;
        int writeIndex;

        PreparedPlacementSection(long sectionKey, int size, boolean hasTileData) {
            this.sectionKey = sectionKey;
            this.relativePositions = new short[size];
            this.states = new BlockState[size];
            // tileData is null when no block in the section carries tile data, so readers must
            // check it before indexing.
            this.tileData = hasTileData ? new CompoundTag[size] : null;
            this.placeholderClears = new BitSet(size);
        }

        int size() {
            return relativePositions.length;
        }
    }

    private static final class PreparedPlacementData {
        final List<PreparedPlacementSection> sections;
        final int totalPlacements;

        PreparedPlacementData(List<PreparedPlacementSection> sections, int totalPlacements) {
            this.sections = sections;
            this.totalPlacements = totalPlacements;
        }

        boolean isEmpty() {
            return totalPlacements == 0;
        }
    }

    private static final class BurialFailureInfo {
        final double ratio;
        final double min;
        final double max;

        BurialFailureInfo(double ratio, double min, double max) {
            this.ratio = ratio;
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Copies the chunk sections needed for the async build, a bounded number per call. Returns
     * null until every section is copied, then returns the finished snapshot and resets the
     * capture state.
     */
    private AsyncWorldSnapshot captureSnapshotStep(ServerLevel level,
                                                   BuildingWorkBudget workBudget) {
        if (level == null) {
            return null;
        }

        if (asyncSnapshotCapture == null) {
            snapshotCaptureStartedAtNanos = System.nanoTime();
            asyncSnapshotCapture = new SnapshotCapture(level,
                    requiredSnapshotSections,
                    requiredChunksForBuilding,
                    placementRules != null && placementRules.getTerrainTransitionRadius() > 0,
                    resolveTerrainSnapshotMinY(level));
        }

        SnapshotCapture capture = asyncSnapshotCapture;
        // Resumable capture: sectionIndex lives on the capture object, so an exhausted budget or a
        // missing chunk returns null and the next call continues from the same section instead of
        // starting over.
        while (capture.sectionIndex < capture.sectionsToCapture.length) {
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                return null;
            }

            long sectionKey = capture.sectionsToCapture[capture.sectionIndex];
            int chunkX = SectionPos.x(sectionKey);
            int chunkZ = SectionPos.z(sectionKey);
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            // A chunk that is not loaded returns null without advancing sectionIndex, so the same
            // section is retried on a later call rather than being skipped.
            if (chunk == null) {
                return null;
            }

            int worldSectionY = SectionPos.y(sectionKey);
            int sectionIndex = worldSectionY - level.getMinSection();
            LevelChunkSection[] sourceSections = chunk.getSections();
            if (sectionIndex >= 0 && sectionIndex < sourceSections.length) {
                LevelChunkSection section = sourceSections[sectionIndex];
                // Every in-range section is recorded as captured, including air-only and null
                // ones, so the snapshot can tell "captured and empty" apart from "never captured".
                // Only non-air sections store a copied palette.
                capture.capturedSections.add(sectionKey);
                if (section != null && !section.hasOnlyAir()) {
                    capture.sections.put(sectionKey, section.getStates().copy());
                }
            }
            capture.sectionIndex++;
        }

        if (capture.sectionIndex < capture.sectionsToCapture.length) {
            return null;
        }

        AsyncWorldSnapshot snapshot = new AsyncWorldSnapshot(capture.minBuildHeight,
                capture.maxBuildHeight,
                capture.sections,
                capture.capturedSections);
        logNaturalGenerationPhase("world_snapshot_ready", snapshotCaptureStartedAtNanos,
                "captured_sections=" + capture.capturedSections.size() + " | non_empty_sections=" + capture.sections.size());
        // Clearing both fields makes the next call start a fresh capture with a new timer instead
        // of reusing the finished one.
        snapshotCaptureStartedAtNanos = -1L;
        asyncSnapshotCapture = null;
        return snapshot;
    }

    /**
     * Lowest Y kept for terrain snapshot data: the template's bottom, which is the anchor minus
     * the entrance offset, clamped into the world's build range. A missing entrance is treated as
     * offset zero.
     */
    private int resolveTerrainSnapshotMinY(ServerLevel level) {
        if (position == null) {
            return level.getMinBuildHeight();
        }
        BlockPos templateEntrance = template != null && template.getEntrance() != null
                ? template.getEntrance()
                : BlockPos.ZERO;
        // The subtraction is done in long and then clamped to [minBuildHeight, maxBuildHeight -
        // 1], so extreme coordinates cannot overflow. For example, position y 70 with entrance y 5
        // gives 65.
        long templateBottomY = (long) position.getY() - (long) templateEntrance.getY();
        return (int) Math.max(level.getMinBuildHeight(),
                Math.min((long) level.getMaxBuildHeight() - 1, templateBottomY));
    }

    /**
     * Packs the task state into an immutable input for the off-thread build. Null placement data
     * or a null footprint become empty values, and a non-positive connection depth falls back to
     * 10.
     */
    private AsyncBuildInput buildAsyncInput(AsyncWorldSnapshot snapshot) {
        PreparedPlacementData basePlacements = preparedPlacementData != null
                ? preparedPlacementData
                : new PreparedPlacementData(Collections.emptyList(), 0);
        LongOpenHashSet transitionFootprint = terrainTransitionFootprintColumns != null
                ? terrainTransitionFootprintColumns
                : new LongOpenHashSet();
        int depth = template != null && template.getConnectionLayerDepth() > 0
                ? template.getConnectionLayerDepth()
                : 10;
        return new AsyncBuildInput(
                snapshot,
                basePlacements,
                position,
                connectionLayerBaseY,
                generateConnectionLayer,
                terrainCheck,
                placementDebug,
                depth,
                templateRequestsWaterSurfaceValidation,
                burialValidationRequired,
                minBurialRate,
                maxBurialRate,
                transitionFootprint
        );
    }

    /**
     * Runs terrain smoothing on the virtual world only. It does nothing when the rules, the
     * template, the position or the footprint are missing, or when the transition radius is not
     * positive. Blocks it overwrites are recorded so they can be restored as covered states.
     */
    private void applyTerrainTransitionAsync(VirtualWorld world,
                                             Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
                                             LongOpenHashSet footprintColumns) {
        if (world == null || template == null || position == null
                || placementRules == null
                || placementRules.getTerrainTransitionRadius() <= 0
                || footprintColumns == null || footprintColumns.isEmpty()) {
            return;
        }
        TerrainFootprintSmoother.apply(template, position, rotation, currentPlayerYaw, placementRules,
                footprintColumns, new TerrainFootprintSmoother.MutableTerrainView() {
                    @Override
                    public int getMinBuildHeight() {
                        return world.getMinBuildHeight();
                    }

                    @Override
                    public int getMaxBuildHeight() {
                        return world.getMaxBuildHeight();
                    }

                    @Override
                    public BlockState getBlockState(BlockPos pos) {
                        return world.getBlockState(pos);
                    }

                    @Override
                    public boolean isPositionAvailable(BlockPos pos) {
                        // Positions outside the captured sections are reported as unavailable, so
                        // the smoother does not edit terrain the snapshot does not hold.
                        return world.snapshot.contains(pos.getX(), pos.getY(), pos.getZ());
                    }

                    @Override
                    public boolean setBlockState(BlockPos pos, BlockState state, int flags) {
                        return world.setBlockState(pos, state);
                    }
                },
                null,
                (coveredPos, coveredState) -> recordCoveredBlockState(
                        coveredBlockStatesLocal,
                        coveredPos.asLong(),
                        coveredState));
    }

    /**
     * Simulates the whole build on a copy of the world: water validation, terrain transition,
     * connection layer and support check, burial check, then block placement. Each validation
     * returns a failure result early, and nothing touches the live level.
     */
    private AsyncBuildResult buildAsyncResult(AsyncBuildInput input) {
        long buildStartedAtNanos = System.nanoTime();
        try {
            VirtualWorld world = new VirtualWorld(input.snapshot);

            // Runs only when the anchor itself is in water. Then every real block on the
            // connection-layer Y must have water at the anchor Y in its column.
            if (input.templateRequestsWaterSurfaceValidation && input.position != null) {
                FluidState fluidState = world.getBlockState(input.position).getFluidState();
                if (fluidState.is(FluidTags.WATER)) {
                    int anchorY = input.position.getY();
                    for (PreparedPlacementSection section : input.basePlacements.sections) {
                        // Shifting by 4 turns a section coordinate into a block coordinate. For
                        // example, section y -2 starts at block y -32.
                        int sectionBaseY = SectionPos.y(section.sectionKey) << 4;
                        for (int index = 0; index < section.size(); index++) {
                            if (section.placeholderClears.get(index)) {
                                continue;
                            }
                            short relativePos = section.relativePositions[index];
                            int worldY = sectionBaseY + SectionPos.sectionRelativeY(relativePos);
                            if (worldY != input.connectionLayerBaseY) {
                                continue;
                            }
                            int worldX = (SectionPos.x(section.sectionKey) << 4) + SectionPos.sectionRelativeX(relativePos);
                            int worldZ = (SectionPos.z(section.sectionKey) << 4) + SectionPos.sectionRelativeZ(relativePos);
                            if (!world.getBlockState(worldX, anchorY, worldZ).getFluidState().is(FluidTags.WATER)) {
                                return AsyncBuildResult.failure(String.format(
                                        Locale.ROOT,
                                        "Water surface validation failed at (%d,%d,%d)",
                                        worldX,
                                        anchorY,
                                        worldZ));
                            }
                        }
                    }
                }
            }

            Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal = new Long2ObjectOpenHashMap<>();
            long terrainTransitionStartedAtNanos = System.nanoTime();
            applyTerrainTransitionAsync(world, coveredBlockStatesLocal, input.terrainTransitionFootprintColumns);
            logNaturalGenerationPhase("terrain_transition", terrainTransitionStartedAtNanos);
            List<BlockPlacement> connectionPlacements = new ArrayList<>();
            Random connectionLayerRandom = new Random();
            int connectionLayerActual = 0;
            int connectionLayerMaxDepthReachedLocal = 0;
            int supportCheckedColumnsLocal = 0;
            int supportedColumnsLocal = 0;
            double supportRatioForDebug = 0.0D;
            double burialRatioForDebug = 0.0D;
            long connectionLayerStartedAtNanos = System.nanoTime();

            // Finds, for each X/Z column, the lowest non-placeholder template block at or below
            // the entrance Y. That block is where support is measured and where the connection
            // layer hangs from.
            if (input.generateConnectionLayer || input.terrainCheck || input.placementDebug) {
                Long2ObjectOpenHashMap<BlockPos> lowestPositionsByXZ = new Long2ObjectOpenHashMap<>();
                Long2ObjectOpenHashMap<BlockState> lowestBlocksByXZ = new Long2ObjectOpenHashMap<>();
                int entranceY = input.connectionLayerBaseY;
                for (PreparedPlacementSection section : input.basePlacements.sections) {
                    int baseX = SectionPos.x(section.sectionKey) << 4;
                    int baseY = SectionPos.y(section.sectionKey) << 4;
                    int baseZ = SectionPos.z(section.sectionKey) << 4;
                    for (int index = 0; index < section.size(); index++) {
                        if (section.placeholderClears.get(index)) {
                            continue;
                        }
                        short relativePos = section.relativePositions[index];
                        int worldY = baseY + SectionPos.sectionRelativeY(relativePos);
                        if (worldY > entranceY) {
                            continue;
                        }
                        int worldX = baseX + SectionPos.sectionRelativeX(relativePos);
                        int worldZ = baseZ + SectionPos.sectionRelativeZ(relativePos);
                        // Column key: X in the high 32 bits, Z in the low 32 bits
                        long key = ((long) worldX << 32) ^ (worldZ & 0xFFFFFFFFL);
                        BlockPos existing = lowestPositionsByXZ.get(key);
                        if (existing == null || worldY < existing.getY()) {
                            lowestPositionsByXZ.put(key, new BlockPos(worldX, worldY, worldZ));
                            lowestBlocksByXZ.put(key, section.states[index]);
                        }
                    }
                }

                if (!lowestPositionsByXZ.isEmpty()) {
                    int maxDepth = input.connectionLayerDepth > 0 ? input.connectionLayerDepth : 10;
                    for (Long2ObjectMap.Entry<BlockPos> entry : lowestPositionsByXZ.long2ObjectEntrySet()) {
                        BlockPos basePos = entry.getValue();
                        BlockState columnState = lowestBlocksByXZ.get(entry.getLongKey());
                        BlockPos firstBelow = basePos.below();
                        // Columns already at the world bottom have nothing below them and are left
                        // out of the support count.
                        if (firstBelow.getY() < world.getMinBuildHeight()) {
                            continue;
                        }
                        BlockState firstBelowState = world.getBlockState(firstBelow);
                        // When no connection layer is generated, only the block directly below is
                        // tested for support.
                        if (!input.generateConnectionLayer) {
                            supportCheckedColumnsLocal++;
                            if (firstBelowState.blocksMotion()) {
                                supportedColumnsLocal++;
                            }
                            continue;
                        }
                        // Columns already resting on a non-replaceable block need no filling and
                        // are only counted for support.
                        if (!canReplaceForConnectionLayer(firstBelowState)) {
                            supportCheckedColumnsLocal++;
                            if (firstBelowState.blocksMotion()) {
                                supportedColumnsLocal++;
                            }
                            continue;
                        }

                        connectionLayerActual++;
                        boolean reachedMaxDepth = false;
                        int depth = 0;
                        BlockPos supportPos = firstBelow;
                        // Walks down from the column's lowest block and queues a connection block
                        // for each replaceable position, up to maxDepth. supportPos ends either at
                        // the first non-replaceable block or one below the last queued block, and
                        // that position is what the support count tests.
                        while (depth < maxDepth) {
                            depth++;
                            BlockPos targetPos = basePos.below(depth);
                            // Falling below the world bottom counts as reaching max depth, because
                            // the column never found ground.
                            if (targetPos.getY() < world.getMinBuildHeight()) {
                                reachedMaxDepth = true;
                                break;
                            }
                            BlockState currentState = world.getBlockState(targetPos);
                            if (!canReplaceForConnectionLayer(currentState)) {
                                supportPos = targetPos;
                                break;
                            }
                            if (input.generateConnectionLayer) {
                                BlockState selectedState = placementRules.selectConnectionLayerState(
                                        connectionLayerRandom::nextInt,
                                        columnState);
                                connectionPlacements.add(new BlockPlacement(targetPos, selectedState, null, true));
                            }
                            supportPos = targetPos.below();
                        }

                        // After a full-depth walk, the block one below the limit is also probed.
                        // The column only counts as reaching max depth if that block is still
                        // replaceable or lies outside the world.
                        if (depth >= maxDepth) {
                            BlockPos belowMax = basePos.below(maxDepth + 1);
                            if (belowMax.getY() < world.getMinBuildHeight()) {
                                reachedMaxDepth = true;
                            } else if (canReplaceForConnectionLayer(world.getBlockState(belowMax))) {
                                reachedMaxDepth = true;
                            }
                        }
                        if (reachedMaxDepth) {
                            connectionLayerMaxDepthReachedLocal++;
                        }
                        supportCheckedColumnsLocal++;
                        if (supportPos.getY() >= world.getMinBuildHeight() && world.getBlockState(supportPos).blocksMotion()) {
                            supportedColumnsLocal++;
                        }
                    }

                    if (input.terrainCheck && connectionLayerActual > 0) {
                        float ratio = (float) connectionLayerMaxDepthReachedLocal / connectionLayerActual;
                        // Fails when more than 10% of filled columns hit the depth limit. For
                        // example, 3 of 20 columns gives 0.15, which fails, while 2 of 20 gives
                        // 0.10, which passes.
                        if (ratio > 0.10F) {
                            String reason = "Terrain too uneven - more than 10% of positions reach maximum depth";
                            return AsyncBuildResult.failure(reason);
                        }
                    }
                }

                supportRatioForDebug = supportCheckedColumnsLocal <= 0
                        ? 0.0D
                        : (double) supportedColumnsLocal / (double) supportCheckedColumnsLocal;
                // The 1e-6 tolerance keeps a ratio that equals the minimum, such as 0.5 against
                // 0.5, from failing through floating-point rounding.
                if (input.terrainCheck && placementRules.getMinSupportRate() > 0.0D && supportRatioForDebug + 1.0E-6
                        < placementRules.getMinSupportRate()) {
                    return AsyncBuildResult.failure(String.format(
                            Locale.ROOT,
                            "Support ratio %.2f is below required %.2f",
                            supportRatioForDebug,
                            placementRules.getMinSupportRate()), null, supportRatioForDebug, burialRatioForDebug);
                }
            }
            logNaturalGenerationPhase("connection_support", connectionLayerStartedAtNanos);

            if (input.burialValidationRequired || input.placementDebug) {
                if (!input.basePlacements.isEmpty()) {
                    long burialStartedAtNanos = System.nanoTime();
                    int occupied = 0;
                    int checked = 0;
                    for (PreparedPlacementSection section : input.basePlacements.sections) {
                        int baseX = SectionPos.x(section.sectionKey) << 4;
                        int baseY = SectionPos.y(section.sectionKey) << 4;
                        int baseZ = SectionPos.z(section.sectionKey) << 4;
                        for (int index = 0; index < section.size(); index++) {
                            if (section.placeholderClears.get(index)) {
                                continue;
                            }
                            short relativePos = section.relativePositions[index];
                            int worldX = baseX + SectionPos.sectionRelativeX(relativePos);
                            int worldY = baseY + SectionPos.sectionRelativeY(relativePos);
                            int worldZ = baseZ + SectionPos.sectionRelativeZ(relativePos);
                            BlockState currentState = world.getBlockState(worldX, worldY, worldZ);
                            checked++;
                            // Burial ratio is the share of template positions already occupied by
                            // non-air blocks. For example, 30 occupied out of 120 gives 0.25.
                            if (!currentState.isAir()) {
                                occupied++;
                            }
                            // Under terrainCheck, one non-replaceable block inside the footprint
                            // fails the whole build.
                            if (input.terrainCheck && !placementRules.canReplace(currentState)) {
                                return AsyncBuildResult.failure("Replacement validation failed at " + worldX + ", " + worldY + ", " + worldZ);
                            }
                        }
                    }
                    double total = checked;
                    double ratio = total <= 0.0D ? 0.0D : (double) occupied / total;
                    double clampedRatio = Mth.clamp(ratio, 0.0D, 1.0D);
                    burialRatioForDebug = clampedRatio;
                    if (input.burialValidationRequired
                            && (clampedRatio + 1.0E-6 < input.minBurialRate || clampedRatio - 1.0E-6 > input.maxBurialRate)) {
                        String reason = String.format(Locale.ROOT, "Burial ratio %.2f outside allowed range [%.2f, %.2f]",
                                clampedRatio,
                                input.minBurialRate,
                                input.maxBurialRate);
                        return AsyncBuildResult.failure(reason,
                                new BurialFailureInfo(clampedRatio, input.minBurialRate, input.maxBurialRate),
                                supportRatioForDebug, burialRatioForDebug);
                    }
                    logNaturalGenerationPhase("burial_replacement", burialStartedAtNanos);
                }
            }

            long blueprintStartedAtNanos = System.nanoTime();
            // Columns are pre-cleaned before any block is written, and the connection placements
            // are cleaned after the base placements.
            preCleanPreparedPlacementColumnsAsync(world, input.basePlacements);
            preCleanPlacementColumnsAsync(world, connectionPlacements);

            Long2ObjectOpenHashMap<CompoundTag> tileDataByPosLocal = new Long2ObjectOpenHashMap<>();
            int placed = 0;
            int failed = 0;
            BlockPos.MutableBlockPos placementCursor = new BlockPos.MutableBlockPos();
            for (PreparedPlacementSection section : input.basePlacements.sections) {
                int baseX = SectionPos.x(section.sectionKey) << 4;
                int baseY = SectionPos.y(section.sectionKey) << 4;
                int baseZ = SectionPos.z(section.sectionKey) << 4;
                for (int index = 0; index < section.size(); index++) {
                    short relativePos = section.relativePositions[index];
                    placementCursor.set(
                            baseX + SectionPos.sectionRelativeX(relativePos),
                            baseY + SectionPos.sectionRelativeY(relativePos),
                            baseZ + SectionPos.sectionRelativeZ(relativePos));
                    boolean placeholderClear = section.placeholderClears.get(index);
                    // Non-replaceable blocks are skipped silently under terrainCheck and counted
                    // neither as placed nor failed. Placeholder clears are always applied.
                    if (!placeholderClear && input.terrainCheck && !placementRules.canReplace(world.getBlockState(placementCursor))) {
                        continue;
                    }
                    CompoundTag tileData = section.tileData == null ? null : section.tileData[index];
                    if (placePreparedBlockAsync(world, placementCursor, section.states[index], tileData,
                            placeholderClear, coveredBlockStatesLocal, tileDataByPosLocal)) {
                        placed++;
                    } else {
                        failed++;
                    }
                }
            }

            for (BlockPlacement placement : connectionPlacements) {
                // Rechecked against the current virtual world because base placements written just
                // above may have filled this position; non-replaceable spots are skipped and not
                // counted as failed.
                if (!canReplaceForConnectionLayer(world.getBlockState(placement.worldPos))) {
                    continue;
                }
                if (placeBlockAsync(world, placement, coveredBlockStatesLocal, tileDataByPosLocal)) {
                    placed++;
                } else {
                    failed++;
                }
            }
            logNaturalGenerationPhase("blueprint", blueprintStartedAtNanos);

            AsyncBuildResult result = AsyncBuildResult.success(
                    world,
                    coveredBlockStatesLocal,
                    tileDataByPosLocal,
                    connectionPlacements,
                    placed,
                    failed,
                    connectionLayerActual,
                    connectionLayerMaxDepthReachedLocal,
                    supportRatioForDebug,
                    burialRatioForDebug,
                    shouldUseSectionOrder(world.getTotalChanges()),
                    generateRoads);
            logNaturalGenerationPhase("async_total", buildStartedAtNanos);
            return result;
        } catch (Exception e) {
            logNaturalGenerationPhase("async_failed", buildStartedAtNanos);
            return AsyncBuildResult.failure("Async build failed: " + e.getMessage());
        }
    }

    private boolean shouldUseSectionOrder(int totalChanges) {
        if (!useBuildTime || totalBuildTime <= 0L) {
            return true;
        }
        // Uses section order when the average exceeds 4096 changes per tick. For example, 500000
        // changes over 100 ticks is 5000 per tick, so section order is used. Without a build time,
        // section order is always chosen.
        double averageChangesPerTick = totalChanges / (double) totalBuildTime;
        return averageChangesPerTick > 4096.0D;
    }
}
