package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;

public class BuildingTask {
    private enum NaturalWorldTaskPhase {
        REQUIRED_CHUNKS,
        SNAPSHOT,
        ASYNC_PREPARATION,
        SECTION_APPLY_AND_CHUNK_SYNC,
        POST_PROCESS_AND_LIGHT,
        ENTITIES_AND_HISTORY,
        TICKET_RELEASE,
        COMPLETE
    }

    private final String templateId;
    private final BlockPos position;
    private final int rotation;
    private final float currentPlayerYaw;
    private long totalBuildTime;
    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    private final boolean useBuildTime;
    private final boolean asyncWorldBuild;
    private final TemplatePlacementRules placementRules;

    private HywStructureTemplate template;
    private List<BlockPlacement> pendingPlacements;
    private PreparedPlacementData preparedPlacementData;
    private int retainedPlacementCount = -1;
    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList();
    
    private int currentIndex = 0;
    private int currentEntityIndex = 0;
    private long startTime = -1;
    private long elapsedTime = 0;
    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    private boolean preCleaned = false;
    private boolean terrainTransitionApplied = false;
    private volatile boolean preparing = false;
    private volatile boolean prepareCompleted = false;
    private int placedBlocks = 0;
    private int failedBlocks = 0;
    private boolean fastTrack = false;
    private boolean instantCompletion = false;

    // 连接层列及其处理进度。
    private List<ConnectionColumn> connectionColumns = Collections.emptyList();
    private int connectionColumnIndex = 0;
    private boolean connectionLayerReady = true;
    private boolean connectionLayerFailed = false;

    // 被覆盖位置的原始方块状态（按打包坐标）。
    private Long2ObjectOpenHashMap<CompoundTag> coveredBlocks = new Long2ObjectOpenHashMap<>();
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    private CompletableFuture<AsyncBuildResult> asyncBuildFuture;
    private AsyncBuildResult asyncBuildResult;
    private boolean asyncBuildStarted = false;
    private boolean asyncBuildApplied = false;
    private long[] asyncPostProcessPositions = new long[0];
    private long[] asyncTileDataPositions = new long[0];
    private LongSet asyncNonAirPlacementPositions;
    private Long2ObjectOpenHashMap<ShortOpenHashSet> pendingSectionUpdates = new Long2ObjectOpenHashMap<>();
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates = new Long2ObjectLinkedOpenHashMap<>();
    private LongLinkedOpenHashSet pendingFullChunkUpdates = new LongLinkedOpenHashSet();
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();

    private final boolean templateRequestsWaterSurfaceValidation;

    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationFailed = false;
    private boolean burialValidationRequired = false;
    private boolean burialValidationReady = true;
    private boolean burialValidationFailed = false;
    private List<BlockPos> burialCheckPositions = Collections.emptyList();
    private int burialCheckIndex = 0;
    
