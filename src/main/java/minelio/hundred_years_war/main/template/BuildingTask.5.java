package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class BuildingTask {

    private final BlockPos position;
    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    private final TemplatePlacementRules placementRules;
    private HywStructureTemplate template;
    private List<BlockPlacement> pendingPlacements;
    private boolean failed = false;
    private String failureReason = null;
    private boolean fastTrack = false;
    private List<ConnectionColumn> connectionColumns = Collections.emptyList();
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();
    private int connectionColumnIndex = 0;
    private int connectionLayerActualPositions = 0;
    private int connectionLayerMaxDepthReached = 0;
    private boolean connectionLayerReady = true;
    private boolean connectionLayerFailed = false;
    private boolean connectionLayerStored = false;
    private Long2ObjectOpenHashMap<CompoundTag> coveredBlocks = new Long2ObjectOpenHashMap<>();
    private boolean coveredBlocksStored = false;
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();
    private int connectionLayerMaxDepth = 10;
    private int connectionLayerBaseY;
    private long connectionLayerStartTime = -1L;
    private final boolean templateRequestsWaterSurfaceValidation;
    private List<BlockPos> waterSurfaceCheckPositions = Collections.emptyList();
    private int waterSurfaceCheckIndex = 0;
    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationFailed = false;
    private boolean waterSurfaceValidationInitialized = false;
    private final double minBurialRate;
    private final double maxBurialRate;

    // Tracks the burial ratio checks.
    private boolean burialValidationRequired = false;
    private boolean burialValidationReady = true;
    private boolean burialValidationFailed = false;
    private List<BlockPos> burialCheckPositions = Collections.emptyList();
    private int burialCheckIndex = 0;
    private int burialOccupiedPositions = 0;

    private static final int BURIAL_BLOCKS_PER_TICK = 2048;

    private int supportCheckedColumns = 0;
    private int supportedColumns = 0;
    private UUID registeredBuildingId = null;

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
     * Holds the metadata required to vertically connect terrain to the structure foundation.
     */
    private static class ConnectionColumn {
        final BlockPos basePos;
        final BlockState blockState;
        final int maxDepth;
        boolean initialChecked = false;
        boolean needsConnection = false;
        boolean counted = false;
        boolean done = false;
        int processedDepth = 0;
        boolean reachedMaxDepth = false;
        boolean supportCounted = false;

        ConnectionColumn(BlockPos basePos, BlockState blockState, int maxDepth) {
            this.basePos = basePos;
            this.blockState = blockState;
            this.maxDepth = maxDepth;
        }
    }

    // Sorts placements by Y using buckets, then by X and Z within each layer
    private static List<BlockPlacement> sortPlacementsByY(List<BlockPlacement> placements) {
        if (placements == null || placements.isEmpty()) {
            return placements;
        }
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPlacement p : placements) {
            int y = p.worldPos.getY();
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }

        @SuppressWarnings("unchecked")
        List<BlockPlacement>[] buckets = new List[maxY - minY + 1];

        for (BlockPlacement p : placements) {
            int idx = p.worldPos.getY() - minY;
            List<BlockPlacement> bucket = buckets[idx];
            if (bucket == null) {
                buckets[idx] = bucket = new ArrayList<>();
            }
            bucket.add(p);
        }

        List<BlockPlacement> merged = new ArrayList<>(placements.size());
        for (List<BlockPlacement> bucket : buckets) {
            if (bucket == null) {
                continue;
            }
            if (bucket.size() > 1) {
                bucket.sort(Comparator
                        .comparingInt((BlockPlacement placement) -> placement.worldPos.getX())
                        .thenComparingInt(placement -> placement.worldPos.getZ()));
            }
            merged.addAll(bucket);
        }
        return merged;
    }

    private void resetBurialValidationState() {
        // Validation runs when a terrain check is on or the burial range is narrower than [0, 1];
        // the 1.0E-6 margins treat values within rounding of 0 or 1 as no bound.
        burialValidationRequired = terrainCheck || minBurialRate > 1.0E-6 || maxBurialRate < 0.999999;
        burialValidationReady = !burialValidationRequired;
        burialValidationFailed = false;
        burialCheckPositions = Collections.emptyList();
        burialCheckIndex = 0;
        burialOccupiedPositions = 0;
    }

    private void prepareWaterSurfaceValidationState() {
        if (!templateRequestsWaterSurfaceValidation) {
            waterSurfaceCheckPositions = Collections.emptyList();
            waterSurfaceCheckIndex = 0;
            waterSurfaceValidationReady = true;
            waterSurfaceValidationInitialized = true;
            waterSurfaceValidationFailed = false;
            return;
        }

        if (position == null || pendingPlacements == null || pendingPlacements.isEmpty()) {
            waterSurfaceCheckPositions = Collections.emptyList();
            waterSurfaceCheckIndex = 0;
            waterSurfaceValidationReady = true;
            waterSurfaceValidationInitialized = true;
            waterSurfaceValidationFailed = false;
            return;
        }

        int anchorY = position.getY();
        List<BlockPos> anchors = new ArrayList<>();
        for (BlockPlacement placement : pendingPlacements) {
            if (placement.isPlaceholderClear) {
                continue;
            }
            // Water anchors come from the entrance-layer footprint, moved to the anchor's own Y so
            // every X/Z is tested at the surface height of position.
            if (placement.worldPos.getY() != connectionLayerBaseY) {
                continue;
            }
            anchors.add(new BlockPos(placement.worldPos.getX(), anchorY, placement.worldPos.getZ()));
        }
        waterSurfaceCheckPositions = anchors;
        waterSurfaceCheckIndex = 0;
        waterSurfaceValidationFailed = false;
        if (anchors.isEmpty()) {
            waterSurfaceValidationReady = true;
            waterSurfaceValidationInitialized = true;
        } else {
            // Not initialized yet; initializeWaterSurfaceValidation decides on the first pass,
            // using the fluid at position, whether the per-anchor scan runs at all.
            waterSurfaceValidationReady = false;
            waterSurfaceValidationInitialized = false;
        }
    }

    private void prepareBurialValidationState() {
        if (!burialValidationRequired) {
            burialValidationReady = true;
            burialCheckPositions = Collections.emptyList();
            burialCheckIndex = 0;
            burialOccupiedPositions = 0;
            return;
        }

        if (pendingPlacements == null || pendingPlacements.isEmpty()) {
            burialValidationReady = true;
            burialCheckPositions = Collections.emptyList();
            burialCheckIndex = 0;
            burialOccupiedPositions = 0;
            return;
        }

        List<BlockPos> positions = new ArrayList<>(pendingPlacements.size());
        for (BlockPlacement placement : pendingPlacements) {
            // Only the structure's own blocks count toward burial; connection blocks and
            // placeholder clears are left out of both the occupied count and the total.
            if (placement.isConnectionLayer || placement.isPlaceholderClear) {
                continue;
            }
            positions.add(placement.worldPos);
        }

        burialCheckPositions = positions;
        burialCheckIndex = 0;
        burialOccupiedPositions = 0;
        burialValidationFailed = false;
        // An empty position list is ready at once and is never ratio-checked, because
        // processBurialValidation returns early when ready.
        burialValidationReady = positions.isEmpty();
    }

    /**
     * Prepare the connection layer construction state.
     */
    private void initializeConnectionLayerState() {
        connectionPlacements = new ArrayList<>();
        connectionColumns = Collections.emptyList();
        connectionColumnIndex = 0;
        connectionLayerActualPositions = 0;
        connectionLayerMaxDepthReached = 0;
        supportCheckedColumns = 0;
        supportedColumns = 0;
        connectionLayerFailed = false;
        connectionLayerStartTime = -1;
        connectionLayerReady = true;

        if (!generateConnectionLayer && !terrainCheck) {
            connectionLayerReady = true;
            return;
        }

        Long2ObjectOpenHashMap<BlockPos> lowestPositionsByXZ = new Long2ObjectOpenHashMap<>();
        Long2ObjectOpenHashMap<BlockState> lowestBlocksByXZ = new Long2ObjectOpenHashMap<>();
        int entranceY = connectionLayerBaseY;
        for (BlockPlacement placement : pendingPlacements) {
            if (placement.isPlaceholderClear) {
                continue;
            }
            // Only placements at or below the entrance layer can start a column; anything above
            // connectionLayerBaseY is ignored, so each column starts from the lowest placed block
            // in its X/Z.
            if (placement.worldPos.getY() > entranceY) {
                continue;
            }
            // Packs X into the high 32 bits and Z into the low 32 bits; masking Z keeps a negative
            // Z from sign-extending over X. Example: X=1, Z=-1 gives 0x00000001_FFFFFFFF, which
            // stays distinct from X=0, Z=-1.
            long key = ((long) placement.worldPos.getX() << 32) ^ (placement.worldPos.getZ() & 0xffffffffL);
            BlockPos existing = lowestPositionsByXZ.get(key);
            if (existing == null || placement.worldPos.getY() < existing.getY()) {
                lowestPositionsByXZ.put(key, placement.worldPos);
                lowestBlocksByXZ.put(key, placement.state);
            }
        }

        if (lowestPositionsByXZ.isEmpty()) {
            // With no candidate columns there is nothing to measure support on; when support is
            // required, readiness stays false so processConnectionLayer reports the failure
            // through failMissingSupportColumns.
            connectionLayerReady = !requiresSupportValidation();
            return;
        }

        connectionLayerMaxDepth = (template != null && template.getConnectionLayerDepth() > 0)
                ? template.getConnectionLayerDepth()
                : 10;

        List<ConnectionColumn> columns = new ArrayList<>(lowestPositionsByXZ.size());
        for (var entry : lowestPositionsByXZ.long2ObjectEntrySet()) {
            BlockState state = lowestBlocksByXZ.get(entry.getLongKey());
            columns.add(new ConnectionColumn(entry.getValue(), state, connectionLayerMaxDepth));
        }
        columns.sort(Comparator.comparingInt((ConnectionColumn column) -> column.basePos.getY())
                .thenComparingInt(column -> column.basePos.getX())
                .thenComparingInt(column -> column.basePos.getZ()));
        connectionColumns = columns;
        // connectionLayerStartTime is set only when there are columns to process, and is cleared
        // again to -1 on success.
        connectionLayerReady = connectionColumns.isEmpty();
        if (!connectionLayerReady) {
            connectionLayerStartTime = System.nanoTime();
        }
    }

    /**
     * Advance the connection layer step by step within a per-call block budget.
     */
    private boolean processConnectionLayer(ServerLevel level) {
        if (connectionLayerReady || connectionLayerFailed) {
            return connectionLayerReady;
        }

        if (connectionColumns.isEmpty()) {
            if (requiresSupportValidation()) {
                failMissingSupportColumns();
                return true;
            }
            connectionLayerReady = true;
            return true;
        }

        int budget;
        if (fastTrack) {
            // 快速追踪模式：每次迭代最多处理100000个方块
            long fastTrackBudget = 100000L;
            budget = (int)Math.min(Integer.MAX_VALUE, fastTrackBudget);
        } else {
            budget = 500;
        }
        int spent = 0;
        while (spent < budget && connectionColumnIndex < connectionColumns.size()) {
            ConnectionColumn column = connectionColumns.get(connectionColumnIndex);
            int used = processConnectionColumn(level, column, budget - spent);
            spent += used;
            if (column.done) {
                connectionColumnIndex++;
            } else if (used == 0) {
                break;
            }
        }

        // Finalize and store run on every call once all columns are done; both are guarded by
        // their own flags so repeated calls do nothing more.
        if (connectionColumnIndex >= connectionColumns.size()) {
            finalizeConnectionLayer();
            storeConnectionLayer(level);
        }
        return connectionLayerReady;
    }

    /**
     * Process a single connection column until the depth or block budget is used up.
     * @return number of block placements processed
     */
    private int processConnectionColumn(ServerLevel level, ConnectionColumn column, int budget) {
        int used = 0;
        if (column.done) {
            return 0;
        }

        if (!column.initialChecked) {
            column.initialChecked = true;
            BlockPos firstBelow = column.basePos.below();
            if (firstBelow.getY() < level.getMinBuildHeight()) {
                column.done = true;
                return used;
            }
            BlockState firstBelowState = level.getBlockState(firstBelow);
            // Without a connection layer only the support ratio is measured here: one look at the
            // block directly below, then the column is finished.
            if (!generateConnectionLayer) {
                column.done = true;
                column.supportCounted = true;
                supportCheckedColumns++;
                if (firstBelowState.blocksMotion()) {
                    supportedColumns++;
                }
                return used;
            }
            // A replaceable block directly below means the column needs filling; this is the count
            // that the 10% unevenness ratio in finalizeConnectionLayer divides by.
            if (canReplaceForConnectionLayer(firstBelowState)) {
                column.needsConnection = true;
                column.counted = true;
                connectionLayerActualPositions++;
            } else {
                column.done = true;
                column.supportCounted = true;
                supportCheckedColumns++;
                if (firstBelowState.blocksMotion()) {
                    supportedColumns++;
                }
                return used;
            }
        }

        // Stops on depth, on the block budget, or when a non-replaceable block is reached;
        // progress is kept in the column so a later call resumes at processedDepth + 1.
        while (column.needsConnection && column.processedDepth < column.maxDepth && used < budget) {
            int nextDepth = column.processedDepth + 1;
            BlockPos targetPos = column.basePos.below(nextDepth);
            if (targetPos.getY() < level.getMinBuildHeight()) {
                column.done = true;
                break;
            }
            BlockState currentState = level.getBlockState(targetPos);
            if (!canReplaceForConnectionLayer(currentState)) {
                column.done = true;
                break;
            }
            if (generateConnectionLayer) {
                BlockState selectedState = placementRules.selectConnectionLayerState(
                        level.getRandom()::nextInt,
                        column.blockState);
                connectionPlacements.add(new BlockPlacement(targetPos, selectedState, null, true));
            }
            column.processedDepth = nextDepth;
            used++;
        }

        // A column that filled all maxDepth blocks counts as reaching max depth only if the block
        // one below is still replaceable (or below the build limit), so hitting solid ground
        // exactly at the limit does not count as uneven terrain.
        if (column.processedDepth >= column.maxDepth) {
            BlockPos belowMax = column.basePos.below(column.maxDepth + 1);
            if (belowMax.getY() >= level.getMinBuildHeight()) {
                BlockState belowState = level.getBlockState(belowMax);
                if (canReplaceForConnectionLayer(belowState)) {
                    column.reachedMaxDepth = true;
                }
            } else {
                column.reachedMaxDepth = true;
            }
            column.done = true;
        }

        if (column.done && column.needsConnection && column.reachedMaxDepth) {
            connectionLayerMaxDepthReached++;
        }
        // Columns that never needed filling must not report max depth, so they stay out of the
        // unevenness count.
        if (column.done && !column.needsConnection) {
            column.reachedMaxDepth = false;
        }

        if (column.done && !column.supportCounted) {
            column.supportCounted = true;
            supportCheckedColumns++;
            // Support is judged at the first block under the filled part of the column; with
            // processedDepth 3 that is basePos.below(4). Positions below the build limit count as
            // checked but not supported.
            BlockPos supportPos = column.basePos.below(column.processedDepth + 1);
            if (supportPos.getY() >= level.getMinBuildHeight()) {
                BlockState supportState = level.getBlockState(supportPos);
                if (supportState.blocksMotion()) {
                    supportedColumns++;
                }
            }
        }

        return used;
    }

    /**
     * Finalize connection layer evaluation once all columns were processed.
     */
    private void finalizeConnectionLayer() {
        if (connectionLayerReady || connectionLayerFailed) {
            return;
        }

        if (terrainCheck && connectionLayerActualPositions > 0) {
            // Example: 50 columns needed filling and 6 reached max depth gives 0.12, above 0.1, so
            // placement fails.
            float ratio = (float) connectionLayerMaxDepthReached / (float) connectionLayerActualPositions;
            if (ratio > 0.1f) {
                failed = true;
                failureReason = "Terrain too uneven - more than 10% of positions reach maximum depth";
                logTaskFailed();
                connectionLayerFailed = true;
                return;
            }
        }

        if (requiresSupportValidation()) {
            // With no checked columns the rate is 0.0, so any positive minimum support rate fails.
            double supportRate = supportCheckedColumns <= 0
                    ? 0.0
                    : (double) supportedColumns / (double) supportCheckedColumns;
            // The 1.0E-6 tolerance keeps a rate equal to the minimum from failing on rounding.
            if (supportRate + 1.0E-6 < placementRules.getMinSupportRate()) {
                failed = true;
                failureReason = String.format(java.util.Locale.ROOT,
                        "Support ratio %.2f is below required %.2f",
                        supportRate,
                        placementRules.getMinSupportRate());
                logTaskFailed();
                connectionLayerFailed = true;
                return;
            }
        }

        // Connection blocks join the main list and are re-sorted so they are placed in Y-layer
        // order with the rest of the structure.
        if (generateConnectionLayer && !connectionPlacements.isEmpty()) {
            pendingPlacements.addAll(connectionPlacements);
            sortPendingPlacements();
        }

        connectionLayerReady = true;
        connectionLayerStartTime = -1;
    }

    private boolean requiresSupportValidation() {
        return terrainCheck && placementRules != null && placementRules.getMinSupportRate() > 0.0;
    }

    private void failMissingSupportColumns() {
        failed = true;
        failureReason = "Support ratio could not be evaluated because no support columns were found";
        connectionLayerFailed = true;
        logTaskFailed();
    }

    private void storeConnectionLayer(ServerLevel level) {
        if (connectionLayerStored) {
            return;
        }
        if (!generateConnectionLayer) {
            return;
        }
        // Both store methods do nothing until a building id is registered, and are marked stored
        // only after a successful write, so a later call can still store them.
        if (registeredBuildingId == null) {
            return;
        }
        if (connectionPlacements.isEmpty()) {
            return;
        }

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        List<PlacedBuilding.ConnectionBlock> blocks = new ArrayList<>(connectionPlacements.size());
        for (BlockPlacement placement : connectionPlacements) {
            // Air or null states are not recorded, so only solid connection blocks are stored with
            // the building.
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            CompoundTag stateTag = NbtUtils.writeBlockState(placement.state);
            blocks.add(new PlacedBuilding.ConnectionBlock(placement.worldPos, stateTag));
        }
        registry.updateConnectionLayer(registeredBuildingId, blocks);
        connectionLayerStored = true;
    }

    private void storeCoveredBlocks(ServerLevel level) {
        if (coveredBlocksStored) {
            return;
        }
        if (registeredBuildingId == null) {
            return;
        }
        if (coveredBlocks.isEmpty()) {
            return;
        }

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        List<PlacedBuilding.CoveredBlock> blocks = new ArrayList<>(coveredBlocks.size());
        for (var entry : coveredBlocks.long2ObjectEntrySet()) {
            blocks.add(PlacedBuilding.CoveredBlock.take(entry.getLongKey(), entry.getValue()));
        }
        registry.takeCoveredBlocks(registeredBuildingId, blocks);
        coveredBlocksStored = true;
    }

    private void initializeWaterSurfaceValidation(ServerLevel level) {
        if (waterSurfaceValidationInitialized) {
            return;
        }
        waterSurfaceValidationInitialized = true;

        if (waterSurfaceCheckPositions.isEmpty()) {
            waterSurfaceValidationReady = true;
            return;
        }

        if (position == null) {
            waterSurfaceValidationReady = true;
            return;
        }

        FluidState fluidState = level.getFluidState(position);
        // Per-anchor checks run only when the anchor itself is in water; on dry ground validation
        // is skipped and passes.
        if (fluidState.is(FluidTags.WATER)) {
            waterSurfaceValidationReady = false;
        } else {
            waterSurfaceValidationReady = true;
        }
    }

    private boolean processWaterSurfaceValidation(ServerLevel level) {
        if (waterSurfaceValidationReady || waterSurfaceValidationFailed) {
            return true;
        }

        int budget;
        if (fastTrack) {
            // 快速追踪模式：每次迭代最多处理100000个方块
            long fastTrackBudget = 100000L;
            budget = (int)Math.min(Integer.MAX_VALUE, fastTrackBudget);
        } else {
            budget = 500;
        }
        int processed = 0;
        while (processed < budget && waterSurfaceCheckIndex < waterSurfaceCheckPositions.size()) {
            BlockPos checkPos = waterSurfaceCheckPositions.get(waterSurfaceCheckIndex++);
            FluidState fluidState = level.getFluidState(checkPos);
            // The first anchor without water fails the whole task and stops the scan; the index
            // has already moved past it.
            if (!fluidState.is(FluidTags.WATER)) {
                waterSurfaceValidationFailed = true;
                waterSurfaceValidationReady = true;
                failed = true;
                failureReason = String.format(java.util.Locale.ROOT,
                        "Water surface validation failed at (%d,%d,%d)",
                        checkPos.getX(), checkPos.getY(), checkPos.getZ());
                logTaskFailed();
                break;
            }
            processed++;
        }

        if (!waterSurfaceValidationFailed && waterSurfaceCheckIndex >= waterSurfaceCheckPositions.size()) {
            waterSurfaceValidationReady = true;
        }

        // Returns true once the scan is finished either way; callers must check failed to tell
        // success from failure.
        return waterSurfaceValidationReady || waterSurfaceValidationFailed;
    }

    private boolean processBurialValidation(ServerLevel level) {
        if (burialValidationReady || burialValidationFailed || !burialValidationRequired) {
            return true;
        }

        int budget;
        if (fastTrack) {
            // 快速追踪模式：每次迭代最多处理100000个方块
            long fastTrackBudget = 100000L;
            budget = (int)Math.min(Integer.MAX_VALUE, fastTrackBudget);
        } else {
            budget = BURIAL_BLOCKS_PER_TICK;
        }
        int processed = 0;
        while (processed < budget && burialCheckIndex < burialCheckPositions.size()) {
            BlockPos checkPos = burialCheckPositions.get(burialCheckIndex++);
            BlockState currentState = level.getBlockState(checkPos);

            // Positions marked for placeholder clearing neither count as occupied nor take part in
            // the replacement check.
            boolean placeholderClear = placeholderClearPositions != null
                    && placeholderClearPositions.contains(checkPos.asLong());
            if (!placeholderClear && !currentState.isAir()) {
                burialOccupiedPositions++;
            }

            // With terrain checking on, any block the rules cannot replace fails the task
            // immediately, before the ratio is computed.
            if (terrainCheck && !placeholderClear && !placementRules.canReplace(currentState)) {
                burialValidationFailed = true;
                burialValidationReady = true;
                failed = true;
                failureReason = "Replacement validation failed at " + checkPos.toShortString();
                logTaskFailed();
                break;
            }

            processed++;
        }

        // The ratio is judged only after every position is scanned. Example: 300 occupied of 1000
        // gives 0.30; with a range of [0.2, 0.5] it passes.
        if (!burialValidationFailed && burialCheckIndex >= burialCheckPositions.size()) {
            double total = burialCheckPositions.isEmpty() ? 0 : burialCheckPositions.size();
            double ratio = total <= 0 ? 0.0 : (double) burialOccupiedPositions / total;
            ratio = Mth.clamp(ratio, 0.0, 1.0);
            // The same 1.0E-6 tolerance on both sides lets ratios equal to either bound pass.
            if (ratio + 1.0E-6 < minBurialRate || ratio - 1.0E-6 > maxBurialRate) {
                burialValidationFailed = true;
                burialValidationReady = true;
                failed = true;
                failureReason = String.format(java.util.Locale.ROOT,
                        "Burial ratio %.2f outside allowed range [%.2f, %.2f]",
                        ratio,
                        minBurialRate,
                        maxBurialRate);
                logTaskFailed();

                // The player message reports whole percentages, so 0.304 is shown as 30.
                notifyFailureMessage(level,
                        Component.translatable("message.hundred_years_war.building_burial_invalid",
                                (int) Math.round(ratio * 100.0),
                                (int) Math.round(minBurialRate * 100.0),
                                (int) Math.round(maxBurialRate * 100.0)));
            } else {
                burialValidationReady = true;
            }
        }

        return burialValidationReady || burialValidationFailed;
    }

}
