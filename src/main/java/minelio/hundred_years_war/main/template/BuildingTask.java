package minelio.hundred_years_war.main.template;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.AbstractLongSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.extensions.LevelChunkBlockEntityExtension;
import minelio.hundred_years_war.main.extensions.ThreadedLevelLightEngineExtension;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;

/**
 * 建筑任务类，支持分阶段执行和序列化
 * 建造任务：方块放置管理类
 * 建筑建造任务
 * 负责渐进式建造：逐tick放置方块，逐tick放置实体
 * Entity 的 pitch 不做旋转处理，保留模板保存的原始值
 */
public class BuildingTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingTask.class);
    /**
     * Written by save as placementOrderVersion. A restored unfinished task whose stored value
     * differs (0 when the key is absent) logs a warning, but every unfinished restored task is
     * re-prepared from index 0 regardless.
     */
    private static final int PLACEMENT_ORDER_VERSION = 1;
    /**
     * Threshold on average changes per tick used by shouldUseSectionOrder. For example, 100000
     * changes over 20 ticks is 5000 per tick, above 4096, so whole sections are applied column by
     * column; over 40 ticks it is 2500, so batches are applied layer by layer with partial
     * batches.
     */
    private static final int LAYERED_PLACEMENT_MAX_CHANGES_PER_TICK = 4096;
    /**
     * Shared cap for one flushPendingSectionUpdates call, counting full-chunk packets and
     * section-delta packets together, including entries skipped because their chunk is no longer
     * loaded.
     */
    private static final int MAX_SECTION_SYNCS_PER_TICK = 16;
    /**
     * Lower and upper bounds on the sections submitted to the light engine per flush; the batch
     * target is the pending section count divided by TARGET_LIGHT_BATCH_COUNT, rounded up, then
     * clamped. For example, 600 pending sections give 50, 100 give 32 and 3000 give 128.
     */
    private static final int MIN_LIGHT_SECTIONS_PER_BATCH = 32;
    private static final int MAX_LIGHT_SECTIONS_PER_BATCH = 128;
    private static final int TARGET_LIGHT_BATCH_COUNT = 12;
    /**
     * Number of relit chunks per call that are expanded into their 3x3 neighbourhood of
     * light-packet candidates in flushRelitChunkPackets.
     */
    private static final int MAX_RELIT_CHUNKS_PREPARED_PER_TICK = 16;
    /**
     * Maximum light update packets built and sent per flushRelitChunkPackets call; chunks that are
     * no longer loaded still use a slot.
     */
    private static final int MAX_LIGHT_PACKETS_PER_TICK = 16;
    /**
     * Maximum connection-layer placements converted into history records per
     * storeAsyncPlacementHistory call.
     */
    private static final int MAX_HISTORY_RECORDS_PER_TICK = 4096;
    /**
     * Maximum ticket requests in ensureRequiredChunksLoaded, or ticket releases in
     * releaseChunkTicketsStep, per call.
     */
    private static final int MAX_CHUNK_TICKET_CHANGES_PER_TICK = 24;
    /**
     * Flag set passed to every level.setBlock call made by the direct placement path and by shape
     * post-processing.
     */
    private static final int PLACE_FLAGS = 50;
    /**
     * Minimum operations per tick once fast track is on in the direct path;
     * calculateOperationsToProcess caps it at the remaining count.
     */
    private static final int FAST_TRACK_BLOCKS_PER_TICK = 10000;
    /**
     * Normal-mode budget for processConnectionLayer. It is spent per replaceable block walked
     * below a column, not per column, so a single deep column can use many units.
     */
    private static final int CONNECTION_COLUMNS_PER_TICK = 500;
    private static final int CONNECTION_FAST_TRACK_MULTIPLIER = 10;
    /**
     * Water anchor checks per processWaterSurfaceValidation call outside fast track.
     */
    private static final int WATER_SURFACE_CHECKS_PER_TICK = 500;
    private static final int BURIAL_CHECKS_PER_TICK = 2048;

    private static final String ATTRIBUTE_GENERATE_ON_WATER_SURFACE = "generate_on_water_surface";
    private static final String ATTRIBUTE_MIN_BURIAL_RATE = "min_burial_rate";
    private static final String ATTRIBUTE_MAX_BURIAL_RATE = "max_burial_rate";



    /**
     * Ordered stages of the async path. tickAsync announces each stage as it is reached, and
     * naturalWorldTaskPhaseNanos keeps one slot per constant, indexed by ordinal.
     */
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

    // Warnings are only emitted when debug logging is enabled.
    private static void logWarn(String message, Object... args) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.warn(message, args);
        }
    }

    private void logNaturalGenerationPhase(String phase, long startedAtNanos) {
    }

    private void logNaturalGenerationPhase(String phase, long startedAtNanos, String details) {
    }

    private void advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase nextPhase) {
    }

    private void logNaturalWorldTaskTimings() {
        if (!naturalWorldTaskTimingsLogged) {
            return;
        }
    }

    /**
     * Reads the accumulated nanoseconds for one phase by its ordinal slot and formats them as
     * milliseconds.
     */
    private String formatNaturalPhase(NaturalWorldTaskPhase phase) {
        return formatNanos(naturalWorldTaskPhaseNanos[phase.ordinal()]);
    }

    // Formats nanoseconds as milliseconds with three decimals.
    private static String formatNanos(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }

    private void beginNaturalLightBarrierWait() {
    }

    /**
     * Adds the time since the wait began to the running total and resets the start marker to -1,
     * so repeated calls between waits add nothing.
     */
    private void endNaturalLightBarrierWait() {
        if (naturalLightBarrierWaitStartedAtNanos >= 0L) {
            naturalLightBarrierWaitNanos += System.nanoTime() - naturalLightBarrierWaitStartedAtNanos;
            naturalLightBarrierWaitStartedAtNanos = -1L;
        }
    }

    /**
     * Numbers the worker threads so each gets a distinct name.
     */
    private static final AtomicInteger ASYNC_BUILD_THREAD_COUNTER = new AtomicInteger();
    /**
     * One pool shared by every task. Its size is the processor count minus one, clamped to 1..4,
     * so 8 cores give 4 threads and 2 cores give 1; daemon threads do not keep the JVM alive at
     * shutdown.
     */
    private static final ExecutorService ASYNC_BUILD_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)),
            runnable -> {
                Thread thread = new Thread(runnable,
                        "hyw-async-build-" + ASYNC_BUILD_THREAD_COUNTER.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Random for a new task; restored unchanged from NBT so the task keeps its identity across
     * restarts.
     */
    private final UUID taskId;
    private final String templateId;
    private final BlockPos position;
    /**
     * Caller rotation in degrees; resolveTotalRotation adds it to the rotation derived from the
     * yaw difference and normalises the sum into 0..359.
     */
    private final int rotation;
    /**
     * Yaw at request time; compared with the yaw saved in the template to pick an extra 90-degree
     * rotation step.
     */
    private final float currentPlayerYaw;
    /**
     * Build duration in ticks (updateBuildTimeSeconds multiplies seconds by 20). Zero makes the
     * direct path place everything on the first placement tick, and a non-positive value makes the
     * async path target all changes at once.
     */
    private long totalBuildTime;
    private final String playerName;
    /**
     * When set, the async worker computes support and burial ratios even when no rule needs them,
     * and tickAsync sends them to the player once through reportPlacementDebug.
     */
    private boolean placementDebug;
    private boolean placementDebugReported;

    /**
     * Taken from the template's placement rules in both constructors, so it follows the template
     * rather than the caller's argument of the same name.
     */
    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    private final boolean pauseAllSpawnPoints;
    private final boolean preserveAllPlaceholders;
    private final boolean generateRoads;
    private final boolean useBuildTime;
    /**
     * Chosen once per task through BuildingTaskExecutionPolicy from the player name; it selects
     * tickAsync over the direct tick path and preparePlacementsAsync over preparePlacements.
     */
    private final boolean asyncWorldBuild;
    private final TemplatePlacementRules placementRules;

    /**
     * Null when the template could not be loaded, which marks the task failed; also cleared by
     * discardRuntimeDataForHistory.
     */
    private HywStructureTemplate template;
    /**
     * Direct path: every placement sorted by Y, then X, then Z, with connection-layer fill
     * appended once the layer is final. Async path: an empty list, since placements live in
     * preparedPlacementData.
     */
    private List<BlockPlacement> pendingPlacements;
    /**
     * Async path only: placements grouped by destination section. Released once the worker input
     * is built so the arrays are not kept twice.
     */
    private PreparedPlacementData preparedPlacementData;
    /**
     * -1 means the block count is read from pendingPlacements; the async path stores the prepared
     * total so counts and progress stay correct after the placement lists are released.
     */
    private int retainedPlacementCount = -1;
    /**
     * Non-null entity records from the template, placed after the blocks; empty when the template
     * does not include entities.
     */
    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList();
    /**
     * Next index into pendingPlacements on the direct path. It is saved, but a restored unfinished
     * task resets it to 0 because placements are rebuilt.
     */
    private int currentIndex = 0;
    private int currentEntityIndex = 0;
    /**
     * Tick of the first placement, or -1 before the build has started; elapsedTime is measured
     * from it.
     */
    private long startTime = -1;
    private long elapsedTime = 0;
    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    private boolean preCleaned = false;
    private boolean terrainTransitionApplied = false;
    /**
     * Volatile so a value written by another thread is seen by the tick thread. True while
     * preparation is deferred; tick only reports the "preparing" stage until
     * completeAsyncPreparation clears it.
     */
    private volatile boolean preparing = false;
    /**
     * Set by completeAsyncPreparation; the direct tick then re-runs initializeConnectionLayerState
     * once and clears it again.
     */
    private volatile boolean prepareCompleted = false;
    private int placedBlocks = 0;
    private int failedBlocks = 0;
    /**
     * Raises per-tick limits: at least FAST_TRACK_BLOCKS_PER_TICK placements and a budget of
     * 100000 for the validation loops.
     */
    private boolean fastTrack = false;
    /**
     * Makes calculateOperationsToProcess return all remaining operations and
     * calculateTargetAsyncWorldChanges return every change.
     */
    private boolean instantCompletion = false;
    /**
     * One entry per XZ column under the foundation, sorted by Y, X, Z; walked by
     * processConnectionLayer through connectionColumnIndex.
     */
    private List<ConnectionColumn> connectionColumns = Collections.emptyList();
    /**
     * Fill placements below the foundation. On the direct path they are added to pendingPlacements
     * when the layer is finalised; on the async path they come from the worker result and are only
     * recorded as history.
     */
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();
    private int connectionColumnIndex = 0;
    /**
     * Columns whose first block below the foundation was replaceable, so they needed fill; the
     * denominator of the uneven-terrain ratio.
     */
    private int connectionLayerActualPositions = 0;
    /**
     * Columns whose fill reached the maximum depth without finding ground; the numerator of the
     * uneven-terrain ratio.
     */
    private int connectionLayerMaxDepthReached = 0;
    /**
     * True when nothing remains to compute for the connection layer; set false while columns are
     * pending.
     */
    private boolean connectionLayerReady = true;
    private boolean connectionLayerFailed = false;
    private boolean connectionLayerStored = false;
    /**
     * Packed position to NBT block state of what stood there before the first overwrite; the first
     * record for a position wins, so later writes at the same spot do not replace the original.
     */
    private Long2ObjectOpenHashMap<CompoundTag> coveredBlocks = new Long2ObjectOpenHashMap<>();
    private boolean coveredBlocksStored = false;
    /**
     * XZ columns of the foundation outline plus any enclosed holes, packed with Y set to 0; handed
     * to TerrainFootprintSmoother.
     */
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    /**
     * Direct path: positions whose placeholder block is cleared to air; processBurialValidation
     * skips them when counting occupied positions.
     */
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();
    private boolean startLogged = false;
    private boolean finishLogged = false;
    private boolean failureLogged = false;
    private boolean failureMessageSent = false;
    private boolean postPlacementProcessed = false;
    /**
     * Last stage and percentage shown to the player; notifyStageProgress skips a message when both
     * are unchanged.
     */
    private String lastProgressStage = "";
    private int lastProgressPercentage = -1;
    /**
     * Default fill depth, replaced by the template depth when that is positive.
     */
    private int connectionLayerMaxDepth = 10;
    /**
     * World Y of the foundation layer: the entrance layer, or the layer above it when the entrance
     * layer holds only placeholders.
     */
    private int connectionLayerBaseY;
    private long connectionLayerStartTime = -1L;
    /**
     * Worker computation started by tickAsync; polled with isDone so the tick thread never blocks,
     * then cleared after join.
     */
    private CompletableFuture<AsyncBuildResult> asyncBuildFuture;
    private AsyncBuildResult asyncBuildResult;
    private boolean asyncBuildStarted = false;
    private boolean asyncBuildApplied = false;
    /**
     * Section capture in progress; it survives across ticks while the budget runs out and is
     * cleared when the snapshot is built.
     */
    private SnapshotCapture asyncSnapshotCapture;
    /**
     * Total changes applied so far across all batches; compared with the result's
     * totalWorldChanges to tell when raw placement is done.
     */
    private int asyncPlacementApplyIndex = 0;
    /**
     * Current batch and the offset inside it, so a partially applied batch resumes where it
     * stopped.
     */
    private int asyncSectionBatchIndex = 0;
    private int asyncSectionChangeIndex = 0;
    /**
     * Positions that finishAsyncBuildApplication re-evaluates for neighbour shapes, resumed
     * through asyncPostProcessIndex.
     */
    private long[] asyncPostProcessPositions = new long[0];
    private int asyncPostProcessIndex = 0;
    /**
     * Positions with template tile data, loaded into their block entities in
     * finishAsyncBuildApplication and resumed through asyncTileDataIndex.
     */
    private long[] asyncTileDataPositions = new long[0];
    private int asyncTileDataIndex = 0;
    private boolean asyncApplicationMetadataStored = false;
    /**
     * Returned by getNonAirPlacementPositions on the async path. The worker fills it from its
     * virtual world only when generateRoads is set; otherwise the result carries an empty set.
     */
    private LongSet asyncNonAirPlacementPositions;
    /**
     * Resume point and partial output for turning async connection placements into history records
     * over several ticks.
     */
    private int asyncConnectionHistoryIndex = 0;
    private List<PlacedBuilding.ConnectionBlock> asyncConnectionHistoryBlocks;
    /**
     * Covered blocks from the worker result, handed to the registry once in
     * storeAsyncPlacementHistory and then replaced by an empty storage.
     */
    private PlacedBuilding.CoveredBlockStorage asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
    /**
     * Section key to the section-relative positions changed there; sent as section-delta packets.
     * Only filled when batches are applied layer by layer.
     */
    private Long2ObjectOpenHashMap<ShortOpenHashSet> pendingSectionUpdates = new Long2ObjectOpenHashMap<>();
    /**
     * Chunk key to one slot per world section; each slot is 256 shorts marking changed
     * light-relevant positions. The linked map processes chunks in the order they were first
     * changed.
     */
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates = new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Number of non-null section slots in pendingChunkLightUpdates; used to size light batches.
     */
    private int pendingLightSectionCount;
    /**
     * Chunks whose every section batch was applied in section order; each gets one full chunk
     * packet, in insertion order.
     */
    private LongLinkedOpenHashSet pendingFullChunkUpdates = new LongLinkedOpenHashSet();
    /**
     * Futures from the light engine for chunks that have pending light work; while any is
     * incomplete, no further light sections or packets are flushed.
     */
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    /**
     * Chunks whose light was recomputed; each expands into its 3x3 neighbourhood for light
     * packets.
     */
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();
    /**
     * Chunks that already received a light packet in the current round, so overlapping
     * neighbourhoods do not send twice; cleared once both queues are empty.
     */
    private final LongOpenHashSet sentLightPacketChunks = new LongOpenHashSet();
    /**
     * Chunks where shape post-processing changed a block; they get a final light barrier and light
     * packets.
     */
    private final LongOpenHashSet postProcessLightChunks = new LongOpenHashSet();
    /**
     * Final barrier chunks still to be queued, filled once from postProcessLightChunks when
     * finalLightBarrierInitialized is first set.
     */
    private final LongOpenHashSet pendingFinalLightBarrierChunks = new LongOpenHashSet();
    private boolean finalLightBarrierInitialized;
    /**
     * Caches the POI lookup per block state by identity, since the same few states repeat across
     * thousands of changes.
     */
    private final IdentityHashMap<BlockState, Optional<Holder<PoiType>>> poiTypeCache = new IdentityHashMap<>();
    private NaturalWorldTaskPhase naturalWorldTaskPhase;
    private long naturalWorldTaskStartedAtNanos = -1L;
    private long naturalWorldTaskPhaseStartedAtNanos = -1L;
    /**
     * One slot per NaturalWorldTaskPhase constant, indexed by ordinal.
     */
    private final long[] naturalWorldTaskPhaseNanos = new long[NaturalWorldTaskPhase.values().length];
    private boolean naturalWorldTaskTimingsLogged;
    /**
     * Counters of packets, light sections and history records produced by the async path.
     */
    private int naturalFullChunkPacketsSent;
    private int naturalSectionPacketsSent;
    private int naturalLightSectionsSubmitted;
    private int naturalLightPacketsSent;
    private int naturalCoveredHistoryRecords;
    private long naturalLightBarrierWaitStartedAtNanos = -1L;
    private long naturalLightBarrierWaitNanos;
    /**
     * True when the template attribute generate_on_water_surface is a JSON boolean true.
     */
    private final boolean templateRequestsWaterSurfaceValidation;
    /**
     * Anchor positions checked for water: the X and Z of each foundation-layer block at the
     * entrance Y.
     */
    private List<BlockPos> waterSurfaceCheckPositions = Collections.emptyList();
    private int waterSurfaceCheckIndex = 0;
    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationFailed = false;
    private boolean waterSurfaceValidationInitialized = false;
    /**
     * Allowed share of template positions already occupied by non-air blocks, clamped into 0..1
     * and ordered so min never exceeds max.
     */
    private final double minBurialRate;
    private final double maxBurialRate;
    /**
     * Set when terrainCheck is on or either burial bound is narrowed from the full 0..1 range.
     */
    private boolean burialValidationRequired = false;
    private boolean burialValidationReady = true;
    private boolean burialValidationFailed = false;
    private List<BlockPos> burialCheckPositions = Collections.emptyList();
    private int burialCheckIndex = 0;
    /**
     * Count of checked positions holding a non-air block that is not a placeholder clear.
     */
    private int burialOccupiedPositions = 0;
    /**
     * Columns whose support block was examined, and those where it blocks motion; their ratio is
     * compared with the template's minimum support rate.
     */
    private int supportCheckedColumns = 0;
    private int supportedColumns = 0;
    /**
     * Bounds of all template placements, placeholders included; both stay null when the template
     * holds no non-air blocks.
     */
    private BlockPos minPos = null;
    private BlockPos maxPos = null;
    /**
     * Building id assigned from outside through setRegisteredBuildingId; connection and
     * covered-block history is only stored when it is set.
     */
    private UUID registeredBuildingId = null;
    /**
     * Chunks that must be loaded before building. The async preparation lists the chunks it
     * touches plus a padding radius, sorted by X then Z; the direct path lists the bounding box
     * plus padding.
     */
    private List<ChunkPos> requiredChunksForBuilding = Collections.emptyList();
    /**
     * Sorted section keys the async snapshot must copy; includes sections above and below the
     * placements for neighbour and connection-layer reads.
     */
    private long[] requiredSnapshotSections = new long[0];
    /**
     * Ticket bookkeeping: requests advance through chunkTicketRequestIndex, load checks through
     * chunkLoadCheckIndex, and releases only go up to the number of requests made.
     */
    private boolean chunkTicketsHeld = false;
    private int chunkTicketRequestIndex = 0;
    private int chunkLoadCheckIndex = 0;
    private int chunkTicketReleaseIndex = 0;
    /**
     * Wait and capture start times in nanoseconds, -1 when not measuring.
     */
    private long requiredChunksWaitStartedAtNanos = -1L;
    private boolean requiredChunksReadyLogged = false;
    private long snapshotCaptureStartedAtNanos = -1L;


    /**
     * 方块放置信息
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        /**
         * Fill block under the foundation; at placement time it is only placed if the current
         * block still passes canReplaceForConnectionLayer.
         */
        final boolean isConnectionLayer;
        /**
         * State is air and the position held a placeholder; the covered block is recorded even
         * when it cannot be broken.
         */
        final boolean isPlaceholderClear;

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer,
                boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    /**
     * 按section聚合后的轻量放置段。
     */
    private static final class PreparedPlacementSection {
        final long sectionKey;
        /**
         * Packed as x<<8 | z<<4 | y inside the section, the layout SectionPos.sectionRelativeX/Y/Z
         * read back. For example x=3, y=5, z=7 gives 768+112+5 = 885.
         */
        final short[] relativePositions;
        final BlockState[] states;
        /**
         * Null when no entry in this section carries tile data, so sections without block entities
         * skip the array.
         */
        final CompoundTag[] tileData;
        /**
         * Bit i set means entry i clears a placeholder to air instead of placing a template block.
         */
        final BitSet placeholderClears;
        /**
         * Fill cursor for the second preparation pass; it ends equal to size() because both passes
         * walk the template in the same order.
         */
        int writeIndex;

        PreparedPlacementSection(long sectionKey, int size, boolean hasTileData) {
            this.sectionKey = sectionKey;
            this.relativePositions = new short[size];
            this.states = new BlockState[size];
            this.tileData = hasTileData ? new CompoundTag[size] : null;
            this.placeholderClears = new BitSet(size);
        }

        /**
         * Fixed when the section is created from the first-pass count.
         */
        int size() {
            return relativePositions.length;
        }
    }

    private static final class PreparedPlacementData {
        final List<PreparedPlacementSection> sections;
        /**
         * Counts every non-air template position, placeholder clears included.
         */
        final int totalPlacements;

        PreparedPlacementData(List<PreparedPlacementSection> sections, int totalPlacements) {
            this.sections = sections;
            this.totalPlacements = totalPlacements;
        }

        /**
         * True only when the template had no non-air blocks.
         */
        boolean isEmpty() {
            return totalPlacements == 0;
        }
    }

    private static final class EntityPlacementContext {
        /**
         * Template size, world offset of template origin, total rotation in degrees and the
         * matching Rotation, shared by every entity of one placement call.
         */
        final BlockPos size;
        final BlockPos offset;
        final int totalRotation;
        final Rotation rotationValue;

        private EntityPlacementContext(BlockPos size, BlockPos offset, int totalRotation, Rotation rotationValue) {
            this.size = size;
            this.offset = offset;
            this.totalRotation = totalRotation;
            this.rotationValue = rotationValue;
        }
    }

    /**
     * Holds the metadata required to vertically connect terrain to the structure foundation.
     */
    private static class ConnectionColumn {
        /**
         * Lowest foundation block in this XZ column at or below the connection base Y, and the
         * block that picks the fill state.
         */
        final BlockPos basePos;
        final BlockState blockState;
        /**
         * Number of blocks below basePos the fill may extend to.
         */
        final int maxDepth;
        /**
         * Progress flags: the first-below check is done once; counted and supportCounted keep a
         * column from being tallied twice across calls.
         */
        boolean initialChecked = false;
        boolean needsConnection = false;
        boolean counted = false;
        boolean done = false;
        /**
         * How many blocks below basePos have been walked; the support block is the one directly
         * under that depth.
         */
        int processedDepth = 0;
        /**
         * True when the fill reached maxDepth and the block below it was still replaceable or
         * beyond the world floor.
         */
        boolean reachedMaxDepth = false;
        boolean supportCounted = false;

        ConnectionColumn(BlockPos basePos, BlockState blockState, int maxDepth) {
            this.basePos = basePos;
            this.blockState = blockState;
            this.maxDepth = maxDepth;
        }
    }

    // Position set storing one 4096-bit mask per section.
    private static final class CompactSectionPositionSet extends AbstractLongSet {
        private final Long2ObjectOpenHashMap<BitSet> sections = new Long2ObjectOpenHashMap<>();
        private int size;

        @Override
        public boolean add(long packedPos) {
            // Splits the packed position into a section key and a 0..4095 index y<<8 | z<<4 | x.
            // For example (17, 70, -3) lies in section (1, 4, -1) with local x 1, y 6, z 13,
            // giving 1536+208+1 = 1745.
            int x = BlockPos.getX(packedPos);
            int y = BlockPos.getY(packedPos);
            int z = BlockPos.getZ(packedPos);
            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            int relativeIndex = (y & 0xF) << 8 | (z & 0xF) << 4 | (x & 0xF);
            BitSet positions = sections.computeIfAbsent(sectionKey, ignored -> new BitSet(16 * 16 * 16));
            if (positions.get(relativeIndex)) {
                return false;
            }
            positions.set(relativeIndex);
            // Counts only newly set bits, so adding a duplicate leaves size unchanged.
            size++;
            return true;
        }

        @Override
        public boolean contains(long packedPos) {
            // Reads the same mask without creating one, so a lookup in an unseen section returns
            // false.
            int x = BlockPos.getX(packedPos);
            int y = BlockPos.getY(packedPos);
            int z = BlockPos.getZ(packedPos);
            BitSet positions = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            int relativeIndex = (y & 0xF) << 8 | (z & 0xF) << 4 | (x & 0xF);
            return positions != null && positions.get(relativeIndex);
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public LongIterator iterator() {
            return new LongIterator() {
                private final Iterator<Long2ObjectMap.Entry<BitSet>> sectionIterator =
                        sections.long2ObjectEntrySet().iterator();
                private Long2ObjectMap.Entry<BitSet> currentSection;
                private int nextRelativeIndex = -1;

                @Override
                public boolean hasNext() {
                    // Moves to the next section whose mask has a set bit; nextRelativeIndex is -1
                    // while the current section is exhausted.
                    while (nextRelativeIndex < 0 && sectionIterator.hasNext()) {
                        currentSection = sectionIterator.next();
                        nextRelativeIndex = currentSection.getValue().nextSetBit(0);
                    }
                    return nextRelativeIndex >= 0;
                }

                @Override
                public long nextLong() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }

                    int relativeIndex = nextRelativeIndex;
                    // Finds the following bit before returning, so hasNext knows at once whether
                    // this section has more.
                    nextRelativeIndex = currentSection.getValue().nextSetBit(relativeIndex + 1);

                    long sectionKey = currentSection.getLongKey();
                    // Rebuilds world coordinates from the section origin plus the local index,
                    // inverting the packing used by add.
                    int x = (SectionPos.x(sectionKey) << 4) + (relativeIndex & 0xF);
                    int y = (SectionPos.y(sectionKey) << 4) + ((relativeIndex >>> 8) & 0xF);
                    int z = (SectionPos.z(sectionKey) << 4) + ((relativeIndex >>> 4) & 0xF);
                    return BlockPos.asLong(x, y, z);
                }
            };
        }
    }

    private static final class SectionChangeBatch {
        /**
         * Changes for one section, with positions in the x<<8 | z<<4 | y packing that
         * SectionPos.sectionRelativeX/Y/Z read.
         */
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;

        SectionChangeBatch(long sectionKey, short[] relativePositions, BlockState[] states) {
            this.sectionKey = sectionKey;
            this.relativePositions = relativePositions;
            this.states = states;
        }

        int size() {
            return relativePositions.length;
        }
    }

    // Caches the chunk, section and heightmaps of the last resolved position.
    private static final class SectionMutationContext {
        long sectionKey = Long.MIN_VALUE;
        long chunkKey = Long.MIN_VALUE;
        LevelChunk chunk;
        LevelChunkSection section;
        Heightmap motionBlocking;
        Heightmap motionBlockingNoLeaves;
        Heightmap oceanFloor;
        Heightmap worldSurface;

        void resolve(ServerLevel level, BlockPos pos) {
            // Consecutive changes in the same section reuse every cached reference.
            long requestedSectionKey = SectionPos.asLong(pos);
            if (requestedSectionKey == sectionKey) {
                return;
            }
            sectionKey = requestedSectionKey;

            long requestedChunkKey = net.minecraft.world.level.ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            // The chunk and its four heightmaps are fetched only when the chunk changes, since
            // section-ordered batches keep a chunk's sections together.
            if (requestedChunkKey != chunkKey) {
                chunkKey = requestedChunkKey;
                // getChunkNow does not load chunks; an unloaded chunk leaves every reference null
                // and applyDirectSectionChange skips the change.
                chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk != null) {
                    motionBlocking = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
                    motionBlockingNoLeaves = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
                    oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR);
                    worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE);
                } else {
                    motionBlocking = null;
                    motionBlockingNoLeaves = null;
                    oceanFloor = null;
                    worldSurface = null;
                }
            }

            // The section is re-resolved on each section change even within the same chunk.
            section = chunk == null ? null : chunk.getSection(chunk.getSectionIndex(pos.getY()));
        }
    }

    /**
     * Read-only world copy for the worker thread. Sections that held only air are listed in
     * capturedSections but have no container, so they read as air, as does any Y outside the build
     * height.
     */
    private static final class AsyncWorldSnapshot {
        final int minBuildHeight;
        final int maxBuildHeight;
        final Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections;
        final LongOpenHashSet capturedSections;

        AsyncWorldSnapshot(int minBuildHeight, int maxBuildHeight,
                Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections,
                LongOpenHashSet capturedSections) {
            this.minBuildHeight = minBuildHeight;
            this.maxBuildHeight = maxBuildHeight;
            this.sections = sections;
            this.capturedSections = capturedSections;
        }

        BlockState getBlockState(BlockPos pos) {
            return getBlockState(pos.getX(), pos.getY(), pos.getZ());
        }

        BlockState getBlockState(int x, int y, int z) {
            if (y < minBuildHeight || y >= maxBuildHeight) {
                return Blocks.AIR.defaultBlockState();
            }
            // A missing container means the section was all air or was never captured; both read
            // as air.
            PalettedContainer<BlockState> container = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            if (container == null) {
                return Blocks.AIR.defaultBlockState();
            }
            return container.get(x & 15, y & 15, z & 15);
        }

        /**
         * True only for sections actually copied, which lets the smoother tell real air from data
         * that was never captured.
         */
        boolean contains(int x, int y, int z) {
            return y >= minBuildHeight && y < maxBuildHeight
                    && capturedSections.contains(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        }
    }

    // Pending block changes layered over a world snapshot
    private static final class VirtualWorld {
        private final AsyncWorldSnapshot snapshot;
        private final Long2ObjectOpenHashMap<VirtualSection> sections = new Long2ObjectOpenHashMap<>();
        private int totalChanges;

        /**
         * Overlay of one section: a bit per slot marks an override, and unmarked slots fall
         * through to the snapshot copy, which is null for all-air sections.
         */
        private static final class VirtualSection {
            final long sectionKey;
            final PalettedContainer<BlockState> original;
            final BlockState[] changedStates = new BlockState[4096];
            final BitSet changed = new BitSet(4096);

            VirtualSection(long sectionKey, PalettedContainer<BlockState> original) {
                this.sectionKey = sectionKey;
                this.original = original;
            }

            BlockState originalState(int localIndex) {
                if (original == null) {
                    return Blocks.AIR.defaultBlockState();
                }
                // Local index layout y<<8 | z<<4 | x, decoded to the x, y, z order that
                // PalettedContainer.get expects.
                return original.get(localIndex & 15, (localIndex >>> 8) & 15, (localIndex >>> 4) & 15);
            }

            BlockState state(int localIndex) {
                return this.changed.get(localIndex) ? this.changedStates[localIndex] : this.originalState(localIndex);
            }
        }

        VirtualWorld(AsyncWorldSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        BlockState getBlockState(BlockPos pos) {
            return this.getBlockState(pos.getX(), pos.getY(), pos.getZ());
        }

        BlockState getBlockState(int x, int y, int z) {
            if (y < this.snapshot.minBuildHeight || y >= this.snapshot.maxBuildHeight) {
                return Blocks.AIR.defaultBlockState();
            }

            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            VirtualSection section = this.sections.get(sectionKey);
            if (section == null) {
                return this.snapshot.getBlockState(x, y, z);
            }

            int localIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            return section.state(localIndex);
        }

        /**
         * Returns false only when the current state is the same instance. totalChanges counts
         * positions that differ from the snapshot, so placing stone on stone and later back to air
         * nets zero.
         */
        boolean setBlockState(BlockPos pos, BlockState state) {
            int x = pos.getX();
            int y = pos.getY();
            int z = pos.getZ();
            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            VirtualSection section = this.sections.computeIfAbsent(
                    sectionKey,
                    key -> new VirtualSection(key, this.snapshot.sections.get(key))
            );

            int localIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            BlockState current = section.state(localIndex);
            if (current == state) {
                return false;
            }

            BlockState original = section.originalState(localIndex);
            boolean wasChanged = section.changed.get(localIndex);
            // Writing the original state back removes the override, so a block cleared and then
            // re-placed with its old state produces no world change.
            if (state == original || state.equals(original)) {
                section.changed.clear(localIndex);
                section.changedStates[localIndex] = null;
                if (wasChanged) {
                    this.totalChanges--;
                }
            } else {
                section.changed.set(localIndex);
                section.changedStates[localIndex] = state;
                if (!wasChanged) {
                    this.totalChanges++;
                }
            }
            return true;
        }

        int getMinBuildHeight() {
            return this.snapshot.minBuildHeight;
        }

        int getMaxBuildHeight() {
            return this.snapshot.maxBuildHeight;
        }

        int getTotalChanges() {
            return this.totalChanges;
        }

        /**
         * Builds one batch per changed section. Section order sorts by X, Z, then Y, so a chunk's
         * sections are adjacent and a full chunk packet can follow its last section; layer order
         * sorts by Y, X, Z so the building rises from the bottom.
         */
        List<SectionChangeBatch> createSectionBatches(boolean sectionOrdered) {
            List<VirtualSection> changedSections = new ArrayList<>();
            for (VirtualSection section : this.sections.values()) {
                if (!section.changed.isEmpty()) {
                    changedSections.add(section);
                }
            }

            Comparator<VirtualSection> comparator = sectionOrdered
                    ? Comparator.comparingInt((VirtualSection section) -> SectionPos.x(section.sectionKey))
                    .thenComparingInt(section -> SectionPos.z(section.sectionKey))
                    .thenComparingInt(section -> SectionPos.y(section.sectionKey))
                    : Comparator.comparingInt((VirtualSection section) -> SectionPos.y(section.sectionKey))
                    .thenComparingInt(section -> SectionPos.x(section.sectionKey))
                    .thenComparingInt(section -> SectionPos.z(section.sectionKey));
            changedSections.sort(comparator);

            List<SectionChangeBatch> batches = new ArrayList<>(changedSections.size());
            for (VirtualSection section : changedSections) {
                int size = section.changed.cardinality();
                short[] relativePositions = new short[size];
                BlockState[] states = new BlockState[size];
                int outputIndex = 0;

                for (int localIndex = section.changed.nextSetBit(0); localIndex >= 0; localIndex = section.changed.nextSetBit(localIndex + 1)) {
                    int x = localIndex & 15;
                    int y = (localIndex >>> 8) & 15;
                    int z = (localIndex >>> 4) & 15;
                    // Re-packs from y<<8 | z<<4 | x to x<<8 | z<<4 | y. For example local index
                    // 1745 (x 1, y 6, z 13) becomes 256+208+6 = 470.
                    relativePositions[outputIndex] = (short) ((x << 8) | (z << 4) | y);
                    states[outputIndex] = section.changedStates[localIndex];
                    outputIndex++;
                }

                batches.add(new SectionChangeBatch(section.sectionKey, relativePositions, states));
            }
            return batches;
        }

        /**
         * Includes only overridden positions whose new state is not air, so positions cleared to
         * air or restored to the snapshot are left out.
         */
        LongSet collectNonAirChanges() {
            LongOpenHashSet positions = new LongOpenHashSet(this.totalChanges);
            for (VirtualSection section : this.sections.values()) {
                int baseX = SectionPos.x(section.sectionKey) << 4;
                int baseY = SectionPos.y(section.sectionKey) << 4;
                int baseZ = SectionPos.z(section.sectionKey) << 4;

                for (int localIndex = section.changed.nextSetBit(0); localIndex >= 0; localIndex = section.changed.nextSetBit(localIndex + 1)) {
                    BlockState state = section.changedStates[localIndex];
                    if (state != null && !state.isAir()) {
                        positions.add(BlockPos.asLong(
                                baseX + (localIndex & 15),
                                baseY + ((localIndex >>> 8) & 15),
                                baseZ + ((localIndex >>> 4) & 15)
                        ));
                    }
                }
            }
            return positions;
        }
    }

    /**
     * Values captured from the task when the snapshot is ready, so the worker reads its settings
     * from one object instead of from task fields that change between ticks.
     */
    private static final class AsyncBuildInput {
        final AsyncWorldSnapshot snapshot;
        final PreparedPlacementData basePlacements;
        final BlockPos position;
        final int connectionLayerBaseY;
        final boolean generateConnectionLayer;
        final boolean terrainCheck;
        final boolean placementDebug;
        final int connectionLayerDepth;
        final boolean templateRequestsWaterSurfaceValidation;
        final boolean burialValidationRequired;
        final double minBurialRate;
        final double maxBurialRate;
        final LongOpenHashSet terrainTransitionFootprintColumns;

        AsyncBuildInput(AsyncWorldSnapshot snapshot,
                        PreparedPlacementData basePlacements,
                        BlockPos position,
                        int connectionLayerBaseY,
                        boolean generateConnectionLayer,
                        boolean terrainCheck,
                        boolean placementDebug,
                        int connectionLayerDepth,
                        boolean templateRequestsWaterSurfaceValidation,
                        boolean burialValidationRequired,
                        double minBurialRate,
                        double maxBurialRate,
                        LongOpenHashSet terrainTransitionFootprintColumns) {
            this.snapshot = snapshot;
            this.basePlacements = basePlacements;
            this.position = position;
            this.connectionLayerBaseY = connectionLayerBaseY;
            this.generateConnectionLayer = generateConnectionLayer;
            this.terrainCheck = terrainCheck;
            this.placementDebug = placementDebug;
            this.connectionLayerDepth = connectionLayerDepth;
            this.templateRequestsWaterSurfaceValidation = templateRequestsWaterSurfaceValidation;
            this.burialValidationRequired = burialValidationRequired;
            this.minBurialRate = minBurialRate;
            this.maxBurialRate = maxBurialRate;
            this.terrainTransitionFootprintColumns = terrainTransitionFootprintColumns;
        }
    }

    /**
     * Section copy that spans ticks: sectionsToCapture is the work list, sectionIndex the cursor,
     * sections holds copies of non-empty sections and capturedSections every key that was visited.
     */
    private static final class SnapshotCapture {
        final int minBuildHeight;
        final int maxBuildHeight;
        final long[] sectionsToCapture;
        final Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections = new Long2ObjectOpenHashMap<>();
        final LongOpenHashSet capturedSections = new LongOpenHashSet();
        int sectionIndex;

        SnapshotCapture(ServerLevel level, long[] requestedSections, List<ChunkPos> requiredChunks, boolean captureWholeChunks, int wholeChunkMinBlockY) {
            this.minBuildHeight = level.getMinBuildHeight();
            this.maxBuildHeight = level.getMaxBuildHeight();
            // Without terrain transition only the requested sections are copied.
            if (!captureWholeChunks) {
                this.sectionsToCapture = requestedSections == null ? new long[0] : requestedSections;
                return;
            }

            LongOpenHashSet sectionKeys = new LongOpenHashSet();
            if (requestedSections != null) {
                for (long sectionKey : requestedSections) {
                    sectionKeys.add(sectionKey);
                }
            }
            if (requiredChunks != null) {
                // With terrain transition, whole chunk columns are copied from the template bottom
                // up. For example a world starting at section -4 with 24 sections gives maxSection
                // 20, and a bottom Y of 60 gives section 3, so sections 3..19 are copied for every
                // required chunk.
                int minSection = Math.max(level.getMinSection(), SectionPos.blockToSectionCoord(wholeChunkMinBlockY));
                int maxSection = level.getMinSection() + level.getSectionsCount();
                for (ChunkPos chunk : requiredChunks) {
                    for (int sectionY = minSection; sectionY < maxSection; sectionY++) {
                        sectionKeys.add(SectionPos.asLong(chunk.x, sectionY, chunk.z));
                    }
                }
            }

            this.sectionsToCapture = sectionKeys.toLongArray();
            // Sorted so the capture visits sections in a fixed order for a given set.
            Arrays.sort(this.sectionsToCapture);
        }
    }

    /**
     * Ratio and bounds of a failed burial check, turned into whole percentages for the player
     * message.
     */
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
     * Worker output. A failure carries only a reason and optional ratios, with empty collections;
     * a success carries section batches, covered blocks, tile data positions and counters for the
     * tick thread.
     */
    private static final class AsyncBuildResult {
        final boolean success;
        final String failureReason;
        final BurialFailureInfo burialFailure;
        final List<SectionChangeBatch> sectionBatches;
        final boolean sectionOrdered;
        final int totalWorldChanges;
        final PlacedBuilding.CoveredBlockStorage coveredBlockStorage;
        final Long2ObjectOpenHashMap<CompoundTag> tileDataByPos;
        final long[] postProcessPositions;
        final long[] tileDataPositions;
        final LongSet nonAirPlacementPositions;
        final List<BlockPlacement> connectionPlacements;
        final int placedBlocks;
        final int failedBlocks;
        final int connectionLayerActualPositions;
        final int connectionLayerMaxDepthReached;
        final double supportRatio;
        final double burialRatio;

        private AsyncBuildResult(boolean success,
                                 String failureReason,
                                 BurialFailureInfo burialFailure,
                                 List<SectionChangeBatch> sectionBatches,
                                 boolean sectionOrdered,
                                 int totalWorldChanges,
                                 PlacedBuilding.CoveredBlockStorage coveredBlockStorage,
                                 Long2ObjectOpenHashMap<CompoundTag> tileDataByPos,
                                 long[] postProcessPositions,
                                 long[] tileDataPositions,
                                 LongSet nonAirPlacementPositions,
                                 List<BlockPlacement> connectionPlacements,
                                 int placedBlocks,
                                 int failedBlocks,
                                 int connectionLayerActualPositions,
                                 int connectionLayerMaxDepthReached,
                                 double supportRatio,
                                 double burialRatio) {
            this.success = success;
            this.failureReason = failureReason;
            this.burialFailure = burialFailure;
            this.sectionBatches = sectionBatches;
            this.sectionOrdered = sectionOrdered;
            this.totalWorldChanges = totalWorldChanges;
            this.coveredBlockStorage = coveredBlockStorage;
            this.tileDataByPos = tileDataByPos;
            this.postProcessPositions = postProcessPositions;
            this.tileDataPositions = tileDataPositions;
            this.nonAirPlacementPositions = nonAirPlacementPositions;
            this.connectionPlacements = connectionPlacements;
            this.placedBlocks = placedBlocks;
            this.failedBlocks = failedBlocks;
            this.connectionLayerActualPositions = connectionLayerActualPositions;
            this.connectionLayerMaxDepthReached = connectionLayerMaxDepthReached;
            this.supportRatio = supportRatio;
            this.burialRatio = burialRatio;
        }

        /**
         * Failures other than burial report zero ratios.
         */
        static AsyncBuildResult failure(String reason) {
            return failure(reason, null, 0.0D, 0.0D);
        }

        static AsyncBuildResult failure(String reason, BurialFailureInfo burialFailure) {
            double burialRatio = burialFailure == null ? 0.0D : burialFailure.ratio;
            return failure(reason, burialFailure, 0.0D, burialRatio);
        }

        static AsyncBuildResult failure(String reason,
                                         BurialFailureInfo burialFailure,
                                         double supportRatio,
                                         double burialRatio) {
            // Empty collections keep callers free of null checks on the failure path.
            return new AsyncBuildResult(false, reason, burialFailure, Collections.emptyList(), false, 0,
                    PlacedBuilding.CoveredBlockStorage.empty(), new Long2ObjectOpenHashMap<>(), new long[0],
                    new long[0], LongSets.emptySet(), Collections.emptyList(), 0, 0, 0, 0, supportRatio, burialRatio);
        }

        /**
         * Non-air positions are collected only when asked for, because that set can be as large as
         * the building.
         */
        static AsyncBuildResult success(VirtualWorld world,
                                        Long2ObjectOpenHashMap<BlockState> coveredBlockStates,
                                        Long2ObjectOpenHashMap<CompoundTag> tileDataByPos,
                                        List<BlockPlacement> connectionPlacements,
                                        int placedBlocks,
                                        int failedBlocks,
                                        int connectionLayerActualPositions,
                                        int connectionLayerMaxDepthReached,
                                        double supportRatio,
                                        double burialRatio,
                                        boolean sectionOrdered,
                                        boolean collectNonAirPositions) {
            LongSet nonAirPlacementPositions = collectNonAirPositions ? world.collectNonAirChanges() : LongSets.emptySet();
            // Batch order follows the mode chosen by shouldUseSectionOrder; the tick thread
            // applies batches in list order.
            List<SectionChangeBatch> sectionBatches = world.createSectionBatches(sectionOrdered);
            return new AsyncBuildResult(true, null, null, sectionBatches, sectionOrdered, world.getTotalChanges(),
                    PlacedBuilding.CoveredBlockStorage.fromStates(coveredBlockStates), tileDataByPos, new long[0],
                    tileDataByPos.keySet().toLongArray(), nonAirPlacementPositions, connectionPlacements,
                    placedBlocks, failedBlocks, connectionLayerActualPositions, connectionLayerMaxDepthReached,
                    supportRatio, burialRatio);
        }
    }

    /**
     * Short forms default connection layer, terrain check, spawn-point pausing, placeholder
     * keeping and roads to false and load the template by id.
     */
    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName) {
        // Delegates with connection layer and terrain check both off.
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, false, false);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName, boolean generateConnectionLayer) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer,
                false);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName, boolean generateConnectionLayer, boolean terrainCheck) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer,
                terrainCheck, false, false, false, null);
    }

    /**
     * Passes the level on, so preparation can run immediately in this call.
     */
    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName, boolean generateConnectionLayer, boolean terrainCheck, ServerLevel level) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer,
                terrainCheck, false, false, false, level);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                        boolean pauseAllSpawnPoints, ServerLevel level) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer,
                terrainCheck, pauseAllSpawnPoints, false, false, level);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw, long totalBuildTime,
                        String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                        boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders, boolean generateRoads,
                        ServerLevel level) {
        // A null preloaded template makes the main constructor load it from TemplateManager;
        // preparation runs immediately.
        this(templateId, null, position, rotation, currentPlayerYaw, totalBuildTime, playerName,
                generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads,
                level, true);
    }

    /**
     * Uses a template the caller already loaded, skipping the TemplateManager lookup.
     */
    public BuildingTask(String templateId, HywStructureTemplate preloadedTemplate, BlockPos position, int rotation,
                        float currentPlayerYaw, long totalBuildTime, String playerName, boolean generateConnectionLayer,
                        boolean terrainCheck, ServerLevel level) {
        this(templateId, preloadedTemplate, position, rotation, currentPlayerYaw, totalBuildTime, playerName,
                generateConnectionLayer, terrainCheck, false, false, false, level, true);
    }

    public BuildingTask(String templateId, HywStructureTemplate preloadedTemplate, BlockPos position, int rotation,
                        float currentPlayerYaw, long totalBuildTime, String playerName, boolean generateConnectionLayer,
                        boolean terrainCheck, boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders,
                        boolean generateRoads, ServerLevel level, boolean immediatePreparation) {
        // Build time is enabled for every form that does not take useBuildTime explicitly.
        this(templateId, preloadedTemplate, position, rotation, currentPlayerYaw, totalBuildTime, playerName,
                generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads,
                true, level, immediatePreparation);
    }


    /**
     * Main constructor. Immediate preparation fills placement data now; otherwise the task waits
     * in the preparing state until completeAsyncPreparation runs.
     */
    public BuildingTask(String templateId, HywStructureTemplate preloadedTemplate, BlockPos position, int rotation,
                        float currentPlayerYaw, long totalBuildTime, String playerName, boolean generateConnectionLayer,
                        boolean terrainCheck, boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders,
                        boolean generateRoads, boolean useBuildTime, ServerLevel level,
                        boolean immediatePreparation) {
        this.taskId = UUID.randomUUID();
        this.templateId = templateId;
        this.position = position;
        this.rotation = rotation;
        this.currentPlayerYaw = currentPlayerYaw;
        this.totalBuildTime = totalBuildTime;
        this.playerName = playerName;
        this.useBuildTime = useBuildTime;
        // Decided before any preparation, because it selects which preparation method runs.
        this.asyncWorldBuild = shouldUseAsyncWorldBuild(playerName);
        // 未预加载模板时从模板管理器加载
        this.template = preloadedTemplate != null ? preloadedTemplate : TemplateManager.getInstance().loadTemplate(templateId);
        this.placementRules = TemplatePlacementRules.from(this.template);
        // Reads the rules built from the template, which may be null when loading failed.
        this.generateConnectionLayer = placementRules.isConnectionLayerEnabled();
        this.terrainCheck = terrainCheck;
        this.pauseAllSpawnPoints = pauseAllSpawnPoints;
        this.preserveAllPlaceholders = preserveAllPlaceholders;
        this.generateRoads = generateRoads;

        // 解析浸水约束
        double[] burialBounds = resolveBurialConstraints(this.template);
        this.minBurialRate = burialBounds[0];
        this.maxBurialRate = burialBounds[1];
        // Must follow the terrainCheck and burial-rate assignments above, because it reads all
        // three to decide whether burial validation is required.
        resetBurialValidationState();

        // 模板声明水面生成时需先完成水面验证
        this.templateRequestsWaterSurfaceValidation = isTemplateAttributeEnabled(this.template, "generate_on_water_surface");
        // Water validation starts ready unless the template asks for it.
        this.waterSurfaceValidationReady = !this.templateRequestsWaterSurfaceValidation;
        this.waterSurfaceValidationInitialized = !this.templateRequestsWaterSurfaceValidation;

        // A missing template fails the task at once; the fields above are still set so save and
        // the getters work.
        if (this.template == null) {
            this.failed = true;
            this.failureReason = "Template not found: " + templateId;
            logTaskFailed();
        } else if (immediatePreparation) {
            // Only direct preparation receives the level; the async form needs no world access at
            // this point.
            if (asyncWorldBuild) {
                preparePlacementsAsync();
            } else {
                preparePlacements(level);
            }
        } else {
            // 延后准备，由 completeAsyncPreparation 完成
            this.preparing = true;
        }
    }

    /**
     * 从 NBT 反序列化构造建筑任务
     */
    public BuildingTask(CompoundTag tag) {
        // Tags saved before the version key existed read as version 0.
        int placementOrderVersion = tag.contains("placementOrderVersion") ? tag.getInt("placementOrderVersion") : 0;
        this.taskId = tag.getUUID("taskId");
        this.templateId = tag.getString("templateId");
        this.position = BlockPos.of(tag.getLong("position"));
        this.rotation = tag.getInt("rotation");
        this.currentPlayerYaw = tag.getFloat("currentPlayerYaw");
        this.totalBuildTime = tag.getLong("totalBuildTime");
        this.playerName = tag.getString("playerName");
        // Saves without useBuildTime default to build time on for player tasks and off for the
        // SYSTEM name.
        this.useBuildTime = tag.contains("useBuildTime")
                ? tag.getBoolean("useBuildTime")
                : !"SYSTEM".equals(this.playerName);
        // The path is recomputed from the policy rather than stored.
        this.asyncWorldBuild = shouldUseAsyncWorldBuild(this.playerName);
        // 重新从 TemplateManager 加载模板
        this.template = TemplateManager.getInstance().loadTemplate(templateId);
        this.placementRules = TemplatePlacementRules.from(this.template);
        this.generateConnectionLayer = placementRules.isConnectionLayerEnabled();
        this.terrainCheck = tag.getBoolean("terrainCheck");
        this.pauseAllSpawnPoints = tag.getBoolean("pauseAllSpawnPoints");
        this.preserveAllPlaceholders = tag.getBoolean("preserveAllPlaceholders");
        this.generateRoads = tag.getBoolean("generateRoads");
        // Restored here but reset below when the task is unfinished.
        this.currentIndex = tag.getInt("currentIndex");
        // 旧存档缺少实体索引时从头开始
        this.currentEntityIndex = tag.contains("currentEntityIndex") ? tag.getInt("currentEntityIndex") : 0;
        this.startTime = tag.getLong("startTime");
        this.elapsedTime = tag.getLong("elapsedTime");
        this.completed = tag.getBoolean("completed");
        this.failed = tag.getBoolean("failed");
        this.failureReason = tag.contains("failureReason") ? tag.getString("failureReason") : null;
        this.placedBlocks = tag.getInt("placedBlocks");
        this.failedBlocks = tag.getInt("failedBlocks");
        if (tag.contains("minPos")) {
            this.minPos = BlockPos.of(tag.getLong("minPos"));
        }
        if (tag.contains("maxPos")) {
            this.maxPos = BlockPos.of(tag.getLong("maxPos"));
        }
        if (tag.contains("registeredBuildingId")) {
            this.registeredBuildingId = tag.getUUID("registeredBuildingId");
        }
        this.fastTrack = tag.getBoolean("fastTrack");
        this.preparing = tag.getBoolean("preparing");
        this.prepareCompleted = tag.getBoolean("prepareCompleted");

        this.preCleaned = tag.getBoolean("preCleaned");
        // 兼容旧存档的 terrainFootprintSmoothed 键
        this.terrainTransitionApplied = tag.contains("terrainTransitionApplied")
            ? tag.getBoolean("terrainTransitionApplied")
            : tag.getBoolean("terrainFootprintSmoothed");
        // Restored lifecycle flags mark the matching log events as already emitted, so a reload
        // does not repeat start, finish or failure reports.
        if (this.startTime != -1) {
            this.startLogged = true;
        }
        if (this.completed) {
            this.finishLogged = true;
        }
        if (this.failed) {
            this.failureLogged = true;
        }

        // 重新计算浸水约束
        double[] burialBounds = resolveBurialConstraints(this.template);
        this.minBurialRate = burialBounds[0];
        this.maxBurialRate = burialBounds[1];
        resetBurialValidationState();

        // 配置恢复后按模板是否声明水面建筑属性解析约束。
        this.templateRequestsWaterSurfaceValidation = isTemplateAttributeEnabled(this.template, "generate_on_water_surface");
        this.waterSurfaceValidationReady = !this.templateRequestsWaterSurfaceValidation;
        this.waterSurfaceValidationInitialized = !this.templateRequestsWaterSurfaceValidation;

        if (this.template == null && !this.failed) {
            this.failed = true;
            this.failureReason = "Template not found on reload: " + templateId;
            logTaskFailed();
        }

        // 未结束的任务重启后重新准备放置数据
        if (!this.failed && !this.completed && this.template != null) {
            // The warning only notes the version change; the reset below runs for every unfinished
            // task.
            if (placementOrderVersion != PLACEMENT_ORDER_VERSION) {
                logWarn("BuildingTask | 旧版放置顺序任务将异步重建 | taskId={} templateId={} oldVersion={} -> {}",
                    this.taskId, this.templateId, placementOrderVersion, PLACEMENT_ORDER_VERSION);
            }
            // Placement progress is discarded and preparation deferred, so the caller must call
            // completeAsyncPreparation before ticks can place blocks. preCleaned and
            // terrainTransitionApplied are kept, so a task that already smoothed terrain does not
            // smooth again.
            this.currentIndex = 0;
            this.startTime = -1;
            this.elapsedTime = 0;
            this.preparing = true;
            this.prepareCompleted = false;
        }

    }

    /**
     * 执行延后的放置准备。
     */
    public void completeAsyncPreparation() {
        // Only runs when preparation was deferred; a second call is a no-op.
        if (!this.preparing) {
            return;
        }

        try {
            if (asyncWorldBuild) {
                preparePlacementsAsync();
            } else {
                // The direct preparation is run here without a level.
                preparePlacements(null);
            }
            this.prepareCompleted = true;
            this.preparing = false;

            // Turning the layer off ready makes the direct tick see prepareCompleted with an
            // unready layer and call initializeConnectionLayerState again on the tick thread.
            if (!generateConnectionLayer && !terrainCheck) {
                connectionLayerReady = true;
            } else {
                connectionLayerReady = false;
            }
        } catch (Exception e) {
            logWarn("异步准备失败: {}", e.getMessage());
            this.failed = true;
            this.failureReason = "Async preparation failed: " + e.getMessage();
            this.preparing = false;
            logTaskFailed();
        }
    }

    /**
     * Two passes over the template: the first counts placements per destination section and
     * records the bounds, so the second can fill exactly sized arrays without per-block objects.
     */
    private void preparePlacementsAsync() {
        if (template == null) {
            return;
        }

        // Async preparation keeps no per-block list; everything lives in preparedPlacementData.
        pendingPlacements = Collections.emptyList();
        terrainTransitionFootprintColumns = new LongOpenHashSet();
        placeholderClearPositions = new LongOpenHashSet();
        minPos = null;
        maxPos = null;

        int totalRotation = resolveTotalRotation();

        BlockPos entrance = template.getEntrance() != null ? template.getEntrance() : BlockPos.ZERO;
        // The entrance is rotated like every block, and the offset puts the rotated entrance on
        // position. For example size X 10 and Z 6, entrance (2,0,3) and rotation 90 give (3,0,7);
        // with position (100,64,200) the offset is (97,64,193).
        long transformedEntrance = transformCoordinatesPacked(
            entrance.getX(),
            entrance.getY(),
            entrance.getZ(),
            template.getSize(),
            totalRotation
        );
        int offsetX = position.getX() - BlockPos.getX(transformedEntrance);
        int offsetY = position.getY() - BlockPos.getY(transformedEntrance);
        int offsetZ = position.getZ() - BlockPos.getZ(transformedEntrance);
        boolean buildTransitionFootprint = placementRules != null
            && placementRules.getTerrainTransitionRadius() > 0;

        // Per-section counts of placements and of entries with tile data; a section with zero tile
        // entries gets no tile array.
        Long2IntOpenHashMap sectionSizes = new Long2IntOpenHashMap();
        Long2IntOpenHashMap tileCounts = new Long2IntOpenHashMap();
        int totalPlacements = 0;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        boolean hasBlocksAtEntranceLayer = false;

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
            : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos sourceSection = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            // Local index layout y<<8 | z<<4 | x, decoded below into template coordinates.
            for (int localIndex = 0; localIndex < 4096; localIndex++) {
                BlockState state = chunk.getBlock(localIndex);
                if (state == null || state.isAir()) {
                    continue;
                }

                int sourceX = (sourceSection.x << 4) + (localIndex & 0xF);
                int sourceY = (sourceSection.y << 4) + ((localIndex >>> 8) & 0xF);
                int sourceZ = (sourceSection.z << 4) + ((localIndex >>> 4) & 0xF);
                // Only real blocks on the entrance layer count; a layer made only of placeholders
                // moves the foundation one layer up.
                if (sourceY == entrance.getY() && !state.is(ModBlocks.PLACEHOLDER_BLOCK.get())) {
                    hasBlocksAtEntranceLayer = true;
                }

                long transformed = transformCoordinatesPacked(
                    sourceX,
                    sourceY,
                    sourceZ,
                    template.getSize(),
                    totalRotation
                );
                int worldX = offsetX + BlockPos.getX(transformed);
                int worldY = offsetY + BlockPos.getY(transformed);
                int worldZ = offsetZ + BlockPos.getZ(transformed);
                long destinationSection = SectionPos.asLong(worldX >> 4, worldY >> 4, worldZ >> 4);
                sectionSizes.addTo(destinationSection, 1);
                if (chunk.getTileData(localIndex) != null) {
                    tileCounts.addTo(destinationSection, 1);
                }
                totalPlacements++;
                minX = Math.min(minX, worldX);
                minY = Math.min(minY, worldY);
                minZ = Math.min(minZ, worldZ);
                maxX = Math.max(maxX, worldX);
                maxY = Math.max(maxY, worldY);
                maxZ = Math.max(maxZ, worldZ);
            }
        }

        // 入口层没有非占位方块时，以上一层作为台基层
        int foundationSourceY = hasBlocksAtEntranceLayer ? entrance.getY() : entrance.getY() + 1;
        this.connectionLayerBaseY = position.getY() + foundationSourceY - entrance.getY();

        List<Long> sectionKeys = new ArrayList<>(sectionSizes.size());
        for (long sectionKey : sectionSizes.keySet()) {
            sectionKeys.add(sectionKey);
        }
        // Sections are ordered bottom to top, then by X and Z; the worker later applies placements
        // in this order.
        sectionKeys.sort(Comparator
            .comparingInt((Long key) -> SectionPos.y(key))
            .thenComparingInt(SectionPos::x)
            .thenComparingInt(SectionPos::z));

        Long2ObjectOpenHashMap<PreparedPlacementSection> sectionsByKey =
            new Long2ObjectOpenHashMap<>(sectionKeys.size());
        List<PreparedPlacementSection> sections = new ArrayList<>(sectionKeys.size());
        for (long sectionKey : sectionKeys) {
            PreparedPlacementSection section = new PreparedPlacementSection(
                sectionKey,
                sectionSizes.get(sectionKey),
                tileCounts.get(sectionKey) > 0
            );
            sectionsByKey.put(sectionKey, section);
            sections.add(section);
        }

        // Each distinct state is rotated once, keyed by identity.
        IdentityHashMap<BlockState, BlockState> rotationCache = new IdentityHashMap<>();

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
            : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos sourceSection = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            for (int localIndex = 0; localIndex < 4096; localIndex++) {
                BlockState sourceState = chunk.getBlock(localIndex);
                if (sourceState == null || sourceState.isAir()) {
                    continue;
                }

                int sourceX = (sourceSection.x << 4) + (localIndex & 0xF);
                int sourceY = (sourceSection.y << 4) + ((localIndex >>> 8) & 0xF);
                int sourceZ = (sourceSection.z << 4) + ((localIndex >>> 4) & 0xF);

                long transformed = transformCoordinatesPacked(
                    sourceX,
                    sourceY,
                    sourceZ,
                    template.getSize(),
                    totalRotation
                );
                int worldX = offsetX + BlockPos.getX(transformed);
                int worldY = offsetY + BlockPos.getY(transformed);
                int worldZ = offsetZ + BlockPos.getZ(transformed);
                long destinationSectionKey = SectionPos.asLong(worldX >> 4, worldY >> 4, worldZ >> 4);
                PreparedPlacementSection destination = sectionsByKey.get(destinationSectionKey);

                // The second pass walks the template in the same order as the first, so writeIndex
                // fills every slot exactly once.
                int index = destination.writeIndex++;
                // Packs x<<8 | z<<4 | y, the layout the SectionPos section-relative readers
                // expect.
                destination.relativePositions[index] = (short) ((worldX & 0xF) << 8
                    | (worldZ & 0xF) << 4
                    | (worldY & 0xF));

                boolean placeholder = sourceState.is(ModBlocks.PLACEHOLDER_BLOCK.get());
                // The transition footprint is the foundation layer's XZ outline, ignoring
                // placeholders.
                if (buildTransitionFootprint && sourceY == foundationSourceY && !placeholder) {
                    terrainTransitionFootprintColumns.add(BlockPos.asLong(worldX, 0, worldZ));
                }

                // Placeholders become air unless every placeholder is to be kept; cleared entries
                // carry no tile data.
                boolean placeholderClear = placeholder && !preserveAllPlaceholders;
                if (placeholderClear) {
                    destination.states[index] = Blocks.AIR.defaultBlockState();
                    destination.placeholderClears.set(index);
                } else {
                    destination.states[index] = rotationCache.computeIfAbsent(
                        sourceState,
                        state -> transformBlockState(state, totalRotation)
                    );
                    // Tile data is copied only into sections that counted some in the first pass.
                    if (destination.tileData != null) {
                        destination.tileData[index] = chunk.getTileData(localIndex);
                    }
                }
            }
        }

        // Encloses courtyards and other holes in the outline so the smoother treats them as part
        // of the footprint.
        if (buildTransitionFootprint) {
            fillClosedTransitionFootprintHoles(terrainTransitionFootprintColumns);
        }
        preparedPlacementData = new PreparedPlacementData(sections, totalPlacements);
        // Kept as the block count so progress works after the placement data is released.
        retainedPlacementCount = totalPlacements;
        if (totalPlacements > 0) {
            minPos = new BlockPos(minX, minY, minZ);
            maxPos = new BlockPos(maxX, maxY, maxZ);
        }

        // Entities and required chunks are computed here; the validations the direct path prepares
        // are run by the worker instead.
        preparePendingEntities();
        calculateRequiredChunksFromPreparedData();
    }

    // ==================== 核心方法：准备阶段 ====================

    /**
     * 准备阶段：将模板数据转换为待放置的方块列表
     */
    private void preparePlacements(ServerLevel level) {
        // Direct preparation: builds one BlockPlacement per non-air template position, collects
        // bounds and footprints, sorts by Y, and then sets up the validation and connection-layer
        // state that reads that list.
        if (template == null) return;

        pendingPlacements = new ArrayList<>();
        terrainTransitionFootprintColumns = new LongOpenHashSet();
        placeholderClearPositions = new LongOpenHashSet();
        minPos = null;
        maxPos = null;

        // 计算旋转角度
        float savedYaw = template.getPlayerYaw();
        // Picks the 90-degree step nearest to the yaw difference. For example saved yaw 90 and
        // current yaw -10 give 100, which rounds to 90; with a caller rotation of 180 the total is
        // 270. A difference of -135 gives Math.round(-1.5) = -1, so -90, normalised to 270.
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0f) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        int totalRotation = normalizeRotation(this.rotation + relativeRotation);

        // 计算偏移量
        BlockPos entrance = template.getEntrance();
        if (entrance == null) entrance = BlockPos.ZERO;
        BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);
        // Offset that places the rotated entrance on the requested position.
        BlockPos offset = position.subtract(transformedEntrance);
        boolean buildTransitionFootprint = placementRules != null
                && placementRules.getTerrainTransitionRadius() > 0;
        int entranceSourceY = entrance.getY();
        boolean hasBlocksAtEntranceLayer = false;
        // Two candidate footprints are collected, since the foundation layer is only known after
        // the whole template has been read.
        LongOpenHashSet entranceLayerFootprint = new LongOpenHashSet();
        LongOpenHashSet aboveEntranceLayerFootprint = new LongOpenHashSet();
        Map<BlockState, BlockState> rotationCache = new HashMap<>();

        // 遍历所有区块，预先计算所有方块位置
        List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> chunks =
                getOrderedTemplateChunks();

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : chunks) {
            HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();

            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        if (state == null || state.isAir()) continue;

                        // 计算相对位置
                        BlockPos relativePos = new BlockPos(
                                chunkPos.x * 16 + x,
                                chunkPos.y * 16 + y,
                                chunkPos.z * 16 + z
                        );
                        // Template-local coordinates are rotated within the template size before
                        // the world offset is added.
                        BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);

                        // 计算世界坐标
                        BlockPos worldPos = offset.offset(transformedPos);

                        boolean isPlaceholder = state.is(ModBlocks.PLACEHOLDER_BLOCK.get());
                        // Records that the entrance layer holds a real block and collects its
                        // outline column.
                        if (!isPlaceholder && relativePos.getY() == entranceSourceY) {
                            hasBlocksAtEntranceLayer = true;
                            if (buildTransitionFootprint) {
                                entranceLayerFootprint.add(BlockPos.asLong(worldPos.getX(), 0, worldPos.getZ()));
                            }
                        } else if (buildTransitionFootprint
                                && !isPlaceholder
                                && relativePos.getY() == entranceSourceY + 1) {
                            // 入口层上一格的建筑轮廓，在入口层没有方块时作为回退
                            aboveEntranceLayerFootprint.add(BlockPos.asLong(worldPos.getX(), 0, worldPos.getZ()));
                        }

                        // 占位符处理：除非保留所有占位符，否则占位符方块被清除为空气
                        BlockState transformedState;
                        CompoundTag tileData = null;
                        // A placeholder cleared to air keeps its position in
                        // placeholderClearPositions so burial counting can skip it.
                        boolean removePlaceholder = isPlaceholder && !preserveAllPlaceholders;
                        if (removePlaceholder) {
                            transformedState = Blocks.AIR.defaultBlockState();
                            placeholderClearPositions.add(worldPos.asLong());
                        } else {
                            // Rotated states are cached per distinct state; tile data is fetched
                            // only for real placements.
                            transformedState = rotationCache.computeIfAbsent(state, s -> transformBlockState(s, totalRotation));
                            // 获取方块实体数据
                            tileData = chunk.getTileData(x, y, z);
                        }

                        // 添加到待放置列表
                        pendingPlacements.add(new BlockPlacement(worldPos, transformedState, tileData,
                                false, removePlaceholder));

                        // 更新边界
                        if (minPos == null) {
                            minPos = worldPos;
                            maxPos = worldPos;
                        } else {
                            minPos = new BlockPos(
                                    Math.min(minPos.getX(), worldPos.getX()),
                                    Math.min(minPos.getY(), worldPos.getY()),
                                    Math.min(minPos.getZ(), worldPos.getZ())
                            );
                            maxPos = new BlockPos(
                                    Math.max(maxPos.getX(), worldPos.getX()),
                                    Math.max(maxPos.getY(), worldPos.getY()),
                                    Math.max(maxPos.getZ(), worldPos.getZ())
                            );
                        }
                    }
                }
            }
        }

        // Same rule as async preparation: the entrance layer, or the layer above when the entrance
        // layer holds only placeholders.
        int foundationSourceY = hasBlocksAtEntranceLayer ? entranceSourceY : entranceSourceY + 1;
        connectionLayerBaseY = position.getY() + foundationSourceY - entranceSourceY;
        if (buildTransitionFootprint) {
            // The footprint follows the foundation layer that was chosen.
            terrainTransitionFootprintColumns = hasBlocksAtEntranceLayer
                    ? entranceLayerFootprint
                    : aboveEntranceLayerFootprint;
            fillClosedTransitionFootprintHoles(terrainTransitionFootprintColumns);
        }

        // 排序：按Y值从小到大排序
        sortPendingPlacements();
        // Order matters: burial and water-surface state read the sorted list and
        // connectionLayerBaseY, connection-layer state reads the base Y, and required chunks read
        // the bounds.
        preparePendingEntities();
        prepareBurialValidationState();
        prepareWaterSurfaceValidationState();
        initializeConnectionLayerState();
        calculateRequiredChunks();
    }

    /**
     * 将被 XZ 占地平面闭合包围、但没有建筑方块的空洞补进占地轮廓。
     */
    private static void fillClosedTransitionFootprintHoles(LongOpenHashSet footprint) {
        // Four cells is the smallest ring that can enclose a cell under four-way flood fill: the
        // cells north, south, east and west of one hole.
        if (footprint == null || footprint.size() < 4) {
            return;
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        LongIterator iterator = footprint.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            int x = BlockPos.getX(key);
            int z = BlockPos.getZ(key);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }

        // Long arithmetic so a footprint spanning most of the int range cannot overflow its width
        // or area.
        long widthLong = (long) maxX - minX + 1L;
        long depthLong = (long) maxZ - minZ + 1L;
        long cellCountLong = widthLong * depthLong;
        // A side under 3 cannot have an interior cell, and an area no larger than the footprint
        // means the box is already full.
        if (widthLong < 3L || depthLong < 3L || cellCountLong <= footprint.size()) {
            return;
        }
        if (cellCountLong > Integer.MAX_VALUE) {
            logWarn("Terrain transition footprint is too large to fill closed holes: width={}, depth={}",
                    widthLong, depthLong);
            return;
        }

        int width = (int) widthLong;
        int depth = (int) depthLong;
        int cellCount = (int) cellCountLong;
        // Grid index is localZ * width + localX.
        BitSet occupied = new BitSet(cellCount);
        iterator = footprint.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            int localX = BlockPos.getX(key) - minX;
            int localZ = BlockPos.getZ(key) - minZ;
            occupied.set(localZ * width + localX);
        }

        // 从边界开始泛洪，标记所有与外部连通的空格
        BitSet exterior = new BitSet(cellCount);
        // Flood fill from every empty border cell marks the empty cells connected to the outside.
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        // Top and bottom rows are seeded first, then the left and right columns without their
        // corners.
        for (int x = 0; x < width; x++) {
            enqueueExteriorFootprintCell(x, occupied, exterior, queue);
            enqueueExteriorFootprintCell((depth - 1) * width + x, occupied, exterior, queue);
        }
        for (int z = 1; z < depth - 1; z++) {
            enqueueExteriorFootprintCell(z * width, occupied, exterior, queue);
            enqueueExteriorFootprintCell(z * width + width - 1, occupied, exterior, queue);
        }

        while (!queue.isEmpty()) {
            int index = queue.dequeueInt();
            // Four-way neighbours; the localX checks stop moves from wrapping onto the next row.
            int localX = index % width;
            if (localX > 0) {
                enqueueExteriorFootprintCell(index - 1, occupied, exterior, queue);
            }
            if (localX + 1 < width) {
                enqueueExteriorFootprintCell(index + 1, occupied, exterior, queue);
            }
            if (index >= width) {
                enqueueExteriorFootprintCell(index - width, occupied, exterior, queue);
            }
            if (index + width < cellCount) {
                enqueueExteriorFootprintCell(index + width, occupied, exterior, queue);
            }
        }

        // Empty cells the flood never reached are enclosed and join the footprint. For example, a
        // 5x5 ring of 16 cells fills its 3x3 interior.
        for (int index = 0; index < cellCount; index++) {
            if (!occupied.get(index) && !exterior.get(index)) {
                int worldX = minX + index % width;
                int worldZ = minZ + index / width;
                footprint.add(BlockPos.asLong(worldX, 0, worldZ));
            }
        }
    }

    /**
     * Occupied or already-marked cells are skipped, and marking before enqueuing puts each cell in
     * the queue at most once.
     */
    private static void enqueueExteriorFootprintCell(int index, BitSet occupied, BitSet exterior,
                                                     IntArrayFIFOQueue queue) {
        if (occupied.get(index) || exterior.get(index)) {
            return;
        }
        exterior.set(index);
        queue.enqueue(index);
    }

    /**
     * Copies the template's entity records without null entries; an empty list means the entity
     * phase finishes at once.
     */
    private void preparePendingEntities() {
        if (template == null || !template.includesEntities()) {
            pendingEntities = Collections.emptyList();
            currentEntityIndex = 0;
            return;
        }

        List<HywStructureTemplate.EntityData> templateEntities = template.getEntities();
        if (templateEntities == null || templateEntities.isEmpty()) {
            pendingEntities = Collections.emptyList();
            currentEntityIndex = 0;
            return;
        }

        List<HywStructureTemplate.EntityData> entities = new ArrayList<>(templateEntities.size());
        for (HywStructureTemplate.EntityData entityData : templateEntities) {
            if (entityData == null) {
                continue;
            }
            entities.add(entityData);
        }

        pendingEntities = entities;
        // A restored entity index beyond the new list length is capped, so entity placement ends
        // instead of reading past the list.
        currentEntityIndex = Mth.clamp(currentEntityIndex, 0, pendingEntities.size());
    }

    /**
     * 根据建筑边界预先计算需要加载的区块
     */
    private void calculateRequiredChunks() {
        // Lists every chunk overlapping the bounding box widened by the terrain padding. floorDiv
        // keeps negative coordinates correct: min X 5 with padding 8 gives floorDiv(-3, 16) = -1.
        if (minPos == null || maxPos == null) {
            requiredChunksForBuilding = Collections.emptyList();
            return;
        }

        int terrainChunkPadding = placementRules != null
                ? placementRules.getTerrainTransitionChunkPadding()
                : 0;
        int minChunkX = Math.floorDiv(minPos.getX() - terrainChunkPadding, 16);
        int maxChunkX = Math.floorDiv(maxPos.getX() + terrainChunkPadding, 16);
        int minChunkZ = Math.floorDiv(minPos.getZ() - terrainChunkPadding, 16);
        int maxChunkZ = Math.floorDiv(maxPos.getZ() + terrainChunkPadding, 16);

        List<ChunkPos> chunks = new ArrayList<>((maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1));
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                chunks.add(new ChunkPos(cx, cz));
            }
        }

        requiredChunksForBuilding = chunks;
    }

    /**
     * 用聚合后的放置段计算需要的区块与快照section。
     */
    private void calculateRequiredChunksFromPreparedData() {
        // Derives the chunks to load and the sections to snapshot from the sections that actually
        // receive placements, instead of the whole bounding box.
        if (preparedPlacementData == null || preparedPlacementData.isEmpty()) {
            requiredChunksForBuilding = Collections.emptyList();
            requiredSnapshotSections = new long[0];
            return;
        }

        LongOpenHashSet touchedChunks = new LongOpenHashSet();
        LongOpenHashSet snapshotSections = new LongOpenHashSet();
        // Fill depth is only needed when connection or terrain checks run; at least one block, 10
        // when no template is available.
        int connectionDepth = (generateConnectionLayer || terrainCheck)
                ? Math.max(1, template != null ? template.getConnectionLayerDepth() : 10)
                : 0;
        // Extra sections below each placed section cover the fill depth, rounded up to whole
        // sections. Depth 10 adds section Y-2, so Y-2..Y+1 is copied; depth 20 adds Y-2 and Y-3;
        // depth 0 copies only Y-1..Y+1.
        int lowerSectionPadding = (connectionDepth + 15) >> 4;
        for (PreparedPlacementSection section : preparedPlacementData.sections) {
            int sectionX = SectionPos.x(section.sectionKey);
            int sectionY = SectionPos.y(section.sectionKey);
            int sectionZ = SectionPos.z(section.sectionKey);
            touchedChunks.add(ChunkPos.asLong(sectionX, sectionZ));
            snapshotSections.add(section.sectionKey);
            snapshotSections.add(SectionPos.asLong(sectionX, sectionY + 1, sectionZ));
            snapshotSections.add(SectionPos.asLong(sectionX, sectionY - 1, sectionZ));
            for (int below = 2; below <= lowerSectionPadding + 1; below++) {
                snapshotSections.add(SectionPos.asLong(sectionX, sectionY - below, sectionZ));
            }
        }

        int boundaryPadding = placementRules == null ? 0 : placementRules.getTerrainTransitionChunkPadding();
        // Padding in blocks becomes a chunk radius rounded up; padding 8 gives radius 1, a 3x3
        // block of chunks around each touched chunk.
        int boundaryChunkRadius = (boundaryPadding + 15) >> 4;

        LongOpenHashSet requiredChunks = new LongOpenHashSet();
        LongIterator iterator = touchedChunks.iterator();
        while (iterator.hasNext()) {
            long chunkKey = iterator.nextLong();
            int chunkX = ChunkPos.getX(chunkKey);
            int chunkZ = ChunkPos.getZ(chunkKey);
            for (int dx = -boundaryChunkRadius; dx <= boundaryChunkRadius; dx++) {
                for (int dz = -boundaryChunkRadius; dz <= boundaryChunkRadius; dz++) {
                    requiredChunks.add(ChunkPos.asLong(chunkX + dx, chunkZ + dz));
                }
            }
        }

        List<ChunkPos> chunks = new ArrayList<>(requiredChunks.size());
        iterator = requiredChunks.iterator();
        while (iterator.hasNext()) {
            long chunkKey = iterator.nextLong();
            chunks.add(new ChunkPos(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)));
        }
        // Sorted by X then Z so requests and releases run in a fixed order.
        chunks.sort(Comparator.comparingInt((ChunkPos pos) -> pos.x).thenComparingInt(pos -> pos.z));
        requiredChunksForBuilding = chunks;
        requiredSnapshotSections = snapshotSections.toLongArray();
        Arrays.sort(requiredSnapshotSections);
    }

    /**
     * Copies the template chunk entries and sorts them by Y, then X, then Z.
     */
    private List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> getOrderedTemplateChunks() {
        if (template == null) {
            return Collections.emptyList();
        }

        Map<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> chunks = template.getChunks();
        if (chunks == null || chunks.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> entries =
                new ArrayList<>(chunks.size());
        entries.addAll(chunks.entrySet());
        entries.sort(Comparator
                .comparingInt((Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry) -> entry.getKey().y)
                .thenComparingInt(entry -> entry.getKey().x)
                .thenComparingInt(entry -> entry.getKey().z));

        return entries;
    }

    /**
     * Two stages that resume across calls: request tickets in capped batches, then confirm every
     * chunk is loaded. Returns true only when the whole list has been confirmed.
     */
    private boolean ensureRequiredChunksLoaded(ServerLevel level, BuildingWorkBudget workBudget) {
        if (level == null) {
            return false;
        }
        if (requiredChunksWaitStartedAtNanos < 0L) {
            requiredChunksWaitStartedAtNanos = System.nanoTime();
        }

        // Falls back to bounding-box chunks when no list was prepared but bounds are known.
        if (requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            if (minPos != null && maxPos != null) {
                calculateRequiredChunks();
            }
        }

        List<ChunkPos> chunks = requiredChunksForBuilding;
        if (chunks == null || chunks.isEmpty()) {
            logRequiredChunksReady();
            return true;
        }

        HywChunkManager chunkManager = HywChunkManager.get(level);
        int requestedThisTick = 0;
        while (chunkTicketRequestIndex < chunks.size()
                && requestedThisTick < MAX_CHUNK_TICKET_CHANGES_PER_TICK
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos pos = chunks.get(chunkTicketRequestIndex++);
            chunkManager.requestPersistentChunk(pos.x, pos.z);
            // Marks that tickets must be released even if the task ends before loading finishes.
            chunkTicketsHeld = true;
            requestedThisTick++;
        }
        // No load checks until every ticket has been requested.
        if (chunkTicketRequestIndex < chunks.size()) {
            return false;
        }

        while (chunkLoadCheckIndex < chunks.size()
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos pos = chunks.get(chunkLoadCheckIndex++);
            // Any chunk still missing restarts the check from the first chunk on the next call.
            if (level.getChunkSource().getChunkNow(pos.x, pos.z) == null) {
                chunkLoadCheckIndex = 0;
                return false;
            }
        }

        boolean ready = chunkLoadCheckIndex >= chunks.size();
        if (ready) {
            logRequiredChunksReady();
        }
        return ready;
    }

    /**
     * Reports the wait only once per task.
     */
    private void logRequiredChunksReady() {
        if (!requiredChunksReadyLogged && requiredChunksWaitStartedAtNanos >= 0L) {
            requiredChunksReadyLogged = true;
            int chunkCount = requiredChunksForBuilding == null ? 0 : requiredChunksForBuilding.size();
            logNaturalGenerationPhase("required_chunks_ready", requiredChunksWaitStartedAtNanos,
                    "required_chunks=" + chunkCount);
        }
    }

    /**
     * Releases every requested ticket in one call, without a budget, then resets all ticket
     * progress.
     */
    void releaseChunkTickets(ServerLevel level) {
        if (level == null || requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            resetChunkTicketProgress();
            return;
        }

        HywChunkManager chunkManager = HywChunkManager.get(level);
        // Only chunks that were actually requested are released, so a task stopped mid-request
        // does not release tickets it never took.
        int requestedCount = Math.min(chunkTicketRequestIndex, requiredChunksForBuilding.size());
        while (chunkTicketReleaseIndex < requestedCount) {
            ChunkPos pos = requiredChunksForBuilding.get(chunkTicketReleaseIndex++);
            chunkManager.releasePersistentChunk(pos.x, pos.z);
        }
        resetChunkTicketProgress();
    }

    /**
     * Budgeted release; returns false while tickets remain, and the callers return false so the
     * task stays alive until every ticket is gone.
     */
    private boolean releaseChunkTicketsStep(ServerLevel level, BuildingWorkBudget workBudget) {
        if (level == null || requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            resetChunkTicketProgress();
            return true;
        }

        HywChunkManager chunkManager = HywChunkManager.get(level);
        int requestedCount = Math.min(chunkTicketRequestIndex, requiredChunksForBuilding.size());
        int releasedThisTick = 0;
        while (chunkTicketReleaseIndex < requestedCount
                && releasedThisTick < MAX_CHUNK_TICKET_CHANGES_PER_TICK
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos pos = requiredChunksForBuilding.get(chunkTicketReleaseIndex++);
            chunkManager.releasePersistentChunk(pos.x, pos.z);
            releasedThisTick++;
        }
        if (chunkTicketReleaseIndex < requestedCount) {
            return false;
        }

        resetChunkTicketProgress();
        return true;
    }

    /**
     * Resets all three cursors, so a later ensureRequiredChunksLoaded starts over from the first
     * chunk.
     */
    private void resetChunkTicketProgress() {
        chunkTicketsHeld = false;
        chunkTicketRequestIndex = 0;
        chunkLoadCheckIndex = 0;
        chunkTicketReleaseIndex = 0;
    }

    /**
     * 按 Y座标从小到大排序
     */
    private void sortPendingPlacements() {
        if (pendingPlacements == null || pendingPlacements.isEmpty()) {
            return;
        }

        pendingPlacements = sortPlacementsByY(pendingPlacements);
    }

    /**
     * Burial checks per processBurialValidation call outside fast track.
     */
    private static final int BURIAL_BLOCKS_PER_TICK = 2048;

    // Sorts placements by Y using buckets, then by X and Z within each layer
    private static List<BlockPlacement> sortPlacementsByY(List<BlockPlacement> placements) {
        // Bucket sort by Y, then X and Z inside each bucket, in linear time over the Y span. For
        // example Y 60..75 makes 16 buckets. An empty or null list is returned unchanged.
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
        // Required when terrainCheck is on or either bound is narrowed; the tolerance keeps 0.0
        // and 1.0 read from JSON as the default range. For example a min of 0.3 makes it required.
        burialValidationRequired = terrainCheck || minBurialRate > 1.0E-6 || maxBurialRate < 0.999999;
        burialValidationReady = !burialValidationRequired;
        burialValidationFailed = false;
        burialCheckPositions = Collections.emptyList();
        burialCheckIndex = 0;
        burialOccupiedPositions = 0;
    }

    /**
     * Builds the anchors for water checks, or marks validation done when the template does not ask
     * for it or there is nothing to check.
     */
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

        // Anchors use the entrance Y, not the foundation Y, so each check asks whether water
        // stands at the entrance level above every foundation column.
        int anchorY = position.getY();
        List<BlockPos> anchors = new ArrayList<>();
        for (BlockPlacement placement : pendingPlacements) {
            if (placement.isPlaceholderClear) {
                continue;
            }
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
            waterSurfaceValidationReady = false;
            waterSurfaceValidationInitialized = false;
        }
    }

    /**
     * Builds the list of positions whose current blocks are counted for the burial ratio and
     * tested for replaceability.
     */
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
            // Fill blocks and placeholder clears are not part of the building itself, so they are
            // left out of the ratio.
            if (placement.isConnectionLayer || placement.isPlaceholderClear) {
                continue;
            }
            positions.add(placement.worldPos);
        }

        burialCheckPositions = positions;
        burialCheckIndex = 0;
        burialOccupiedPositions = 0;
        burialValidationFailed = false;
        // With nothing to check, validation is already complete.
        burialValidationReady = positions.isEmpty();
    }

    /**
     * Prepare the connection layer construction state.
     */
    private void initializeConnectionLayerState() {
        // Resets all layer counters, then, when a layer is generated or terrain is checked, builds
        // one column per XZ from the lowest real block at or below the foundation.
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
            if (placement.worldPos.getY() > entranceY) {
                continue;
            }
            // Column key: X in the high 32 bits, Z in the low 32 bits.
            long key = ((long) placement.worldPos.getX() << 32) ^ (placement.worldPos.getZ() & 0xffffffffL);
            BlockPos existing = lowestPositionsByXZ.get(key);
            if (existing == null || placement.worldPos.getY() < existing.getY()) {
                lowestPositionsByXZ.put(key, placement.worldPos);
                lowestBlocksByXZ.put(key, placement.state);
            }
        }

        if (lowestPositionsByXZ.isEmpty()) {
            // With no columns, the layer is ready unless support must be measured, in which case
            // processConnectionLayer fails the task.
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
        // Columns sorted by Y, X, Z so the processing order is fixed.
        columns.sort(Comparator.comparingInt((ConnectionColumn column) -> column.basePos.getY())
                .thenComparingInt(column -> column.basePos.getX())
                .thenComparingInt(column -> column.basePos.getZ()));
        connectionColumns = columns;
        connectionLayerReady = connectionColumns.isEmpty();
        if (!connectionLayerReady) {
            connectionLayerStartTime = System.nanoTime();
        }
    }

    /**
     * Advance the connection layer step by step within a per-call block budget.
     */
    private boolean processConnectionLayer(ServerLevel level) {
        // Advances columns within a per-call budget; returns true once the layer is ready, or
        // after a failure has been recorded.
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
        // Fast track uses a budget of 100000 blocks per call.
        if (fastTrack) {
            // 快速追踪模式：每次迭代最多处理100000个方块
            long fastTrackBudget = 100000L;
            budget = (int)Math.min(Integer.MAX_VALUE, fastTrackBudget);
        } else {
            budget = CONNECTION_COLUMNS_PER_TICK;
        }
        int spent = 0;
        // A column may stop partway when the budget runs out and resumes on the next call; a
        // column that made no progress ends the loop for this call.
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

        // After the last column the layer is evaluated and, when a building id is set, stored in
        // the registry.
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
        // Returns the number of depth steps used. Example with terrain check on: base Y 64, air at
        // 63..60 and stone at 59 fills 63..60, stops at the stone, and counts the column as
        // supported because Y 59 blocks motion.
        int used = 0;
        if (column.done) {
            return 0;
        }

        // The first-below check runs once; positions below the world floor end the column without
        // counting support.
        if (!column.initialChecked) {
            column.initialChecked = true;
            BlockPos firstBelow = column.basePos.below();
            if (firstBelow.getY() < level.getMinBuildHeight()) {
                column.done = true;
                return used;
            }
            BlockState firstBelowState = level.getBlockState(firstBelow);
            // With only the terrain check, the column is a support probe: it is supported when the
            // block directly below blocks motion.
            if (!generateConnectionLayer) {
                column.done = true;
                column.supportCounted = true;
                supportCheckedColumns++;
                if (firstBelowState.blocksMotion()) {
                    supportedColumns++;
                }
                return used;
            }
            // A replaceable block right below means the column needs fill; anything else ends it
            // and is itself the support block.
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

        // Each replaceable block below becomes a fill placement, one budget unit each. Without
        // terrainCheck every block counts as replaceable, so such columns always run to maxDepth.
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

        // Reaching maxDepth counts as not finding ground when the block below the limit is still
        // replaceable or lies below the world floor.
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

        // Only columns that needed fill can add to the uneven-terrain count.
        if (column.done && column.needsConnection && column.reachedMaxDepth) {
            connectionLayerMaxDepthReached++;
        }
        if (column.done && !column.needsConnection) {
            column.reachedMaxDepth = false;
        }

        // Support is measured once per column, at the block just under the deepest filled
        // position.
        if (column.done && !column.supportCounted) {
            column.supportCounted = true;
            supportCheckedColumns++;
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
        // Fails the task when more than a tenth of filled columns found no ground, for example 6
        // of 50 is 0.12; or when the supported share is below the template minimum. Otherwise
        // merges the fill into the placement list.
        if (connectionLayerReady || connectionLayerFailed) {
            return;
        }

        if (terrainCheck && connectionLayerActualPositions > 0) {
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
            double supportRate = supportCheckedColumns <= 0
                    ? 0.0
                    : (double) supportedColumns / (double) supportCheckedColumns;
            // The tolerance keeps a rate equal to the minimum, apart from rounding, from failing.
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

        // Fill placements join the building list and everything is re-sorted by Y, so fill is
        // placed under the foundation in layer order.
        if (generateConnectionLayer && !connectionPlacements.isEmpty()) {
            pendingPlacements.addAll(connectionPlacements);
            sortPendingPlacements();
        }

        connectionLayerReady = true;
        connectionLayerStartTime = -1;
    }

    /**
     * Support is measured only with the terrain check on and a positive minimum rate in the rules.
     */
    private boolean requiresSupportValidation() {
        return terrainCheck && placementRules != null && placementRules.getMinSupportRate() > 0.0;
    }

    /**
     * Used when support must be measured but no column exists, since there is no ratio to compare.
     */
    private void failMissingSupportColumns() {
        failed = true;
        failureReason = "Support ratio could not be evaluated because no support columns were found";
        connectionLayerFailed = true;
        logTaskFailed();
    }

    /**
     * Records non-air fill blocks as NBT states in the registry once, and only when a layer was
     * generated and a building id is set.
     */
    private void storeConnectionLayer(ServerLevel level) {
        if (connectionLayerStored) {
            return;
        }
        if (!generateConnectionLayer) {
            return;
        }
        if (registeredBuildingId == null) {
            return;
        }
        if (connectionPlacements.isEmpty()) {
            return;
        }

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        List<PlacedBuilding.ConnectionBlock> blocks = new ArrayList<>(connectionPlacements.size());
        for (BlockPlacement placement : connectionPlacements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            CompoundTag stateTag = NbtUtils.writeBlockState(placement.state);
            blocks.add(new PlacedBuilding.ConnectionBlock(placement.worldPos, stateTag));
        }
        registry.updateConnectionLayer(registeredBuildingId, blocks);
        connectionLayerStored = true;
    }

    /**
     * Hands every recorded covered block to the registry once the building id is known; with no id
     * or no records it stays unstored and can be retried later.
     */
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

    /**
     * Runs once. When the entrance position holds no water the template is not on water here and
     * the column checks are skipped; with water, every anchor must also be water.
     */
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
        if (fluidState.is(FluidTags.WATER)) {
            waterSurfaceValidationReady = false;
        } else {
            waterSurfaceValidationReady = true;
        }
    }

    /**
     * Checks anchors within the budget and fails the task at the first anchor without water;
     * returns true once finished or failed.
     */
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
            budget = WATER_SURFACE_CHECKS_PER_TICK;
        }
        int processed = 0;
        while (processed < budget && waterSurfaceCheckIndex < waterSurfaceCheckPositions.size()) {
            BlockPos checkPos = waterSurfaceCheckPositions.get(waterSurfaceCheckIndex++);
            FluidState fluidState = level.getFluidState(checkPos);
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

        return waterSurfaceValidationReady || waterSurfaceValidationFailed;
    }

    /**
     * Counts occupied positions, fails on the first block the rules cannot replace when
     * terrainCheck is on, and at the end compares the occupied share with the bounds.
     */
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

            boolean placeholderClear = placeholderClearPositions != null
                    && placeholderClearPositions.contains(checkPos.asLong());
            if (!placeholderClear && !currentState.isAir()) {
                burialOccupiedPositions++;
            }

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

        if (!burialValidationFailed && burialCheckIndex >= burialCheckPositions.size()) {
            double total = burialCheckPositions.isEmpty() ? 0 : burialCheckPositions.size();
            double ratio = total <= 0 ? 0.0 : (double) burialOccupiedPositions / total;
            ratio = Mth.clamp(ratio, 0.0, 1.0);
            // Example: 50 of 200 positions occupied gives 0.25; with min 0.3 the task fails and
            // the player sees 25, 30 and the max as whole percents.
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

    /**
     * 对模板 footprint 周围的地形做一次平滑处理（只执行一次）。
     * 地形发生变化时重新初始化连接层状态。
     */
    private void applyTerrainTransition(ServerLevel level) {
        // The flag is set before the work, so smoothing is tried only once even if it throws.
        if (terrainTransitionApplied) {
            return;
        }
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
            // The smoother edits the live world through this view; each overwritten block is
            // reported to the last callback.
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

            // Changed terrain under the foundation invalidates the columns, so they are rebuilt.
            // prepareCompleted is cleared so tick does not rebuild them a second time.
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
     * For each position receiving a real block, clears a pre-clean candidate at that spot and the
     * unbroken stack of candidates above it, stopping at air or at a block that is not a
     * candidate. Runs once per task.
     */
    private void preCleanPlacementColumns(ServerLevel level) {
        if (preCleaned) {
            return;
        }
        if (pendingPlacements == null || pendingPlacements.isEmpty()) {
            preCleaned = true;
            return;
        }
        LongOpenHashSet visited = new LongOpenHashSet(pendingPlacements.size());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int maxY = level.getMaxBuildHeight();
        for (BlockPlacement placement : pendingPlacements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            long key = placement.worldPos.asLong();
            // Each position is handled once even when the list holds it twice.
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
        // Public entry point that starts a fresh per-tick work budget.
        return tick(level, currentTick, BuildingWorkBudget.startTick());
    }

    /**
     * Returns true when the task is finished, failed or complete, and its chunk tickets are
     * released. The direct path runs in order: chunk loading, one-time smoothing, water check,
     * connection layer, burial check, pre-clean, then paced block and entity placement.
     */
    boolean tick(ServerLevel level, long currentTick, BuildingWorkBudget workBudget) {
        // A failed task stays alive until all tickets are released, which may take several ticks.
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
        // Rebuilds connection columns once after deferred preparation, on the tick thread.
        if (prepareCompleted && !connectionLayerReady && (generateConnectionLayer || terrainCheck)) {
            initializeConnectionLayerState();
            prepareCompleted = false;
        }
        
        int totalOperations = getTotalOperationCount();
        // A template with nothing to place or spawn completes at once, still recording covered
        // blocks and releasing tickets.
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

        // Water validation runs before the connection layer, so a failed check ends the task
        // before any fill is computed.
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

        // Fill placements are merged into pendingPlacements when this stage finishes, before
        // placement begins.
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

        // Burial checks run after the layer, against the same world state placement will see.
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
        // The build clock starts at the first tick that reaches placement.
        if (startTime == -1) {
            startTime = currentTick;
            logTaskStarted();
        }
        elapsedTime = currentTick - startTime;

        int completedOperations = getCompletedOperationCount();
        int operationsToProcess = calculateOperationsToProcess(completedOperations, totalOperations);

        int processedOperations = 0;

        int totalBlockOperations = getTotalBlockOperationCount();

        // Each index uses one operation and one budget unit, even when its placement is skipped.
        while (processedOperations < operationsToProcess && currentIndex < totalBlockOperations && (workBudget == null || workBudget.tryAcquireOperation())) {
            BlockPlacement placement = pendingPlacements.get(currentIndex);
            boolean attemptedPlacement = true;

            try {
                // Fill blocks are re-checked because the world may have changed since the column
                // was walked.
                if (placement.isConnectionLayer) {
                    BlockState currentState = level.getBlockState(placement.worldPos);
                    if (!canReplaceForConnectionLayer(currentState)) {
                        attemptedPlacement = false;
                    }
                } else {
                    // With terrainCheck, a template block over something the rules cannot replace
                    // is skipped without counting as failed.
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
        
        // Post-processing runs once, after the last block index has been passed.
        if (currentIndex >= totalBlockOperations) {
            postProcessPlacedBlocks(level, collectPlacedPositionsFromPendingPlacements());
        }

        // Entities take whatever operations remain this tick, after all blocks.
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

    /**
     * Prefers the retained count, which outlives the placement lists.
     */
    private int getTotalBlockOperationCount() {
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

    /**
     * On the async path blocks count as all done or none, since world changes are tracked
     * separately from placements.
     */
    private int getCompletedOperationCount() {
        int completedBlocks = asyncWorldBuild
            ? (asyncBuildApplied ? getTotalBlockOperationCount() : 0)
            : Math.min(currentIndex, getTotalBlockOperationCount());
        int completedEntities = Math.min(currentEntityIndex, getTotalEntityOperationCount());
        return completedBlocks + completedEntities;
    }

    /**
     * True when blocks and entities are done; async blocks count as done once application finished
     * or when there were none.
     */
    private boolean isAllOperationsCompleted() {
        boolean blocksCompleted = asyncWorldBuild
            ? (asyncBuildApplied || getTotalBlockOperationCount() == 0)
            : currentIndex >= getTotalBlockOperationCount();
        return blocksCompleted && currentEntityIndex >= getTotalEntityOperationCount();
    }

    /**
     * Paces operations by elapsed time. For example 1000 operations over 200 ticks at elapsed 50
     * gives progress 0.25 and a target of 250; with 200 done, 50 run this tick. At or past the
     * full time everything left runs.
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
            int fastOps = Math.min(remaining, Math.max(operationsToProcess, FAST_TRACK_BLOCKS_PER_TICK));
            operationsToProcess = fastOps;
        }
        if (instantCompletion && remaining > 0) {
            operationsToProcess = remaining;
        }
        return Math.min(operationsToProcess, remaining);
    }

    /**
     * Async path: load chunks, capture a snapshot, run the worker, apply its section batches at
     * the paced rate while flushing packets, wait for light, post-process and load tile data, then
     * place entities, store history and release tickets.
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

        // A template with nothing to place or spawn completes without starting a worker.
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

        // The snapshot may take several ticks; once ready, the worker starts and the task drops
        // its own copy of placement data.
        if (!asyncBuildStarted) {
            AsyncWorldSnapshot snapshot = captureSnapshotStep(level, workBudget);
            if (snapshot == null) {
                notifyStageProgress(level, "generation_snapshot", 0, 1);
                return false;
            }
            AsyncBuildInput input = buildAsyncInput(snapshot);
            retainedPlacementCount = input.basePlacements.totalPlacements;
            // Only the placement count is kept; the placement lists are released.
            pendingPlacements = Collections.emptyList();
            preparedPlacementData = null;
            // The worker runs on the shared pool; the tick thread only polls the future.
            asyncBuildFuture = CompletableFuture.supplyAsync(() -> buildAsyncResult(input), ASYNC_BUILD_EXECUTOR);
            asyncBuildStarted = true;
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.ASYNC_PREPARATION);
        }

        if (asyncBuildResult == null && asyncBuildFuture != null && asyncBuildFuture.isDone()) {
            try {
                // join cannot block here because isDone was checked; a completion exception fails
                // the task.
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
            // Positions for post-processing, tile data and roads are taken from a successful
            // result.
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
        if (!asyncBuildResult.success) {
            failed = true;
            failureReason = asyncBuildResult.failureReason;
            logTaskFailed();
            // Burial failures also notify the player with the ratio and bounds.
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
        // The build clock starts when application begins, not when the worker was launched.
        if (startTime == -1) {
            startTime = currentTick;
            elapsedTime = 0;
            logTaskStarted();
        } else {
            elapsedTime = currentTick - startTime;
        }

        if (!asyncBuildApplied) {
            // Light work is only allowed before the last change when progressive light packets are
            // on.
            boolean rawPlacementComplete = getAppliedAsyncWorldChangeCount() >= getTotalAsyncWorldChangeCount();
            flushPendingSectionUpdates(level, workBudget, rawPlacementComplete || publishesProgressiveLightPackets(), publishesProgressiveLightPackets());
            int targetChanges = calculateTargetAsyncWorldChanges();
            // With build time, placement follows the time-based target instead of the work budget,
            // and the time it takes is excluded from the budget.
            BuildingWorkBudget placementBudget = useBuildTime ? null : workBudget;
            long unbudgetedStartedAt = useBuildTime ? System.nanoTime() : 0L;
            applyAsyncWorldChanges(level, asyncBuildResult, targetChanges, placementBudget);
            if (useBuildTime && workBudget != null) {
                workBudget.excludeElapsed(System.nanoTime() - unbudgetedStartedAt);
            }
            if (getAppliedAsyncWorldChangeCount() < getTotalAsyncWorldChangeCount()) {
                return false;
            }
            // 等待所有区块、section 与光照更新发送完毕后再进入后处理。
            if (!pendingFullChunkUpdates.isEmpty() || !pendingSectionUpdates.isEmpty()) {
                return false;
            }
            // Light sections, barriers and light packets must also drain before post-processing
            // starts.
            if (!pendingChunkLightUpdates.isEmpty() || !pendingLightTaskBarriers.isEmpty()
                    || !relitChunks.isEmpty() || !pendingLightPacketChunks.isEmpty()) {
                return false;
            }
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.POST_PROCESS_AND_LIGHT);
            // Post-processing, tile data and the final light pass resume across ticks until done.
            if (!finishAsyncBuildApplication(level, asyncBuildResult, workBudget)) {
                return false;
            }
            if (!flushPendingSectionUpdates(level, workBudget, true, publishesProgressiveLightPackets())) {
                return false;
            }
            asyncBuildApplied = true;
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.ENTITIES_AND_HISTORY);
        }

        if (!flushPendingSectionUpdates(level, workBudget, true, publishesProgressiveLightPackets())) {
            return false;
        }
        // Entities go after every block change has been applied and synced, limited only by the
        // budget.
        placeTemplateEntities(level, getTotalEntityOperationCount(), workBudget);

        // History is stored before the task is marked completed.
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

    /**
     * A fresh mutation context per call, since loaded chunks can change between ticks.
     */
    private void applyAsyncWorldChanges(ServerLevel serverLevel, AsyncBuildResult asyncBuildResult, int targetPlacementCount, BuildingWorkBudget workBudget) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        SectionMutationContext mutationContext = new SectionMutationContext();
        applySectionBatchedChanges(serverLevel, asyncBuildResult, targetPlacementCount, workBudget, pos, mutationContext);
    }

    /**
     * Section order applies whole batches, one budget unit each, and queues a full chunk packet
     * after a chunk's last section. Layer order may stop inside a batch at the target and uses
     * bulk budget units.
     */
    private void applySectionBatchedChanges(ServerLevel serverLevel, AsyncBuildResult asyncBuildResult, int targetPlacementCount, BuildingWorkBudget workBudget, BlockPos.MutableBlockPos pos, SectionMutationContext mutationContext) {
        while (asyncSectionBatchIndex < asyncBuildResult.sectionBatches.size() && asyncPlacementApplyIndex < targetPlacementCount) {
            SectionChangeBatch batch = asyncBuildResult.sectionBatches.get(asyncSectionBatchIndex);
            int remainingChanges = batch.size() - asyncSectionChangeIndex;
            int projectedApplied = asyncPlacementApplyIndex + remainingChanges;
            // In section order a batch that would pass a partial target waits for a later tick.
            // For example target 5000, applied 4800 and a next batch of 300 projects 5100, so this
            // tick stops.
            boolean targetBoundaryFallback = asyncBuildResult.sectionOrdered && targetPlacementCount < asyncBuildResult.totalWorldChanges && projectedApplied > targetPlacementCount;
            if (targetBoundaryFallback || workBudget != null && !(asyncBuildResult.sectionOrdered ? workBudget.tryAcquireOperation() : workBudget.tryAcquireBulkOperation())) {
                break;
            }
            SectionPos sectionPos = SectionPos.of(batch.sectionKey);
            // Layer order stops at the target inside a batch. For example batch size 400, offset
            // 100, target 5000 and 4900 applied gives a limit of min(400, 200) = 200.
            int changeLimit = asyncBuildResult.sectionOrdered
                ? batch.size()
                : Math.min(batch.size(), asyncSectionChangeIndex + targetPlacementCount - asyncPlacementApplyIndex);
            for (int changeIndex = asyncSectionChangeIndex; changeIndex < changeLimit; changeIndex++) {
                short relative = batch.relativePositions[changeIndex];
                pos.set(sectionPos.minBlockX() + SectionPos.sectionRelativeX(relative), sectionPos.minBlockY() + SectionPos.sectionRelativeY(relative), sectionPos.minBlockZ() + SectionPos.sectionRelativeZ(relative));
                applyDirectSectionChange(serverLevel, pos, batch.states[changeIndex], mutationContext, !asyncBuildResult.sectionOrdered);
                asyncPlacementApplyIndex++;
                asyncSectionChangeIndex++;
            }
            if (asyncSectionChangeIndex < batch.size()) {
                break;
            }
            asyncSectionChangeIndex = 0;
            asyncSectionBatchIndex++;
            // Layer order sends section deltas instead of full chunk packets.
            if (!asyncBuildResult.sectionOrdered) {
                continue;
            }
            // Because batches are sorted X, Z, Y, a chunk is finished when the next batch lies in
            // a different column or the list ends.
            long currentChunkKey = ChunkPos.asLong(sectionPos.x(), sectionPos.z());
            if (asyncSectionBatchIndex >= asyncBuildResult.sectionBatches.size()) {
                pendingFullChunkUpdates.add(currentChunkKey);
            } else {
                SectionPos nextSectionPos = SectionPos.of(asyncBuildResult.sectionBatches.get(asyncSectionBatchIndex).sectionKey);
                if (nextSectionPos.x() != sectionPos.x() || nextSectionPos.z() != sectionPos.z()) {
                    pendingFullChunkUpdates.add(currentChunkKey);
                }
            }
        }
    }

    /**
     * Writes a state straight into the chunk section, skipping neighbour updates, and repeats the
     * bookkeeping setBlock would do: heightmaps, section empty status, sky light sources, pending
     * light, POI and block entities.
     */
    private void applyDirectSectionChange(ServerLevel serverLevel, BlockPos.MutableBlockPos pos, BlockState state, SectionMutationContext mutationContext, boolean batchSectionDelta) {
        if (serverLevel.isOutsideBuildHeight(pos.getY())) {
            return;
        }
        mutationContext.resolve(serverLevel, pos);
        LevelChunk chunk = mutationContext.chunk;
        LevelChunkSection section = mutationContext.section;
        if (chunk == null || section == null) {
            return;
        }
        int localX = pos.getX() & 15;
        int localY = pos.getY() & 15;
        int localZ = pos.getZ() & 15;
        BlockState oldState = section.getBlockState(localX, localY, localZ);
        // Unchanged positions need no write, packet or light work.
        if (oldState == state || oldState.equals(state)) {
            return;
        }
        ((LevelChunkBlockEntityExtension) chunk).hyw$discardPendingBlockEntity(pos);

        // The light engine is told when a section changes between empty and non-empty.
        boolean oldEmpty = section.hasOnlyAir();
        BlockState changed = section.setBlockState(localX, localY, localZ, state, false);
        mutationContext.motionBlocking.update(localX, pos.getY(), localZ, state);
        mutationContext.motionBlockingNoLeaves.update(localX, pos.getY(), localZ, state);
        mutationContext.oceanFloor.update(localX, pos.getY(), localZ, state);
        mutationContext.worldSurface.update(localX, pos.getY(), localZ, state);
        boolean newEmpty = section.hasOnlyAir();
        if (oldEmpty != newEmpty) {
            serverLevel.getChunkSource().getLightEngine().updateSectionStatus(pos, newEmpty);
        }
        // Only positions whose light properties changed are queued for relighting.
        if (LightEngine.hasDifferentLightProperties(chunk, pos, changed, state)) {
            chunk.getSkyLightSources().update(chunk, localX, pos.getY(), localZ);
            long chunkPosKey = chunk.getPos().toLong();
            short[][] chunkPendingLightUpdates = pendingChunkLightUpdates.computeIfAbsent(chunkPosKey, key -> new short[serverLevel.getSectionsCount()][]);
            int relativeSectionIndex = SectionPos.blockToSectionCoord(pos.getY()) - serverLevel.getMinSection();
            short[] sectionPendingLightUpdates = chunkPendingLightUpdates[relativeSectionIndex];
            if (sectionPendingLightUpdates == null) {
                sectionPendingLightUpdates = new short[16 * 16];
                chunkPendingLightUpdates[relativeSectionIndex] = sectionPendingLightUpdates;
                pendingLightSectionCount++;
            }
            // One short per (z, y) column row; each bit marks a changed x.
            int targetIndex = localZ << 4 | localY;
            // Example: local X 5, Z 3 and Y 9 set bit 32 in entry 57.
            sectionPendingLightUpdates[targetIndex] = (short) (sectionPendingLightUpdates[targetIndex] | 1 << localX);
        }
        reconcilePoi(serverLevel, pos, changed, state);
        reconcileBlockEntity(chunk, pos, changed, state);
        chunk.setUnsaved(true);
        // Layer-order changes are sent as section deltas later; section-order changes are covered
        // by the full chunk packet.
        if (batchSectionDelta) {
            long sectionKey = SectionPos.asLong(pos);
            ShortOpenHashSet sectionChanges = pendingSectionUpdates.computeIfAbsent(sectionKey, key -> new ShortOpenHashSet());
            sectionChanges.add(SectionPos.sectionRelativePos(pos));
        }
    }

    /**
     * Keeps the POI manager in step with the direct write: removes the old entry when the type
     * changes and adds the new one. A bed replaced by stone is removed; two states of the same
     * type change nothing.
     */
    private void reconcilePoi(ServerLevel serverLevel, BlockPos blockPos, BlockState oldState, BlockState newState) {
        Optional<Holder<PoiType>> oldType = this.poiTypeCache.computeIfAbsent(oldState, PoiTypes::forState);
        Optional<Holder<PoiType>> newType = this.poiTypeCache.computeIfAbsent(newState, PoiTypes::forState);
        if (Objects.equals(oldType, newType)) {
            return;
        }
        if (oldType.isPresent()) {
            serverLevel.getPoiManager().remove(blockPos);
        }
        newType.ifPresent(holder -> serverLevel.getPoiManager().add(blockPos, holder));
    }

    /**
     * Drops any old block entity and creates a fresh one for the new state; tile data is loaded
     * into it later by finishAsyncBuildApplication.
     */
    private void reconcileBlockEntity(LevelChunk chunk, BlockPos blockPos, BlockState oldState, BlockState newState) {
        if (oldState.hasBlockEntity()) {
            chunk.removeBlockEntity(blockPos);
        }
        if (!newState.hasBlockEntity() || !(newState.getBlock() instanceof EntityBlock entityBlock)) {
            return;
        }
        BlockEntity blockEntity = entityBlock.newBlockEntity(blockPos.immutable(), newState);
        if (blockEntity != null) {
            chunk.addAndRegisterBlockEntity(blockEntity);
        }
    }

    /**
     * Sends queued full chunk and section packets within a shared cap, then optionally light work;
     * returns true only when every queue, including light, is empty.
     */
    private boolean flushPendingSectionUpdates(ServerLevel serverLevel, BuildingWorkBudget workBudget, boolean allowLightUpdates, boolean progressiveLightPackets) {
        if (pendingFullChunkUpdates.isEmpty() && pendingSectionUpdates.isEmpty() && pendingChunkLightUpdates.isEmpty() && pendingLightTaskBarriers.isEmpty() && relitChunks.isEmpty() && pendingLightPacketChunks.isEmpty()) {
            return true;
        }
        ThreadedLevelLightEngine lightEngine = serverLevel.getChunkSource().getLightEngine();
        int packetsSent = 0;

        int maxPackets = MAX_SECTION_SYNCS_PER_TICK;
        while (!pendingFullChunkUpdates.isEmpty() && packetsSent < maxPackets) {
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                break;
            }
            // Entries leave the queue in insertion order.
            long chunkPosKey = pendingFullChunkUpdates.iterator().nextLong();
            pendingFullChunkUpdates.remove(chunkPosKey);
            int chunkX = ChunkPos.getX(chunkPosKey);
            int chunkZ = ChunkPos.getZ(chunkPosKey);
            LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ);
            // Unloaded chunks are dropped from the queue but still use a slot.
            if (chunk == null) {
                packetsSent++;
                continue;
            }
            ChunkPos chunkPos = chunk.getPos();
            // The full chunk packet carries the chunk's current light as well as its blocks.
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(chunk, serverLevel.getChunkSource().getLightEngine(), null, null);
            for (ServerPlayer player : serverLevel.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
            FreecamViewTracker.sendFullChunkUpdate(serverLevel, chunkPos, packet);
            naturalFullChunkPacketsSent++;
            packetsSent++;
        }

        while (!pendingSectionUpdates.isEmpty() && packetsSent < maxPackets) {
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                break;
            }
            long sectionPosKey = pendingSectionUpdates.keySet().iterator().nextLong();
            ShortOpenHashSet relativePositions = pendingSectionUpdates.remove(sectionPosKey);
            SectionPos sectionPos = SectionPos.of(sectionPosKey);
            if (relativePositions == null || relativePositions.isEmpty()) {
                packetsSent++;
                continue;
            }
            LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(sectionPos.x(), sectionPos.z());
            if (chunk == null) {
                packetsSent++;
                continue;
            }
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(sectionPos.minBlockY()));
            ClientboundSectionBlocksUpdatePacket packet = new ClientboundSectionBlocksUpdatePacket(sectionPos, relativePositions, section);
            ChunkPos chunkPos = sectionPos.chunk();
            for (ServerPlayer player : serverLevel.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
            FreecamViewTracker.sendSectionBlockUpdates(serverLevel, chunkPos, packet);
            naturalSectionPacketsSent++;
            packetsSent++;
        }

        if (allowLightUpdates) {
            flushPendingLightUpdates(serverLevel, lightEngine, workBudget, progressiveLightPackets);
        }
        return pendingFullChunkUpdates.isEmpty() && pendingSectionUpdates.isEmpty() && pendingChunkLightUpdates.isEmpty() && pendingLightTaskBarriers.isEmpty() && relitChunks.isEmpty() && pendingLightPacketChunks.isEmpty();
    }

    /**
     * Submits pending light sections to the light engine in batches, and sends light packets once
     * the previous batch's barriers have completed.
     */
    private void flushPendingLightUpdates(ServerLevel serverLevel, ThreadedLevelLightEngine lightEngine, BuildingWorkBudget workBudget, boolean progressiveLightPackets) {
        this.pendingLightTaskBarriers.removeIf(CompletableFuture::isDone);
        if (!this.pendingLightTaskBarriers.isEmpty()) {
            beginNaturalLightBarrierWait();
            return;
        }
        endNaturalLightBarrierWait();
        // With progressive packets, relit chunks are sent before more sections are submitted.
        if (progressiveLightPackets && (!this.relitChunks.isEmpty() || !this.pendingLightPacketChunks.isEmpty())) {
            flushRelitChunkPackets(serverLevel, lightEngine, workBudget);
            if (!this.relitChunks.isEmpty() || !this.pendingLightPacketChunks.isEmpty()) {
                return;
            }
        }
        // With nothing left to submit, any relit chunks are still sent.
        if (this.pendingChunkLightUpdates.isEmpty()) {
            flushRelitChunkPackets(serverLevel, lightEngine, workBudget);
            return;
        }

        LongOpenHashSet scheduledChunks = new LongOpenHashSet();
        int scheduledBatches = 0;
        // Spread the pending sections over roughly twelve flushes, within fixed bounds.
        int sectionTarget = Mth.clamp((this.pendingLightSectionCount + TARGET_LIGHT_BATCH_COUNT - 1) / TARGET_LIGHT_BATCH_COUNT, MIN_LIGHT_SECTIONS_PER_BATCH, MAX_LIGHT_SECTIONS_PER_BATCH);
        ThreadedLevelLightEngineExtension lightEngineExtension = (ThreadedLevelLightEngineExtension) lightEngine;
        var iterator = this.pendingChunkLightUpdates.long2ObjectEntrySet().iterator();
        while (iterator.hasNext() && scheduledBatches < sectionTarget) {
            var entry = iterator.next();
            long chunkPosKey = entry.getLongKey();
            short[][] chunkPendingLightUpdates = entry.getValue();
            int chunkX = ChunkPos.getX(chunkPosKey);
            int chunkZ = ChunkPos.getZ(chunkPosKey);
            boolean chunkDrained = true;
            // Sections are submitted from the top down within a chunk.
            for (int relativeSectionIndex = chunkPendingLightUpdates.length - 1; relativeSectionIndex >= 0; relativeSectionIndex--) {
                short[] changes = chunkPendingLightUpdates[relativeSectionIndex];
                if (changes == null) {
                    continue;
                }
                // A chunk cut off by the batch size or budget keeps its remaining sections and
                // resumes first next time.
                if (scheduledBatches >= sectionTarget || workBudget != null && !workBudget.tryAcquireOperation()) {
                    chunkDrained = false;
                    break;
                }
                chunkPendingLightUpdates[relativeSectionIndex] = null;
                this.pendingLightSectionCount--;
                lightEngineExtension.hyw$checkSectionBlocks(chunkX, serverLevel.getMinSection() + relativeSectionIndex, chunkZ, changes);
                this.relitChunks.add(chunkPosKey);
                scheduledChunks.add(chunkPosKey);
                scheduledBatches++;
                naturalLightSectionsSubmitted++;
            }
            if (!chunkDrained) {
                break;
            }
            iterator.remove();
        }
        // One barrier per touched chunk, then the engine is asked to run, so completion can be
        // observed on later ticks.
        if (!scheduledChunks.isEmpty()) {
            for (LongIterator coveredChunks = scheduledChunks.iterator(); coveredChunks.hasNext(); ) {
                long chunkPosKey = coveredChunks.nextLong();
                pendingLightTaskBarriers.add(
                    lightEngineExtension.hyw$waitForPendingTasks(
                        ChunkPos.getX(chunkPosKey),
                        ChunkPos.getZ(chunkPosKey)
                    )
                );
            }
            beginNaturalLightBarrierWait();
            lightEngine.tryScheduleUpdate();
        }
    }

    /**
     * Each relit chunk queues light packets for its 3x3 neighbourhood, since relighting can change
     * light in adjacent chunks; the packets are then sent within the cap.
     */
    private void flushRelitChunkPackets(ServerLevel serverLevel, ThreadedLevelLightEngine lightEngine, BuildingWorkBudget workBudget) {
        for (int chunksQueued = 0; !this.relitChunks.isEmpty() && chunksQueued < MAX_RELIT_CHUNKS_PREPARED_PER_TICK; chunksQueued++) {
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                break;
            }
            long centerChunkPosKey = this.relitChunks.iterator().nextLong();
            this.relitChunks.remove(centerChunkPosKey);
            int centerChunkX = ChunkPos.getX(centerChunkPosKey);
            int centerChunkZ = ChunkPos.getZ(centerChunkPosKey);
            for (int chunkOffsetX = -1; chunkOffsetX <= 1; chunkOffsetX++) {
                for (int chunkOffsetZ = -1; chunkOffsetZ <= 1; chunkOffsetZ++) {
                    long chunkPosKey = ChunkPos.asLong(centerChunkX + chunkOffsetX, centerChunkZ + chunkOffsetZ);
                    if (!this.sentLightPacketChunks.contains(chunkPosKey)) {
                        this.pendingLightPacketChunks.add(chunkPosKey);
                    }
                }
            }
        }

        int packetsSent = 0;
        while (!this.pendingLightPacketChunks.isEmpty() && packetsSent < MAX_LIGHT_PACKETS_PER_TICK) {
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                break;
            }
            long chunkPosKey = this.pendingLightPacketChunks.iterator().nextLong();
            this.pendingLightPacketChunks.remove(chunkPosKey);
            this.sentLightPacketChunks.add(chunkPosKey);
            ChunkPos chunkPos = new ChunkPos(chunkPosKey);
            if (serverLevel.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) {
                packetsSent++;
                continue;
            }
            ClientboundLightUpdatePacket packet = new ClientboundLightUpdatePacket(chunkPos, lightEngine, null, null);
            for (ServerPlayer player : serverLevel.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
            FreecamViewTracker.sendLightUpdate(serverLevel, chunkPos, packet);
            naturalLightPacketsSent++;
            packetsSent++;
        }
        // Once both queues are empty the dedupe set resets for the next round.
        if (this.relitChunks.isEmpty() && this.pendingLightPacketChunks.isEmpty()) {
            this.sentLightPacketChunks.clear();
        }
    }

    /**
     * Light packets are sent progressively only for player tasks that use build time.
     */
    private boolean publishesProgressiveLightPackets() {
        return !isSystemTask() && useBuildTime;
    }

    /**
     * Three resumable stages: neighbour-shape updates for support-sensitive blocks, tile data
     * loading, and the final light pass. Once all are done, the worker's counters and history data
     * are copied onto the task a single time.
     */
    private boolean finishAsyncBuildApplication(ServerLevel level, AsyncBuildResult result, BuildingWorkBudget workBudget) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (this.asyncPostProcessIndex < this.asyncPostProcessPositions.length && (workBudget == null || workBudget.tryAcquireOperation())) {
            pos.set(this.asyncPostProcessPositions[this.asyncPostProcessIndex++]);
            BlockState currentState = level.getBlockState(pos);
            // Blocks whose updated shape differs are rewritten through setBlock; their chunk is
            // marked for a final light barrier.
            if (!currentState.isAir() && BlockCleanupUtil.isSupportSensitiveBlock(currentState)) {
                BlockState updatedState = Block.updateFromNeighbourShapes(currentState, level, pos);
                if (!updatedState.equals(currentState)) {
                    level.setBlock(pos, updatedState, PLACE_FLAGS);
                    this.postProcessLightChunks.add(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
                }
                level.blockUpdated(pos, updatedState.getBlock());
            }
        }

        if (this.asyncPostProcessIndex < this.asyncPostProcessPositions.length) {
            return false;
        }

        this.postPlacementProcessed = true;
        while (this.asyncTileDataIndex < this.asyncTileDataPositions.length && (workBudget == null || workBudget.tryAcquireOperation())) {
            long packedPos = this.asyncTileDataPositions[this.asyncTileDataIndex++];
            pos.set(packedPos);
            BlockState state = level.getBlockState(pos);
            // The placement is rebuilt from the current state so the direct path's applyTileData
            // can be reused.
            BlockPlacement placement = new BlockPlacement(pos.immutable(), state, result.tileDataByPos.get(packedPos));
            applyTileData(level, pos, placement);
        }
        if (this.asyncTileDataIndex < this.asyncTileDataPositions.length) {
            return false;
        }
        if (!awaitFinalLightPass(level, result, workBudget)) {
            return false;
        }

        if (this.asyncApplicationMetadataStored) {
            return true;
        }

        // Copying the result marks every direct-path validation as done, so task state reads as
        // finished for either path.
        this.asyncCoveredBlockStorage = result.coveredBlockStorage;
        this.naturalCoveredHistoryRecords = this.asyncCoveredBlockStorage.size();
        this.coveredBlocksStored = false;
        this.placedBlocks = result.placedBlocks;
        this.failedBlocks = result.failedBlocks;
        this.connectionPlacements = result.connectionPlacements;
        this.connectionLayerStored = false;
        this.connectionLayerActualPositions = result.connectionLayerActualPositions;
        this.connectionLayerMaxDepthReached = result.connectionLayerMaxDepthReached;
        this.connectionLayerReady = true;
        this.connectionLayerFailed = false;
        this.terrainTransitionApplied = true;
        this.preCleaned = true;
        this.waterSurfaceValidationReady = true;
        this.burialValidationReady = true;
        this.asyncApplicationMetadataStored = true;
        return true;
    }

    /**
     * Returns true only when earlier light queues are empty and no final barrier remains. The
     * first call after post-processing queues barriers and returns false; later flushes drain
     * them.
     */
    private boolean awaitFinalLightPass(ServerLevel level, AsyncBuildResult result, BuildingWorkBudget workBudget) {
        if (!this.finalLightBarrierInitialized) {
            this.pendingFinalLightBarrierChunks.addAll(this.postProcessLightChunks);
            this.finalLightBarrierInitialized = true;
        }

        // Wait until all earlier light work has drained before queueing the final barriers
        if (!this.pendingLightTaskBarriers.isEmpty()
                || !this.relitChunks.isEmpty()
                || !this.pendingLightPacketChunks.isEmpty()
                || !this.pendingChunkLightUpdates.isEmpty()) {
            return false;
        }
        if (this.pendingFinalLightBarrierChunks.isEmpty()) {
            return true;
        }

        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        ThreadedLevelLightEngineExtension extension = (ThreadedLevelLightEngineExtension) lightEngine;
        int queued = 0;
        while (!this.pendingFinalLightBarrierChunks.isEmpty() && (workBudget == null || workBudget.tryAcquireOperation())) {
            long chunkKey = this.pendingFinalLightBarrierChunks.iterator().nextLong();
            this.pendingFinalLightBarrierChunks.remove(chunkKey);
            this.pendingLightTaskBarriers.add(extension.hyw$waitForPendingTasks(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)));
            this.relitChunks.add(chunkKey);
            queued++;
        }
        if (queued > 0) {
            beginNaturalLightBarrierWait();
            lightEngine.tryScheduleUpdate();
        }
        return false;
    }

    /**
     * Hands connection-layer history over in budgeted batches, then covered blocks once; returns
     * false until the connection records are done.
     */
    private boolean storeAsyncPlacementHistory(ServerLevel level, BuildingWorkBudget workBudget) {
        int recordsProcessed = 0;
        if (!this.connectionLayerStored) {
            // Nothing to record counts as stored.
            if (!this.generateConnectionLayer || this.registeredBuildingId == null || this.connectionPlacements.isEmpty()) {
                this.connectionLayerStored = true;
            } else {
                if (this.asyncConnectionHistoryBlocks == null) {
                    this.asyncConnectionHistoryBlocks = new ArrayList<>(this.connectionPlacements.size());
                }
                while (this.asyncConnectionHistoryIndex < this.connectionPlacements.size()
                        && recordsProcessed < MAX_HISTORY_RECORDS_PER_TICK
                        && (workBudget == null || workBudget.tryAcquireOperation())) {
                    BlockPlacement placement = this.connectionPlacements.get(this.asyncConnectionHistoryIndex++);
                    recordsProcessed++;
                    if (placement.state != null && !placement.state.isAir()) {
                        this.asyncConnectionHistoryBlocks.add(new PlacedBuilding.ConnectionBlock(
                                placement.worldPos,
                                NbtUtils.writeBlockState(placement.state)
                        ));
                    }
                }
                if (this.asyncConnectionHistoryIndex < this.connectionPlacements.size()) {
                    return false;
                }

                PlacedBuildingRegistry.get(level).takeConnectionLayer(this.registeredBuildingId, this.asyncConnectionHistoryBlocks);
                this.asyncConnectionHistoryBlocks = null;
                this.connectionLayerStored = true;
            }
        }

        if (!this.coveredBlocksStored) {
            if (this.registeredBuildingId != null && !this.asyncCoveredBlockStorage.isEmpty()) {
                PlacedBuildingRegistry.get(level).takeCoveredBlockStorage(this.registeredBuildingId, this.asyncCoveredBlockStorage);
            }
            this.asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
            this.coveredBlocksStored = true;
        }
        return true;
    }

    /**
     * Zero until a worker result is present.
     */
    private int getTotalAsyncWorldChangeCount() {
        if (this.asyncBuildResult == null) {
            return 0;
        }
        return this.asyncBuildResult.totalWorldChanges;
    }

    private int getAppliedAsyncWorldChangeCount() {
        return this.asyncPlacementApplyIndex;
    }

    /**
     * Target number of changes applied by the current tick. For example 12000 changes over 200
     * ticks at elapsed 49 gives tick 50 and a target of 3000; the +1 places something on the first
     * tick.
     */
    private int calculateTargetAsyncWorldChanges() {
        int totalChanges = getTotalAsyncWorldChangeCount();
        if (totalChanges <= 0 || !this.useBuildTime || this.totalBuildTime <= 0 || this.instantCompletion) {
            return totalChanges;
        }

        long placementTick = Math.min(this.totalBuildTime, Math.max(1L, this.elapsedTime + 1L));
        int target = (int) Math.floor((double) totalChanges * (double) placementTick / (double) this.totalBuildTime);
        return placementTick >= this.totalBuildTime ? totalChanges : Math.min(totalChanges, target);
    }

    /**
     * Non-air placement positions from the direct list, used for post-processing.
     */
    private LongOpenHashSet collectPlacedPositionsFromPendingPlacements() {
        LongOpenHashSet positions = new LongOpenHashSet();
        if (this.pendingPlacements == null || this.pendingPlacements.isEmpty()) {
            return positions;
        }

        for (BlockPlacement placement : this.pendingPlacements) {
            if (placement.state == null || placement.state.isAir()) continue;
            positions.add(placement.worldPos.asLong());
        }
        return positions;
    }

    private static LongSet collectPlacedPositionsFromChanges(Long2ObjectOpenHashMap<BlockState> changes) {
        CompactSectionPositionSet positions = new CompactSectionPositionSet();
        if (changes == null || changes.isEmpty()) {
            return positions;
        }

        LongIterator iterator = changes.keySet().iterator();
        while (iterator.hasNext()) {
            long packedPos = iterator.nextLong();
            BlockState state = changes.get(packedPos);
            if (state == null || state.isAir()) continue;
            positions.add(packedPos);
        }
        return positions;
    }

    /**
     * Runs once per task: re-evaluates support-sensitive blocks against their neighbours and
     * notifies neighbours of the result.
     */
    private void postProcessPlacedBlocks(ServerLevel level, LongOpenHashSet positions) {
        if (this.postPlacementProcessed || level == null) {
            return;
        }
        this.postPlacementProcessed = true;
        
        if (positions == null || positions.isEmpty()) {
            return;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (long packedPos : positions) {
            pos.set(packedPos);
            BlockState currentState = level.getBlockState(pos);
            if (currentState.isAir() || !BlockCleanupUtil.isSupportSensitiveBlock(currentState)) {
                continue;
            }

            BlockState updatedState = Block.updateFromNeighbourShapes(currentState, level, pos);
            if (!updatedState.equals(currentState)) {
                level.setBlock(pos, updatedState, PLACE_FLAGS);
            }
            level.blockUpdated(pos, updatedState.getBlock());
        }
    }

    /**
     * Places up to maxOperations entities; every record uses one operation, even when it is
     * skipped or fails.
     */
    private int placeTemplateEntities(ServerLevel level, int maxOperations, BuildingWorkBudget workBudget) {
        if (level == null || maxOperations <= 0) {
            return 0;
        }

        int totalEntities = getTotalEntityOperationCount();
        if (totalEntities <= 0 || this.currentEntityIndex >= totalEntities) {
            return 0;
        }

        EntityPlacementContext context = createEntityPlacementContext();
        int processed = 0;
        while (processed < maxOperations
                && this.currentEntityIndex < totalEntities
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            HywStructureTemplate.EntityData entityData = this.pendingEntities.get(this.currentEntityIndex);
            if (context != null && entityData != null) {
                placeSingleTemplateEntity(level, context, entityData);
            }
            this.currentEntityIndex++;
            processed++;
        }
        return processed;
    }

    /**
     * Returns null without a template, position, size or entity flag, in which case records are
     * consumed without spawning.
     */
    private EntityPlacementContext createEntityPlacementContext() {
        if (this.template == null || this.position == null || !this.template.includesEntities()) {
            return null;
        }

        int totalRotation = resolveTotalRotation();
        BlockPos size = this.template.getSize();
        if (size == null) {
            return null;
        }

        BlockPos entrance = this.template.getEntrance() == null ? BlockPos.ZERO : this.template.getEntrance();
        BlockPos transformedEntrance = transformPosition(entrance, size, totalRotation);
        BlockPos offset = this.position.subtract(transformedEntrance);
        // Same degrees-to-Rotation mapping as transformBlockState, so entity yaw turns with block
        // facing.
        Rotation rotationValue = switch (totalRotation) {
            case 90 -> Rotation.COUNTERCLOCKWISE_90;
            case 180 -> Rotation.CLOCKWISE_180;
            case 270 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return new EntityPlacementContext(size, offset, totalRotation, rotationValue);
    }

    /**
     * Copies the saved NBT, sets the id and world position, clears runtime UUIDs and moves anchor
     * tiles, loads the entity with its passengers, rotates its yaw and adds it to the level.
     * Failures are logged and skipped.
     */
    private void placeSingleTemplateEntity(ServerLevel level, EntityPlacementContext context, HywStructureTemplate.EntityData entityData) {
        try {
            CompoundTag entityTag = entityData.nbt != null ? entityData.nbt.copy() : new CompoundTag();
            if (entityData.entityType != null && !entityData.entityType.isEmpty()) {
                entityTag.putString("id", entityData.entityType);
            }
            // Without an id the entity type is unknown, so the record is skipped.
            if (!entityTag.contains("id")) {
                return;
            }

            BlockPos relativeBlockPos = entityData.relativePos == null ? BlockPos.ZERO : entityData.relativePos;
            // Block anchor and exact position are transformed separately: the block position
            // rotates within block bounds, the continuous one within the template extent.
            BlockPos transformedBlockPos = transformPosition(relativeBlockPos, context.size, context.totalRotation).offset(context.offset);
            Vec3 relativePos = resolveEntityRelativePos(entityData);
            Vec3 transformedPos = transformEntityPosition(relativePos, context.size, context.totalRotation);
            Vec3 worldPos = transformedPos.add(context.offset.getX(), context.offset.getY(), context.offset.getZ());

            ListTag posTag = new ListTag();
            posTag.add(DoubleTag.valueOf(worldPos.x));
            posTag.add(DoubleTag.valueOf(worldPos.y));
            posTag.add(DoubleTag.valueOf(worldPos.z));
            entityTag.put("Pos", posTag);
            TemplateEntityNbtHelper.removeRuntimeUuids(entityTag);
            updateEntityAnchorPositionTags(entityTag, transformedBlockPos);

            Entity entity = EntityType.loadEntityRecursive(entityTag, level, loaded -> loaded);
            if (entity == null) {
                return;
            }

            // rotate returns the new yaw, which moveTo applies together with the current pitch.
            float rotatedYaw = entity.rotate(context.rotationValue);
            entity.moveTo(worldPos.x, worldPos.y, worldPos.z, rotatedYaw, entity.getXRot());
            // Passengers implementing TemplateVehicleAware are relinked to their vehicle after
            // loading.
            entity.getSelfAndPassengers().forEach(loaded -> {
                if (loaded instanceof TemplateVehicleAware vehicleAware && loaded.getVehicle() != null) {
                    vehicleAware.restoreTemplateVehicle(loaded.getVehicle());
                }
            });

            // Fails when a UUID in the tree is already in use; the entity is not added.
            if (!level.tryAddFreshEntityWithPassengers(entity)) {
                logWarn("Failed to place entity tree from template {} because a runtime UUID is already present", this.templateId);
            }
        } catch (Exception e) {
            logWarn("Failed to place entity from template {}: {}", this.templateId, e.getMessage());
        }
    }

    /**
     * Only entities that already carry a TileX, TileY or TileZ tag get all three set to the
     * rotated block position.
     */
    private static void updateEntityAnchorPositionTags(CompoundTag entityTag, BlockPos worldBlockPos) {
        if (entityTag == null || worldBlockPos == null) {
            return;
        }
        if (entityTag.contains("TileX", Tag.TAG_ANY_NUMERIC)
                || entityTag.contains("TileY", Tag.TAG_ANY_NUMERIC)
                || entityTag.contains("TileZ", Tag.TAG_ANY_NUMERIC)) {
            entityTag.putInt("TileX", worldBlockPos.getX());
            entityTag.putInt("TileY", worldBlockPos.getY());
            entityTag.putInt("TileZ", worldBlockPos.getZ());
        }
    }

    /**
     * Block position plus the fractional part of the saved Pos. For example Pos (12.3, 64.0,
     * -5.75) with block (2,1,3) gives (2.3, 1.0, 3.25), because -5.75 minus floor(-5.75) is 0.25.
     * Without a usable Pos, the block centre in X and Z is used.
     */
    private static Vec3 resolveEntityRelativePos(HywStructureTemplate.EntityData entityData) {
        BlockPos basePos = entityData.relativePos == null ? BlockPos.ZERO : entityData.relativePos;
        double x = basePos.getX() + 0.5D;
        double y = basePos.getY();
        double z = basePos.getZ() + 0.5D;

        CompoundTag nbt = entityData.nbt;
        if (nbt != null && nbt.contains("Pos", Tag.TAG_LIST)) {
            ListTag posTag = nbt.getList("Pos", Tag.TAG_DOUBLE);
            if (posTag.size() >= 3) {
                x = basePos.getX() + (posTag.getDouble(0) - Math.floor(posTag.getDouble(0)));
                y = basePos.getY() + (posTag.getDouble(1) - Math.floor(posTag.getDouble(1)));
                z = basePos.getZ() + (posTag.getDouble(2) - Math.floor(posTag.getDouble(2)));
            }
        }
        return new Vec3(x, y, z);
    }

    /**
     * Continuous counterpart of transformPosition, using size X minus x without the -1. For width
     * 10, the centre 0.5 of block 0 maps to 9.5, the centre of block 9.
     */
    private static Vec3 transformEntityPosition(Vec3 pos, BlockPos size, int rotation) {
        Vec3 result = pos;
        BlockPos currentSize = size;

        for (int i = 0; i < rotation / 90; i++) {
            double newX = result.z;
            double newZ = currentSize.getX() - result.x;
            result = new Vec3(newX, result.y, newZ);
            int temp = currentSize.getX();
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), temp);
        }
        
        return result;
    }

    /**
     * Same yaw-to-rotation rule as preparation; without a template only the caller rotation is
     * used.
     */
    private int resolveTotalRotation() {
        if (this.template == null) {
            return normalizeRotation(this.rotation);
        }

        float savedYaw = this.template.getPlayerYaw();
        float relativeYaw = normalizeAngle(savedYaw - this.currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0F) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        return normalizeRotation(this.rotation + relativeRotation);
    }

    /**
     * Copies sections one budget unit at a time, resuming across calls; returns null until every
     * listed section has been read.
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
        while (capture.sectionIndex < capture.sectionsToCapture.length) {
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                return null;
            }

            long sectionKey = capture.sectionsToCapture[capture.sectionIndex];
            int chunkX = SectionPos.x(sectionKey);
            int chunkZ = SectionPos.z(sectionKey);
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            // An unloaded chunk pauses capture at this section until a later call.
            if (chunk == null) {
                return null;
            }

            int worldSectionY = SectionPos.y(sectionKey);
            int sectionIndex = worldSectionY - level.getMinSection();
            LevelChunkSection[] sourceSections = chunk.getSections();
            if (sectionIndex >= 0 && sectionIndex < sourceSections.length) {
                LevelChunkSection section = sourceSections[sectionIndex];
                capture.capturedSections.add(sectionKey);
                // All-air sections are recorded as captured but not copied; other sections are
                // copied so the worker reads data that later section writes do not reach.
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
        snapshotCaptureStartedAtNanos = -1L;
        asyncSnapshotCapture = null;
        return snapshot;
    }

    /**
     * Bottom of the template in world Y, clamped into the build height. For example position Y 70
     * and entrance Y 3 give 67.
     */
    private int resolveTerrainSnapshotMinY(ServerLevel level) {
        if (position == null) {
            return level.getMinBuildHeight();
        }
        BlockPos templateEntrance = template != null && template.getEntrance() != null
                ? template.getEntrance()
                : BlockPos.ZERO;
        long templateBottomY = (long) position.getY() - (long) templateEntrance.getY();
        return (int) Math.max(level.getMinBuildHeight(),
                Math.min((long) level.getMaxBuildHeight() - 1, templateBottomY));
    }

    /**
     * Packs current task settings for the worker; missing placement data becomes an empty set.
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
     * Runs the smoother against the virtual world. Positions outside captured sections are
     * reported unavailable, and every overwritten block is recorded as covered.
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
     * Runs off the tick thread, against the snapshot only. Water check, terrain smoothing,
     * connection layer and support, burial and replacement checks, pre-clean, then placement of
     * template and fill blocks; any check can end early with a failure result.
     */
    private AsyncBuildResult buildAsyncResult(AsyncBuildInput input) {
        long buildStartedAtNanos = System.nanoTime();
        try {
            VirtualWorld world = new VirtualWorld(input.snapshot);

            // Same rule as the direct path: the columns are only checked when the entrance
            // position itself holds water.
            if (input.templateRequestsWaterSurfaceValidation && input.position != null) {
                FluidState fluidState = world.getBlockState(input.position).getFluidState();
                if (fluidState.is(FluidTags.WATER)) {
                    int anchorY = input.position.getY();
                    for (PreparedPlacementSection section : input.basePlacements.sections) {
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

            // Columns are also walked in debug mode so the support ratio can be reported.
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
                        if (firstBelow.getY() < world.getMinBuildHeight()) {
                            continue;
                        }
                        BlockState firstBelowState = world.getBlockState(firstBelow);
                        // Without a generated layer the first block below only decides support.
                        if (!input.generateConnectionLayer) {
                            supportCheckedColumnsLocal++;
                            if (firstBelowState.blocksMotion()) {
                                supportedColumnsLocal++;
                            }
                            continue;
                        }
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
                        // Walks down replacing blocks until a non-replaceable one, the depth limit
                        // or the world floor, which also counts as reaching max depth.
                        while (depth < maxDepth) {
                            depth++;
                            BlockPos targetPos = basePos.below(depth);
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
                            // Support is the block under the last filled position until a solid
                            // block is met.
                            supportPos = targetPos.below();
                        }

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

                    // More than 10% of filled columns without ground ends the build, for example 6
                    // of 50.
                    if (input.terrainCheck && connectionLayerActual > 0) {
                        float ratio = (float) connectionLayerMaxDepthReachedLocal / connectionLayerActual;
                        if (ratio > 0.10F) {
                            String reason = "Terrain too uneven - more than 10% of positions reach maximum depth";
                            return AsyncBuildResult.failure(reason);
                        }
                    }
                }

                supportRatioForDebug = supportCheckedColumnsLocal <= 0
                        ? 0.0D
                        : (double) supportedColumnsLocal / (double) supportCheckedColumnsLocal;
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

            // Burial counting also runs in debug mode so the ratio can be reported.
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
                            if (!currentState.isAir()) {
                                occupied++;
                            }
                            // With terrainCheck, the first unreplaceable block ends the build.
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
            // Clears stacked candidates above each template and fill position before placing.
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
                    // With terrainCheck, template blocks over unreplaceable ground are skipped
                    // without counting as failed.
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
                // Fill blocks are placed only where the current block still passes the layer's
                // replace check.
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

    /**
     * Always section order without build time; otherwise only when the average per tick exceeds
     * LAYERED_PLACEMENT_MAX_CHANGES_PER_TICK.
     */
    private boolean shouldUseSectionOrder(int totalChanges) {
        if (!useBuildTime || totalBuildTime <= 0L) {
            return true;
        }
        double averageChangesPerTick = totalChanges / (double) totalBuildTime;
        return averageChangesPerTick > LAYERED_PLACEMENT_MAX_CHANGES_PER_TICK;
    }

    /**
     * Virtual counterpart of preCleanPlacementColumns over prepared sections; placeholder clears
     * are air and are skipped.
     */
    private void preCleanPreparedPlacementColumnsAsync(VirtualWorld world, PreparedPlacementData placements) {
        if (placements == null || placements.isEmpty()) {
            return;
        }

        CompactSectionPositionSet visited = new CompactSectionPositionSet();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int maxY = world.getMaxBuildHeight();

        for (PreparedPlacementSection section : placements.sections) {
            int baseX = SectionPos.x(section.sectionKey) << 4;
            int baseY = SectionPos.y(section.sectionKey) << 4;
            int baseZ = SectionPos.z(section.sectionKey) << 4;

            for (int index = 0; index < section.size(); index++) {
                BlockState desired = section.states[index];
                if (desired == null || desired.isAir()) {
                    continue;
                }

                short relativePos = section.relativePositions[index];
                cursor.set(
                    baseX + SectionPos.sectionRelativeX(relativePos),
                    baseY + SectionPos.sectionRelativeY(relativePos),
                    baseZ + SectionPos.sectionRelativeZ(relativePos)
                );
                if (!visited.add(cursor.asLong())) {
                    continue;
                }

                BlockState baseState = world.getBlockState(cursor);
                if (BlockCleanupUtil.isPreCleanCandidate(baseState)) {
                    clearTargetPositionAsync(world, cursor, baseState);
                }

                // Clear the stack of pre-clean candidates sitting on top of this position
                cursor.move(Direction.UP);
                while (cursor.getY() < maxY) {
                    BlockState state = world.getBlockState(cursor);
                    if (state.isAir() || !BlockCleanupUtil.isPreCleanCandidate(state)) {
                        break;
                    }
                    clearTargetPositionAsync(world, cursor, state);
                    cursor.move(Direction.UP);
                }
            }
        }
    }

    /**
     * Places one template block in the virtual world. Placeholder clears record the covered block
     * and set air; blocks with hardness -1 cannot be cleared, which returns false; an equal state
     * only keeps its tile data.
     */
    private boolean placePreparedBlockAsync(
        VirtualWorld world,
        BlockPos pos,
        BlockState desiredState,
        CompoundTag tileData,
        boolean placeholderClear,
        Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
        Long2ObjectOpenHashMap<CompoundTag> tileDataByPosLocal
    ) {
        BlockState currentState = world.getBlockState(pos);

        long packedPos = pos.asLong();

        if (placeholderClear) {
            recordCoveredBlockState(coveredBlockStatesLocal, packedPos, currentState);
            if (!currentState.isAir()) {
                world.setBlockState(pos, Blocks.AIR.defaultBlockState());
            }
            return true;
        }

        if (desiredState == null) {
            return false;
        }

        // Unbreakable blocks are not recorded as covered.
        if (!currentState.isAir() && currentState.getDestroySpeed(EmptyBlockGetter.INSTANCE, pos) != -1.0F) {
            recordCoveredBlockState(coveredBlockStatesLocal, packedPos, currentState);
        }

        if (currentState.equals(desiredState)) {
            if (tileData != null) {
                tileDataByPosLocal.put(packedPos, tileData);
            }
            return true;
        }

        if (!clearTargetPositionAsync(world, pos, currentState)) {
            return false;
        }

        world.setBlockState(pos, desiredState);
        if (tileData != null) {
            tileDataByPosLocal.put(packedPos, tileData);
        }
        return true;
    }

    /**
     * Same column clearing for fill placements held as BlockPlacement objects.
     */
    private void preCleanPlacementColumnsAsync(VirtualWorld world, List<BlockPlacement> placements) {
        if (placements == null || placements.isEmpty()) {
            return;
        }

        CompactSectionPositionSet visited = new CompactSectionPositionSet();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int maxY = world.getMaxBuildHeight();

        for (BlockPlacement placement : placements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }

            long key = placement.worldPos.asLong();
            if (!visited.add(key)) {
                continue;
            }

            BlockPos pos = placement.worldPos;
            BlockState baseState = world.getBlockState(pos);
            if (BlockCleanupUtil.isPreCleanCandidate(baseState)) {
                clearTargetPositionAsync(world, pos, baseState);
            }

            // Clear the stack of pre-clean candidates sitting on top of this position
            cursor.set(pos.getX(), pos.getY() + 1, pos.getZ());
            while (cursor.getY() < maxY) {
                BlockState state = world.getBlockState(cursor);
                if (state.isAir() || !BlockCleanupUtil.isPreCleanCandidate(state)) {
                    break;
                }
                clearTargetPositionAsync(world, cursor, state);
                cursor.move(Direction.UP);
            }
        }
    }

    /**
     * Virtual counterpart of placeBlock, used for fill placements.
     */
    private boolean placeBlockAsync(
        VirtualWorld world,
        BlockPlacement placement,
        Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
        Long2ObjectOpenHashMap<CompoundTag> tileDataByPosLocal
    ) {
        BlockPos pos = placement.worldPos;
        BlockState desiredState = placement.state;
        BlockState currentState = world.getBlockState(pos);

        if (placement.isPlaceholderClear) {
            recordCoveredBlockAsync(coveredBlockStatesLocal, placement, currentState);
            if (currentState.isAir()) {
                return true;
            }
            world.setBlockState(pos, Blocks.AIR.defaultBlockState());
            return true;
        }

        // With terrainCheck, an unreplaceable block fails unless it already equals the wanted
        // state.
        if (terrainCheck && !placementRules.canReplace(currentState) && !currentState.equals(desiredState)) {
            return false;
        }

        recordCoveredBlockAsync(coveredBlockStatesLocal, placement, currentState);

        if (desiredState != null && currentState.equals(desiredState)) {
            if (placement.tileData != null) {
                tileDataByPosLocal.put(pos.asLong(), placement.tileData);
            }
            return true;
        }

        if (desiredState == null) {
            return false;
        }

        if (!clearTargetPositionAsync(world, pos, currentState)) {
            return false;
        }

        world.setBlockState(pos, desiredState);
        if (placement.tileData != null) {
            tileDataByPosLocal.put(pos.asLong(), placement.tileData);
        }
        return true;
    }

    /**
     * Ignored once the task has ended.
     */
    public void enableFastTrack() {
        if (completed || failed) {
            return;
        }
        fastTrack = true;
    }

    /**
     * Also turns on fast track so the validation loops use the larger budget.
     */
    public void enableInstantCompletion() {
        if (completed || failed) {
            return;
        }
        fastTrack = true;
        instantCompletion = true;
    }

    /**
     * Seconds become ticks at 20 per second; negative values become 0.
     */
    public boolean updateBuildTimeSeconds(long buildTimeSeconds, long currentTick) {
        long newTotalBuildTime = Math.max(0L, buildTimeSeconds) * 20L;
        return updateBuildTimeTicks(newTotalBuildTime, currentTick);
    }

    /**
     * Keeps the current progress share and moves the start tick to match the new duration. For
     * example old 200 ticks at elapsed 50 is 0.25; with a new 400 at tick 1000 the start becomes
     * 900 and elapsed 100.
     */
    private boolean updateBuildTimeTicks(long newTotalBuildTime, long currentTick) {
        if (completed || failed) {
            return false;
        }

        if (newTotalBuildTime == totalBuildTime) {
            return false;
        }

        long oldTotal = totalBuildTime;
        totalBuildTime = newTotalBuildTime;

        // Keep the current progress fraction and shift the start time to match the new duration
        if (startTime >= 0L) {
            double progress;
            // Async progress comes from elapsed time, since block counts are all or nothing before
            // application.
            if (asyncWorldBuild) {
                progress = oldTotal > 0L ? (double) elapsedTime / oldTotal : 0.0D;
            } else if (getTotalOperationCount() > 0) {
                progress = (double) getCompletedOperationCount() / getTotalOperationCount();
            } else if (oldTotal > 0L) {
                progress = (double) elapsedTime / oldTotal;
            } else {
                progress = 0.0D;
            }
            progress = Math.min(1.0D, Math.max(0.0D, progress));
            long adjustedStart = currentTick - Math.round(progress * newTotalBuildTime);
            startTime = Math.max(0L, adjustedStart);
            elapsedTime = Math.max(0L, currentTick - startTime);
        }
        return true;
    }

    private void logTaskStarted() {
    }

    private void logTaskCompleted() {
    }

    private void logTaskFailed() {
    }

    /**
     * Without terrainCheck every block counts as replaceable for fill.
     */
    private boolean canReplaceForConnectionLayer(BlockState state) {
        if (terrainCheck) {
            return placementRules.canReplace(state);
        }

        return true;
    }

    /**
     * Places one block in the live world and returns whether it succeeded. Placeholder clears set
     * air; with terrainCheck unreplaceable blocks fail; otherwise double plants in the column are
     * cleared, the covered block is recorded, and the target is cleared and set.
     */
    private boolean placeBlock(ServerLevel level, BlockPlacement placement) {
        BlockPos pos = placement.worldPos;
        BlockState desiredState = placement.state;
        BlockState currentState = level.getBlockState(pos);

        if (placement.isPlaceholderClear) {
            recordCoveredBlock(level, placement, currentState);
            if (currentState.isAir()) {
                return true;
            }
            return level.setBlock(pos, Blocks.AIR.defaultBlockState(), PLACE_FLAGS);
        }

        if (terrainCheck && !placementRules.canReplace(currentState) && !currentState.equals(desiredState)) {
            return false;
        }

        if (desiredState != null && !desiredState.isAir()) {
            BlockCleanupUtil.clearDoublePlantColumn(level, pos, "building_place");
        }

        recordCoveredBlock(level, placement, currentState);

        // An equal state is kept and only its tile data applied.
        if (currentState.equals(desiredState)) {
            applyTileData(level, pos, placement);
            return true;
        }

        if (!BlockCleanupUtil.clearTargetPosition(level, pos, currentState)) {
            return false;
        }

        if (!level.setBlock(pos, desiredState, PLACE_FLAGS)) {
            return false;
        }

        applyTileData(level, pos, placement);

        return true;
    }

    /**
     * Records the first state seen at a position, skipping air and, except for placeholder clears,
     * blocks with hardness -1.
     */
    private void recordCoveredBlock(ServerLevel level, BlockPlacement placement, BlockState currentState) {
        if (placement.state == null || currentState.isAir()) {
            return;
        }

        if (!placement.isPlaceholderClear && currentState.getDestroySpeed(level, placement.worldPos) == -1.0F) {
            return;
        }

        long key = placement.worldPos.asLong();

        if (!coveredBlocks.containsKey(key)) {
            coveredBlocks.put(key, NbtUtils.writeBlockState(currentState));
        }
    }

    /**
     * Same rule as recordCoveredBlock, with hardness read through an empty block getter since no
     * level is available on the worker.
     */
    private void recordCoveredBlockAsync(
        Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
        BlockPlacement placement,
        BlockState currentState
    ) {
        if (placement.state == null || currentState.isAir()) {
            return;
        }

        if (!placement.isPlaceholderClear && currentState.getDestroySpeed(EmptyBlockGetter.INSTANCE, placement.worldPos) == -1.0F) {
            return;
        }

        long key = placement.worldPos.asLong();
        recordCoveredBlockState(coveredBlockStatesLocal, key, currentState);
    }

    /**
     * First write wins: an existing entry is never replaced.
     */
    private static void recordCoveredBlockState(
        Long2ObjectOpenHashMap<BlockState> coveredBlockStates,
        long packedPos,
        BlockState state
    ) {
        if (coveredBlockStates == null || state == null || state.isAir() || coveredBlockStates.containsKey(packedPos)) {
            return;
        }
        coveredBlockStates.put(packedPos, state);
    }

    /**
     * Virtual counterpart of BlockCleanupUtil.clearTargetPosition: air needs nothing, unbreakable
     * blocks return false, a double plant is removed with its matching other half, and other
     * two-part blocks lose their partner too.
     */
    private boolean clearTargetPositionAsync(VirtualWorld world, BlockPos pos, BlockState currentState) {
        if (currentState.isAir()) {
            return true;
        }

        if (currentState.getDestroySpeed(EmptyBlockGetter.INSTANCE, pos) == -1.0F) {
            return false;
        }

        if (BlockCleanupUtil.isDoublePlantBlock(currentState)) {
            DoubleBlockHalf half = currentState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
            BlockPos otherPos = half == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
            BlockState otherState = world.getBlockState(otherPos);

            world.setBlockState(pos, Blocks.AIR.defaultBlockState());
            if (BlockCleanupUtil.isDoublePlantBlock(otherState) && otherState.is(currentState.getBlock())) {
                world.setBlockState(otherPos, Blocks.AIR.defaultBlockState());
            }
            return true;
        }

        clearDoubleBlockPartnerAsync(world, pos, currentState);
        world.setBlockState(pos, Blocks.AIR.defaultBlockState());
        return true;
    }

    /**
     * Removes the other half of a two-part block, such as a door, only when it is the same block
     * with the opposite half.
     */
    private void clearDoubleBlockPartnerAsync(VirtualWorld world, BlockPos pos, BlockState state) {
        if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return;
        }

        DoubleBlockHalf half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
        BlockPos otherPos = half == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
        BlockState otherState = world.getBlockState(otherPos);

        if (otherState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
            && otherState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != half
            && otherState.is(state.getBlock())) {
            world.setBlockState(otherPos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * Loads template tile data only when the template includes block data or the block is a spawn
     * point, sets the spawn point's paused flag, and sends the block entity's update packet to
     * players watching the chunk and to the freecam tracker.
     */
    private void applyTileData(ServerLevel level, BlockPos pos, BlockPlacement placement) {
        BlockEntity blockEntity = level.getBlockEntity(pos);

        if (blockEntity != null && placement.tileData != null) {
            boolean allowTileLoad = (template != null && template.includesBlockData())
                || blockEntity instanceof SpawnPointBlockEntity;
            if (allowTileLoad) {
                CompoundTag tagCopy = TemplateLootTableHelper.prepareTileDataForPlacement(placement.tileData);
                blockEntity.loadWithComponents(tagCopy, level.registryAccess());
                TemplateLootTableHelper.finishLootTableContainerPlacement(level, pos, blockEntity, tagCopy);
            }
        }

        if (blockEntity instanceof SpawnPointBlockEntity spawnPoint) {
            spawnPoint.setPaused(pauseAllSpawnPoints);
            spawnPoint.setChanged();
            spawnPoint.sync();
        }

        if (blockEntity != null) {
            blockEntity.setChanged();
            Packet<?> updatePacket = blockEntity.getUpdatePacket();
            if (updatePacket != null) {
                ChunkPos chunkPos = new ChunkPos(pos);
                for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                    player.connection.send(updatePacket);
                }
                FreecamViewTracker.sendBlockEntityUpdate(level, pos, updatePacket);
            }
        }
    }

    /**
     * Saves the settings and progress needed to rebuild the task; placement data is not saved and
     * is prepared again after loading.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("taskId", taskId);
        tag.putString("templateId", templateId);
        tag.putLong("position", position.asLong());
        tag.putInt("rotation", rotation);
        tag.putFloat("currentPlayerYaw", currentPlayerYaw);
        tag.putLong("totalBuildTime", totalBuildTime);
        tag.putString("playerName", playerName);
        tag.putBoolean("useBuildTime", useBuildTime);
        // Written for reference; the restoring constructor takes the flag from the template rules
        // instead.
        tag.putBoolean("generateConnectionLayer", generateConnectionLayer);
        tag.putBoolean("terrainCheck", terrainCheck);
        tag.putBoolean("pauseAllSpawnPoints", pauseAllSpawnPoints);
        tag.putBoolean("preserveAllPlaceholders", preserveAllPlaceholders);
        tag.putBoolean("generateRoads", generateRoads);
        tag.putInt("currentIndex", currentIndex);
        tag.putInt("currentEntityIndex", currentEntityIndex);
        tag.putLong("startTime", startTime);
        tag.putLong("elapsedTime", elapsedTime);
        tag.putBoolean("completed", completed);
        tag.putBoolean("failed", failed);
        if (failureReason != null) {
            tag.putString("failureReason", failureReason);
        }
        tag.putInt("placedBlocks", placedBlocks);
        tag.putInt("failedBlocks", failedBlocks);
        if (minPos != null) {
            tag.putLong("minPos", minPos.asLong());
        }
        if (maxPos != null) {
            tag.putLong("maxPos", maxPos.asLong());
        }
        if (registeredBuildingId != null) {
            tag.putUUID("registeredBuildingId", registeredBuildingId);
        }
        tag.putBoolean("fastTrack", fastTrack);
        tag.putBoolean("preparing", preparing);
        tag.putBoolean("prepareCompleted", prepareCompleted);
        tag.putBoolean("preCleaned", preCleaned);
        tag.putBoolean("terrainTransitionApplied", terrainTransitionApplied);
        tag.putInt("placementOrderVersion", PLACEMENT_ORDER_VERSION);
        return tag;
    }

    /**
     * True only for a JSON boolean true; a string such as "true" does not count.
     */
    private static boolean isTemplateAttributeEnabled(HywStructureTemplate template, String key) {
        if (template == null || key == null) {
            return false;
        }

        Map<String, JsonElement> attributes = template.getCustomAttributes();
        if (attributes == null) {
            return false;
        }

        JsonElement element = attributes.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
    }

    /**
     * Reads both bounds with defaults 0 and 1, clamps them into 0..1 and swaps them when reversed.
     * For example min 0.8 and max 0.2 become 0.2..0.8; min 1.5 becomes 1.
     */
    private static double[] resolveBurialConstraints(HywStructureTemplate template) {
        double min = getTemplateAttributeDouble(template, "min_burial_rate", 0.0D);
        double max = getTemplateAttributeDouble(template, "max_burial_rate", 1.0D);
        min = Mth.clamp(min, 0.0D, 1.0D);
        max = Mth.clamp(max, 0.0D, 1.0D);
        if (min > max) {
            double temp = min;
            min = max;
            max = temp;
        }
        return new double[] { min, max };
    }

    /**
     * Accepts JSON numbers or numeric strings; anything else, or a string that fails to parse,
     * gives the default.
     */
    private static double getTemplateAttributeDouble(HywStructureTemplate template, String key, double defaultValue) {
        if (template == null || key == null) {
            return defaultValue;
        }

        Map<String, JsonElement> attributes = template.getCustomAttributes();
        if (attributes == null) {
            return defaultValue;
        }

        JsonElement element = attributes.get(key);
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return defaultValue;
        }

        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return primitive.getAsDouble();
        }

        if (primitive.isString()) {
            try {
                return Double.parseDouble(primitive.getAsString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    // Rotates a template-local position by 90-degree steps, swapping the footprint size each step
    private static BlockPos transformPosition(BlockPos pos, BlockPos size, int rotation) {
        BlockPos result = pos;
        BlockPos currentSize = size;

        for (int i = 0; i < rotation / 90; i++) {
            int newX = result.getZ();
            // Example: size X 10, Z 6 and position (2,0,3) give (3,0,7) after one step, and the
            // size becomes X 6, Z 10.
            int newZ = currentSize.getX() - 1 - result.getX();
            result = new BlockPos(newX, result.getY(), newZ);

            int temp = currentSize.getX();
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), temp);
        }

        return result;
    }


    /**
     * Closed form of transformPosition for each step count, giving the same result without
     * per-step objects.
     */
    private static long transformCoordinatesPacked(int x, int y, int z, BlockPos size, int rotation) {
        return switch (normalizeRotation(rotation)) {
            case 90 -> BlockPos.asLong(z, y, size.getX() - 1 - x);
            case 180 -> BlockPos.asLong(size.getX() - 1 - x, y, size.getZ() - 1 - z);
            case 270 -> BlockPos.asLong(size.getZ() - 1 - z, y, x);
            default -> BlockPos.asLong(x, y, z);
        };
    }

    /**
     * Same mapping used for entity rotation, so blocks and entities turn together.
     */
    private static BlockState transformBlockState(BlockState state, int rotation) {
        Rotation rot = switch (rotation) {
            case 90 -> Rotation.COUNTERCLOCKWISE_90;
            case 180 -> Rotation.CLOCKWISE_180;
            case 270 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return state.rotate(rot);
    }

    /**
     * Brings the angle into -180..180, so a yaw difference of 270 becomes -90.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180.0f) angle -= 360.0f;
        while (angle < -180.0f) angle += 360.0f;
        return angle;
    }

    /**
     * Maps any integer into 0..359; -90 becomes 270 and 450 becomes 90.
     */
    private static int normalizeRotation(int rotation) {
        rotation %= 360;
        if (rotation < 0) {
            rotation += 360;
        }
        return rotation;
    }


    /**
     * Sends at most one failure message per task, to the named player if online, never for SYSTEM
     * tasks.
     */
    private void notifyFailureMessage(ServerLevel level, Component message) {
        if (failureMessageSent || level == null || isSystemTask() || playerName == null || playerName.isEmpty()) {
            return;
        }

        ServerPlayer player = level.getServer().getPlayerList().getPlayerByName(playerName);
        if (player != null) {
            player.sendSystemMessage(message);
        }
        failureMessageSent = true;
    }


    /**
     * Sends the ratios once, only when debug is on and the player is online.
     */
    private void reportPlacementDebug(ServerLevel level, AsyncBuildResult result) {
        if (!placementDebug || placementDebugReported || result == null || level == null || isSystemTask() || playerName == null || playerName.isEmpty()) {
            return;
        }

        ServerPlayer player = level.getServer().getPlayerList().getPlayerByName(playerName);
        if (player == null) {
            return;
        }

        this.placementDebugReported = true;
        player.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
            "[HYW] 放置调试 | 模板=%s | 支持率=%.2f%% | 掩埋率=%.2f%%",
            this.templateId,
            result.supportRatio * 100.0D,
            result.burialRatio * 100.0D)));
    }

    public void setPlacementDebug(boolean placementDebug) {
        this.placementDebug = placementDebug;
    }


    /**
     * Shows stage and percentage on the action bar, skipping SYSTEM tasks and repeats. For example
     * 37 of 120 gives 30%.
     */
    private void notifyStageProgress(ServerLevel level, String stage, int current, int total) {
        if (level == null || isSystemTask() || playerName == null || playerName.isEmpty()) {
            return;
        }

        int percentage = total <= 0 ? 0 : Mth.clamp((int) Math.floor(current * 100.0D / total), 0, 100);
        if (stage.equals(lastProgressStage) && percentage == lastProgressPercentage) {
            return;
        }

        ServerPlayer player = level.getServer().getPlayerList().getPlayerByName(playerName);
        if (player != null) {
            player.displayClientMessage(
                Component.translatable(
                    "message.hundred_years_war.building_generation_progress",
                    Component.translatable("message.hundred_years_war.building_generation_stage." + stage),
                    percentage
                ),
                true
            );
        }
        this.lastProgressStage = stage;
        this.lastProgressPercentage = percentage;
    }

    private static boolean shouldUseAsyncWorldBuild(String playerName) {
        return BuildingTaskExecutionPolicy.shouldUseAsyncWorldBuild(playerName);
    }

    /**
     * Frees template, placement, validation and sync data once the task is kept only as history;
     * counters, bounds and ids stay for reporting.
     */
    void discardRuntimeDataForHistory() {
        this.template = null;
        this.preparedPlacementData = null;
        this.pendingPlacements = Collections.emptyList();
        this.pendingEntities = Collections.emptyList();
        this.connectionColumns = Collections.emptyList();
        this.connectionPlacements = Collections.emptyList();
        this.coveredBlocks.clear();
        this.asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
        this.terrainTransitionFootprintColumns.clear();
        this.placeholderClearPositions.clear();
        this.waterSurfaceCheckPositions = Collections.emptyList();
        this.burialCheckPositions = Collections.emptyList();
        this.requiredChunksForBuilding = Collections.emptyList();
        this.requiredSnapshotSections = new long[0];
        this.asyncSnapshotCapture = null;
        this.asyncBuildFuture = null;
        this.asyncBuildResult = null;
        this.asyncPostProcessPositions = new long[0];
        this.asyncTileDataPositions = new long[0];
        this.asyncNonAirPlacementPositions = null;
        this.asyncConnectionHistoryBlocks = null;
        this.pendingSectionUpdates.clear();
        this.pendingChunkLightUpdates.clear();
        this.pendingLightSectionCount = 0;
        this.pendingFullChunkUpdates.clear();
        this.pendingLightTaskBarriers.clear();
        this.relitChunks.clear();
        this.pendingLightPacketChunks.clear();
        this.sentLightPacketChunks.clear();
        this.postProcessLightChunks.clear();
        this.pendingFinalLightBarrierChunks.clear();
        this.poiTypeCache.clear();
    }

    public UUID getTaskId() {
        return taskId;
    }


    public String getTemplateId() {
        return templateId;
    }


    public boolean isCompleted() {
        return completed;
    }


    public boolean isFailed() {
        return failed;
    }


    public String getFailureReason() {
        return failureReason;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public UUID getRegisteredBuildingId() {
        return registeredBuildingId;
    }

    public void setRegisteredBuildingId(UUID registeredBuildingId) {
        this.registeredBuildingId = registeredBuildingId;
    }

    public List<ChunkPos> getRequiredChunks() {
        return requiredChunksForBuilding;
    }

    public boolean isHoldingChunkTickets() {
        return chunkTicketsHeld;
    }

    public boolean shouldGenerateRoads() {
        return generateRoads;
    }

    public HywStructureTemplate getTemplate() {
        return template;
    }

    public BlockPos getEntrancePos() {
        return position;
    }

    public int getTotalPlacementCount() {
        return getTotalBlockOperationCount();
    }


    /**
     * Uses the worker's set on the async path, then the placement list, and otherwise rebuilds
     * positions from the template.
     */
    public LongSet getNonAirPlacementPositions() {
        if (asyncWorldBuild && asyncNonAirPlacementPositions != null) {
            return asyncNonAirPlacementPositions;
        }
        LongOpenHashSet positions = new LongOpenHashSet();

        if (pendingPlacements != null && !pendingPlacements.isEmpty()) {
            for (BlockPlacement placement : pendingPlacements) {
                if (placement.state != null && !placement.state.isAir()) {
                    positions.add(placement.worldPos.asLong());
                }
            }
            return positions;
        }


        return collectNonAirPositionsFromTemplate();
    }


    /**
     * Rebuilds rotated world positions from the template without placement data; cleared
     * placeholders are left out.
     */
    private LongOpenHashSet collectNonAirPositionsFromTemplate() {
        LongOpenHashSet positions = new LongOpenHashSet();
        if (template == null || position == null) {
            return positions;
        }

        float savedYaw = template.getPlayerYaw();
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0F) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        int totalRotation = normalizeRotation(this.rotation + relativeRotation);

        BlockPos entrance = template.getEntrance();
        if (entrance == null) {
            entrance = BlockPos.ZERO;
        }
        BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);
        BlockPos offset = this.position.subtract(transformedEntrance);

        List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> orderedChunks = getOrderedTemplateChunks();

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : orderedChunks) {
            HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();

            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        if (state != null && !state.isAir()) {
                            if (state.is(ModBlocks.PLACEHOLDER_BLOCK.get()) && !preserveAllPlaceholders) {
                                continue;
                            }

                            BlockPos relativePos = new BlockPos(
                                chunkPos.x * 16 + x,
                                chunkPos.y * 16 + y,
                                chunkPos.z * 16 + z
                            );

                            BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);
                            BlockPos worldPos = offset.offset(transformedPos);
                            positions.add(worldPos.asLong());
                        }
                    }
                }
            }
        }

        return positions;
    }

    /**
     * Async progress counts applied world changes plus entities, and reads 0 until a successful
     * result exists; direct progress counts operations.
     */
    public float getProgress() {
        if (asyncWorldBuild) {
            if (completed) {
                return 1.0f;
            }
            if (asyncBuildResult == null || !asyncBuildResult.success) {
                return 0.0f;
            }
            int totalWorldChanges = getTotalAsyncWorldChangeCount();
            int totalEntities = getTotalEntityOperationCount();
            int totalOperations = totalWorldChanges + totalEntities;
            if (totalOperations <= 0) {
                return asyncBuildApplied ? 1.0f : 0.0f;
            }
            int completedOperations = getAppliedAsyncWorldChangeCount() + Math.min(currentEntityIndex, totalEntities);
            return Mth.clamp((float) completedOperations / (float) totalOperations, 0.0f, 1.0f);
        }

        int totalOperations = getTotalOperationCount();
        if (totalOperations <= 0) {
            return 1.0f;
        }

        return Mth.clamp((float) getCompletedOperationCount() / (float) totalOperations, 0.0f, 1.0f);
    }


    /**
     * Zero when build time is off, even if a duration is stored.
     */
    public long getTotalBuildTimeTicks() {
        return useBuildTime ? totalBuildTime : 0L;
    }

    public boolean isBuildTimeEnabled() {
        return useBuildTime;
    }


    private boolean isSystemTask() {
        return "SYSTEM".equals(playerName);
    }

    public String getTemplateName() {
        return template != null ? template.getName() : templateId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getPlacedBlocks() {
        return placedBlocks;
    }

    public int getFailedBlocks() {
        return failedBlocks;
    }

    /**
     * Integer midpoint of the bounds, rounded toward zero; for example X -5..2 gives -1. Falls
     * back to the entrance position when there are no bounds.
     */
    public BlockPos getCenterPosition() {
        if (minPos == null || maxPos == null) {
            return position;
        }
        return new BlockPos(
            (minPos.getX() + maxPos.getX()) / 2,
            (minPos.getY() + maxPos.getY()) / 2,
            (minPos.getZ() + maxPos.getZ()) / 2
        );
    }

    public boolean isSystemGenerated() {
        return "SYSTEM".equals(playerName);
    }

    public BlockPos getMinPos() {
        return minPos;
    }

    public BlockPos getMaxPos() {
        return maxPos;
    }

}