    /**
     * 单个 placement operation。
     * isConnectionLayer：是否属于连接层，放置前检查当前方块是否可被连接层替换。
     * isPlaceholderClear：是否为 placeholder 清空，不受地形替换检查限制。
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

        BlockPlacement(
            BlockPos worldPos,
            BlockState state,
            CompoundTag tileData,
            boolean isConnectionLayer,
            boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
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
     * 对模板 footprint 周围的地形做一次平滑处理（只执行一次）。
     * 地形发生变化时重新初始化连接层状态。
     */
    private void applyTerrainTransition(ServerLevel level) {
        if (terrainTransitionApplied) {
            return;
        }
        // The flag is set before any check, so the smoothing is tried at most once, even when it
        // is skipped or throws.
        terrainTransitionApplied = true;

        if (level == null
            || template == null
            || position == null
            || placementRules == null
            || placementRules.getTerrainTransitionRadius() <= 0
            || terrainTransitionFootprintColumns == null
            || terrainTransitionFootprintColumns.isEmpty()) {
            return;
        }

        try {
            int changed = TerrainFootprintSmoother.apply(
                template,
                position,
                rotation,
                currentPlayerYaw,
                placementRules,
                terrainTransitionFootprintColumns,
                new TerrainFootprintSmoother.MutableTerrainView() {
                    @Override
                    public int getMinBuildHeight() {
                        return level.getMinBuildHeight();
                    }

                    @Override
                    public int getMaxBuildHeight() {
                        return level.getMaxBuildHeight();
                    }

                    @Override
                    public BlockState getBlockState(BlockPos pos) {
                        return level.getBlockState(pos);
                    }

                    @Override
                    public boolean setBlockState(BlockPos pos, BlockState state, int flags) {
                        return level.setBlock(pos, state, flags);
                    }
                },
                null,
                (coveredPos, coveredState) -> {
                    // 只保留首次记录的原始方块
                    final long packedPos = coveredPos.asLong();
                    if (!coveredBlocks.containsKey(packedPos)) {
                        coveredBlocks.put(packedPos, NbtUtils.writeBlockState(coveredState));
                    }
                }
            );

            // Smoothing changed blocks that the connection layer or terrain check already read, so
            // that state is rebuilt and prepareCompleted is cleared, sending preparation through
            // again.
            if (changed > 0 && (generateConnectionLayer || terrainCheck) && pendingPlacements != null) {
                // 地形已被修改，连接层状态需要重新计算
                initializeConnectionLayerState();
                prepareCompleted = false;
            }
        } catch (Exception e) {
            logWarn("Terrain transition smoothing failed for template {}: {}", templateId, e.getMessage());
        }
    }

    /**
     * Clears pre-clean candidates at each non-air target and in the unbroken stack above it, so
     * they are not left floating or overwritten. Each position is handled once, and the scan
     * upward stops at air, at the first non-candidate, or at the build height.
     */
    private void preCleanPlacementColumns(ServerLevel level) {
        if (preCleaned) {
            return;
        }
        if (pendingPlacements == null || pendingPlacements.isEmpty()) {
            preCleaned = true;
            return;
        }
        // Duplicate target positions appear in the placement list; the visited set keeps them from
        // being cleared twice.
        LongOpenHashSet visited = new LongOpenHashSet(pendingPlacements.size());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int maxY = level.getMaxBuildHeight();
        for (BlockPlacement placement : pendingPlacements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            long key = placement.worldPos.asLong();
            if (!visited.add(key)) {
                continue;
            }
            BlockPos pos = placement.worldPos;
            BlockState baseState = level.getBlockState(pos);
            if (BlockCleanupUtil.isPreCleanCandidate(baseState)) {
                BlockCleanupUtil.clearTargetPosition(level, pos, baseState);
            }
            cursor.set(pos.getX(), pos.getY() + 1, pos.getZ());
            while (cursor.getY() < maxY) {
                BlockState state = level.getBlockState(cursor);
                if (state.isAir()) {
                    break;
                }
                if (!BlockCleanupUtil.isPreCleanCandidate(state)) {
                    break;
                }
                BlockCleanupUtil.clearTargetPosition(level, cursor, state);
                cursor.move(Direction.UP);
            }
        }
        preCleaned = true;
    }
    
    /**
     * 任务 tick 执行函数
     * 
     * @param level 服务器世界
     * @param currentTick 当前 tick
     * @return 是否完成任务
     */
    public boolean tick(ServerLevel level, long currentTick) {
        return tick(level, currentTick, BuildingWorkBudget.startTick());
    }

    /**
     * Tick order matters: chunks load, then smoothing, then water-surface, connection-layer and
     * burial validation, then pre-cleaning and placement. Every exit after a failure or completion
     * first releases chunk tickets, and it returns false until that release finishes, so the task
     * is polled again.
     */
    boolean tick(ServerLevel level, long currentTick, BuildingWorkBudget workBudget) {
        // Failed and completed tasks keep being ticked until releasing the tickets succeeds; only
        // then do they log and report that they are done.
        if (failed) {
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logTaskFailed();
            return true;
        }
        
        if (completed) {
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logNaturalWorldTaskTimings();
            logTaskCompleted();
            return true;
        }

        if (asyncWorldBuild) {
            return tickAsync(level, currentTick, workBudget);
        }

        if (preparing) {
            notifyStageProgress(level, "preparing", 0, 1);
            return false;
        }
        // 区块加载完成后再应用 terrain smoothing，且只执行一次。
        if (!ensureRequiredChunksLoaded(level, workBudget)) {
            notifyStageProgress(level, "loading_chunks", 0, 1);
            return false;
        }
        if (!terrainTransitionApplied) {
            if (placementRules != null
                && placementRules.getTerrainTransitionRadius() > 0
                && terrainTransitionFootprintColumns != null
                && !terrainTransitionFootprintColumns.isEmpty()) {
                notifyStageProgress(level, "terrain_smoothing", 0, 1);
            }
            applyTerrainTransition(level);
        }
        // Preparation finished before the connection layer was ready, so its state is set up now
        // and preparation is marked as needing another pass.
        if (prepareCompleted && !connectionLayerReady && (generateConnectionLayer || terrainCheck)) {
            initializeConnectionLayerState();
            prepareCompleted = false;
        }
        
        int totalOperations = getTotalOperationCount();
        // With nothing to place, the task still post-processes, stores covered blocks and logs
        // start and end in this single tick.
        if (totalOperations <= 0) {
            postProcessPlacedBlocks(level, collectPlacedPositionsFromPendingPlacements());
            completed = true;
            if (startTime == -1) {
                startTime = currentTick;
            }
            elapsedTime = currentTick - startTime;
            logTaskStarted();
            storeCoveredBlocks(level);
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logTaskCompleted();
            return true;
        }

        if (templateRequestsWaterSurfaceValidation) {
            initializeWaterSurfaceValidation(level);
            if (!waterSurfaceValidationReady) {
                if (!processWaterSurfaceValidation(level)) {
                    return false;
                }
                if (waterSurfaceValidationFailed) {
                    if (!releaseChunkTicketsStep(level, workBudget)) {
                        return false;
                    }
                    return true;
                }
            }
        }

        if ((generateConnectionLayer || terrainCheck) && !connectionLayerReady) {
            notifyStageProgress(level, "connection_layer", connectionColumnIndex, connectionColumns.size());
            if (!processConnectionLayer(level)) {
                return false;
            }
            if (connectionLayerFailed) {
                if (!releaseChunkTicketsStep(level, workBudget)) {
                    return false;
                }
                return true;
            }
        }

        if (burialValidationRequired && !burialValidationReady) {
            notifyStageProgress(level, "replacement_check", burialCheckIndex, burialCheckPositions.size());
            if (!processBurialValidation(level)) {
                return false;
            }
            if (burialValidationFailed) {
                if (!releaseChunkTicketsStep(level, workBudget)) {
                    return false;
                }
                return true;
            }
        }

        if (!preCleaned) {
            preCleanPlacementColumns(level);
        }
        if (startTime == -1) {
            startTime = currentTick;
            logTaskStarted();
        }
        elapsedTime = currentTick - startTime;

        int completedOperations = getCompletedOperationCount();
        int operationsToProcess = calculateOperationsToProcess(completedOperations, totalOperations);

        int processedOperations = 0;

        int totalBlockOperations = getTotalBlockOperationCount();

        // The loop stops at whichever comes first: the pacing quota, the end of the block list, or
        // an exhausted work budget. A null budget means no limit.
        while (processedOperations < operationsToProcess && currentIndex < totalBlockOperations && (workBudget == null || workBudget.tryAcquireOperation())) {
            BlockPlacement placement = pendingPlacements.get(currentIndex);
            boolean attemptedPlacement = true;

            try {
                // Connection-layer blocks only replace blocks that the connection layer may
                // overwrite. Other blocks are checked against the placement rules when
                // terrainCheck is on, except placeholder clears, which always run.
                if (placement.isConnectionLayer) {
                    BlockState currentState = level.getBlockState(placement.worldPos);
                    if (!canReplaceForConnectionLayer(currentState)) {
                        attemptedPlacement = false;
                    }
                } else {
                    if (!placement.isPlaceholderClear && terrainCheck) {
                        BlockState currentState = level.getBlockState(placement.worldPos);
                        if (!placementRules.canReplace(currentState)) {
                            attemptedPlacement = false;
                        }
                    }
                }

                if (attemptedPlacement) {
                    if (placeBlock(level, placement)) {
                        placedBlocks++;
                    } else {
                        failedBlocks++;
                    }
                }

            } catch (Exception e) {
                logWarn("Failed to place block at {}: {}", placement.worldPos, e.getMessage());
                if (attemptedPlacement) {
                    failedBlocks++;
                }
            }
            
            processedOperations++;
            currentIndex++;
        }
        
        // Post-processing runs once the block list is exhausted. Entities then get whatever
        // remains of this tick's quota.
        if (currentIndex >= totalBlockOperations) {
            postProcessPlacedBlocks(level, collectPlacedPositionsFromPendingPlacements());
        }

        processedOperations += placeTemplateEntities(level, operationsToProcess - processedOperations, workBudget);
        
        if (isAllOperationsCompleted()) {
            completed = true;
            storeCoveredBlocks(level);
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logTaskCompleted();
        }
        
        return completed;
    }

    private int getTotalBlockOperationCount() {
        // A non-negative retained count means the async path has already dropped the placement
        // list; -1 means there is none and the list size is used.
        if (retainedPlacementCount >= 0) {
            return retainedPlacementCount;
        }
        return pendingPlacements != null ? pendingPlacements.size() : 0;
    }

    private int getTotalEntityOperationCount() {
        return pendingEntities != null ? pendingEntities.size() : 0;
    }

    private int getTotalOperationCount() {
        return getTotalBlockOperationCount() + getTotalEntityOperationCount();
    }

    private int getCompletedOperationCount() {
        int completedBlocks = asyncWorldBuild
            ? (asyncBuildApplied ? getTotalBlockOperationCount() : 0)
            : Math.min(currentIndex, getTotalBlockOperationCount());
        int completedEntities = Math.min(currentEntityIndex, getTotalEntityOperationCount());
        return completedBlocks + completedEntities;
    }

    private boolean isAllOperationsCompleted() {
        boolean blocksCompleted = asyncWorldBuild
            ? (asyncBuildApplied || getTotalBlockOperationCount() == 0)
            : currentIndex >= getTotalBlockOperationCount();
        return blocksCompleted && currentEntityIndex >= getTotalEntityOperationCount();
    }

    /**
     * Returns how many operations to run this tick so that progress follows
     * elapsed/totalBuildTime. For example, with 1000 operations, 40% of the build time elapsed and
     * 300 done, the target is 400, so 100 run. Once the time is reached, or when totalBuildTime is
     * 0, everything left runs. fastTrack raises the count to at least 10000 and instantCompletion
     * runs all of it; the result never exceeds what remains.
     */
    private int calculateOperationsToProcess(int completedOperations, int totalOperations) {
        if (totalOperations <= 0 || completedOperations >= totalOperations) {
            return 0;
        }
        int operationsToProcess;
        if (totalBuildTime == 0) {
            operationsToProcess = totalOperations - completedOperations;
        } else {
            double progress = Math.min(1.0, (double) elapsedTime / (double) totalBuildTime);
            int targetCompleted = (int) Math.floor(totalOperations * progress);
            operationsToProcess = Math.max(0, targetCompleted - completedOperations);
            if (elapsedTime >= totalBuildTime) {
                operationsToProcess = totalOperations - completedOperations;
            }
        }

        int remaining = totalOperations - completedOperations;
        if (fastTrack && remaining > 0) {
            // fast_track templates get near-instant completion without breaking task order.
            int fastOps = Math.min(remaining, Math.max(operationsToProcess, 10000));
            operationsToProcess = fastOps;
        }
        if (instantCompletion && remaining > 0) {
            operationsToProcess = remaining;
        }
        return Math.min(operationsToProcess, remaining);
    }

    /**
     * Natural-world path: load chunks, take a snapshot, compute on a worker thread, apply changes
     * over several ticks, post-process and light, then place entities, store history and release
     * tickets. Each step may return false and resume on a later tick.
     */
    private boolean tickAsync(ServerLevel level, long currentTick, BuildingWorkBudget workBudget) {
        if (failed) {
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logTaskFailed();
            return true;
        }

        if (completed) {
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logNaturalWorldTaskTimings();
            logTaskCompleted();
            return true;
        }

        if (preparing) {
            notifyStageProgress(level, "preparing", 0, 1);
            return false;
        }
        advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.REQUIRED_CHUNKS);
        if (!ensureRequiredChunksLoaded(level, workBudget)) {
            notifyStageProgress(level, "loading_chunks", 0, 1);
            return false;
        }
        advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.SNAPSHOT);

        int totalOperations = getTotalOperationCount();
        if (totalOperations <= 0) {
            postProcessPlacedBlocks(level, collectPlacedPositionsFromPendingPlacements());
            completed = true;
            if (startTime == -1) {
                startTime = currentTick;
            }
            elapsedTime = currentTick - startTime;
            logTaskStarted();
            storeCoveredBlocks(level);
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logNaturalWorldTaskTimings();
            logTaskCompleted();
            return true;
        }

        if (!asyncBuildStarted) {
            // A null snapshot means capturing it is not finished within this tick's budget; it is
            // retried on the next tick.
            AsyncWorldSnapshot snapshot = captureSnapshotStep(level, workBudget);
            if (snapshot == null) {
                notifyStageProgress(level, "generation_snapshot", 0, 1);
                return false;
            }
            AsyncBuildInput input = buildAsyncInput(snapshot);
            // From here on, block totals come from retainedPlacementCount rather than
            // pendingPlacements, which is emptied on the next line.
            retainedPlacementCount = input.basePlacements.totalPlacements;
            // Only the placement count is kept; the placement lists are released.
            pendingPlacements = Collections.emptyList();
            preparedPlacementData = null;
            asyncBuildFuture = CompletableFuture.supplyAsync(() -> buildAsyncResult(input), ASYNC_BUILD_EXECUTOR);
            asyncBuildStarted = true;
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.ASYNC_PREPARATION);
        }

        // join() runs only once isDone() is true, so the server tick never blocks on the worker
        // thread. Any exception thrown by the worker surfaces here and fails the task.
        if (asyncBuildResult == null && asyncBuildFuture != null && asyncBuildFuture.isDone()) {
            try {
                asyncBuildResult = asyncBuildFuture.join();
            } catch (Exception e) {
                failed = true;
                failureReason = "Async build failed: " + e.getMessage();
                logTaskFailed();
                if (!releaseChunkTicketsStep(level, workBudget)) {
                    return false;
                }
                asyncBuildFuture = null;
                return true;
            }
            asyncBuildFuture = null;
            reportPlacementDebug(level, asyncBuildResult);
            if (asyncBuildResult != null && asyncBuildResult.success) {
                asyncPostProcessPositions = asyncBuildResult.postProcessPositions;
                asyncTileDataPositions = asyncBuildResult.tileDataPositions;
                asyncNonAirPlacementPositions = asyncBuildResult.nonAirPlacementPositions;
            }
        }

        if (asyncBuildResult == null) {
            notifyStageProgress(level, "generation_check", 0, 1);
            return false;
        }
        // A result that arrived but failed, for example on the burial ratio check, is reported
        // with the ratio and its bounds as rounded percentages, e.g. 0.423 becomes 42.
        if (!asyncBuildResult.success) {
            failed = true;
            failureReason = asyncBuildResult.failureReason;
            logTaskFailed();
            if (asyncBuildResult.burialFailure != null) {
                BurialFailureInfo burial = asyncBuildResult.burialFailure;
                int ratioPct = (int) Math.round(burial.ratio * 100.0);
                int minPct = (int) Math.round(burial.min * 100.0);
                int maxPct = (int) Math.round(burial.max * 100.0);
                notifyFailureMessage(level, Component.translatable("message.hundred_years_war.building_burial_invalid", ratioPct, minPct, maxPct));
            }
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            return true;
        }

        advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.SECTION_APPLY_AND_CHUNK_SYNC);
        if (startTime == -1) {
            startTime = currentTick;
            elapsedTime = 0;
            logTaskStarted();
        } else {
            elapsedTime = currentTick - startTime;
        }

        if (!asyncBuildApplied) {
            // On a tick where every async change is already applied, the flush below is allowed to
            // send everything at once; until then it sends light packets only when progressive
            // light publishing is on.
            boolean rawPlacementComplete = getAppliedAsyncWorldChangeCount() >= getTotalAsyncWorldChangeCount();
            flushPendingSectionUpdates(level, workBudget, rawPlacementComplete || publishesProgressiveLightPackets(), publishesProgressiveLightPackets());
            int targetChanges = calculateTargetAsyncWorldChanges();
            // With useBuildTime set, placement is paced by elapsed ticks rather than the shared
            // work budget, so it gets a null budget and its wall time is removed from the budget
            // afterwards. Without that subtraction, paced placement would starve other tasks in
            // the same tick.
            BuildingWorkBudget placementBudget = useBuildTime ? null : workBudget;
            long unbudgetedStartedAt = useBuildTime ? System.nanoTime() : 0L;
            applyAsyncWorldChanges(level, asyncBuildResult, targetChanges, placementBudget);
            if (useBuildTime && workBudget != null) {
                workBudget.excludeElapsed(System.nanoTime() - unbudgetedStartedAt);
            }
            // Placement is spread over several ticks; the task stays in this phase until the
            // applied count reaches the total.
            if (getAppliedAsyncWorldChangeCount() < getTotalAsyncWorldChangeCount()) {
                return false;
            }
            // 等待所有区块、section 与光照更新发送完毕后再进入后处理。
            if (!pendingFullChunkUpdates.isEmpty() || !pendingSectionUpdates.isEmpty()) {
                return false;
            }
            if (!pendingChunkLightUpdates.isEmpty() || !pendingLightTaskBarriers.isEmpty()
                    || !relitChunks.isEmpty() || !pendingLightPacketChunks.isEmpty()) {
                return false;
            }
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.POST_PROCESS_AND_LIGHT);
            if (!finishAsyncBuildApplication(level, asyncBuildResult, workBudget)) {
                return false;
            }
            if (!flushPendingSectionUpdates(level, workBudget, true, publishesProgressiveLightPackets())) {
                return false;
            }
            // Set only after post-processing and the final flush both succeed, so a tick that runs
            // out of budget repeats those steps instead of skipping them.
            asyncBuildApplied = true;
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.ENTITIES_AND_HISTORY);
        }

        // Runs on every tick after the apply phase, because a flush cut short by the budget leaves
        // updates queued that must go out before entities and history.
        if (!flushPendingSectionUpdates(level, workBudget, true, publishesProgressiveLightPackets())) {
            return false;
        }
        placeTemplateEntities(level, getTotalEntityOperationCount(), workBudget);

        // History is stored before completed is set; if it does not finish in this tick the task
        // returns false and tries again, leaving completed unset.
        if (isAllOperationsCompleted() && !storeAsyncPlacementHistory(level, workBudget)) {
            return false;
        }

        if (isAllOperationsCompleted()) {
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.TICKET_RELEASE);
            completed = true;
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logNaturalWorldTaskTimings();
            logTaskCompleted();
            asyncBuildResult = null;
            return true;
        }

        return false;
    }

}
