package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.AbstractLongSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildingTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingTask.class);
    private static final int PLACEMENT_ORDER_VERSION = 1;
    private static final int LAYERED_PLACEMENT_MAX_CHANGES_PER_TICK = 4096;
    private static final int MAX_SECTION_SYNCS_PER_TICK = 16;
    /**
     * Light batches are sized to aim for about TARGET_LIGHT_BATCH_COUNT batches, clamped between
     * 32 and 128 sections.
     */
    private static final int MIN_LIGHT_SECTIONS_PER_BATCH = 32;
    private static final int MAX_LIGHT_SECTIONS_PER_BATCH = 128;
    private static final int TARGET_LIGHT_BATCH_COUNT = 12;
    private static final int MAX_RELIT_CHUNKS_PREPARED_PER_TICK = 16;
    private static final int MAX_LIGHT_PACKETS_PER_TICK = 16;
    private static final int MAX_HISTORY_RECORDS_PER_TICK = 4096;
    private static final int MAX_CHUNK_TICKET_CHANGES_PER_TICK = 24;
    /**
     * This is the block update flag set passed when placing blocks.
     */
    private static final int PLACE_FLAGS = 50;
    /**
     * These per-tick limits bound how much work one server tick performs. Lowering them spreads a
     * build over more ticks.
     */
    private static final int FAST_TRACK_BLOCKS_PER_TICK = 10000;
    private static final int CONNECTION_COLUMNS_PER_TICK = 500;
    private static final int CONNECTION_FAST_TRACK_MULTIPLIER = 10;
    private static final int WATER_SURFACE_CHECKS_PER_TICK = 500;
    private static final int BURIAL_CHECKS_PER_TICK = 2048;

    private static final String ATTRIBUTE_GENERATE_ON_WATER_SURFACE = "generate_on_water_surface";
    private static final String ATTRIBUTE_MIN_BURIAL_RATE = "min_burial_rate";
    private static final String ATTRIBUTE_MAX_BURIAL_RATE = "max_burial_rate";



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

    private String formatNaturalPhase(NaturalWorldTaskPhase phase) {
        // Timings are indexed by phase ordinal, so the array is sized from values() and stays in
        // step if phases are added.
        return formatNanos(naturalWorldTaskPhaseNanos[phase.ordinal()]);
    }

    // Formats nanoseconds as milliseconds with three decimals.
    private static String formatNanos(long nanos) {
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale. For example,
        // 1_234_567 ns becomes "1.235".
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }

    private void beginNaturalLightBarrierWait() {
    }

    private void endNaturalLightBarrierWait() {
        // A negative start time means no wait is in progress. Resetting it to -1 ensures one wait
        // is never added twice.
        if (naturalLightBarrierWaitStartedAtNanos >= 0L) {
            naturalLightBarrierWaitNanos += System.nanoTime() - naturalLightBarrierWaitStartedAtNanos;
            naturalLightBarrierWaitStartedAtNanos = -1L;
        }
    }

    private static final AtomicInteger ASYNC_BUILD_THREAD_COUNTER = new AtomicInteger();
    /**
     * The pool uses the number of cores minus one, capped at 4 and floored at 1. For example, 8
     * cores give 4 threads and 2 cores give 1. The threads are daemon threads so the pool never
     * blocks JVM shutdown.
     */
    private static final ExecutorService ASYNC_BUILD_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)),
            runnable -> {
                Thread thread = new Thread(runnable,
                        "hyw-async-build-" + ASYNC_BUILD_THREAD_COUNTER.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    private final UUID taskId;
    private final String templateId;
    private final BlockPos position;
    private final int rotation;
    private final float currentPlayerYaw;
    private long totalBuildTime;
    private final String playerName;
    private boolean placementDebug;
    private boolean placementDebugReported;

    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    private final boolean pauseAllSpawnPoints;
    private final boolean preserveAllPlaceholders;
    private final boolean generateRoads;
    private final boolean useBuildTime;
    private final boolean asyncWorldBuild;
    private final TemplatePlacementRules placementRules;

    private HywStructureTemplate template;
    private List<BlockPlacement> pendingPlacements;
    private PreparedPlacementData preparedPlacementData;
    /**
     * -1 means no retained count has been recorded yet.
     */
    private int retainedPlacementCount = -1;
    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList();
    private int currentIndex = 0;
    private int currentEntityIndex = 0;
    /**
     * -1 means the build has not started timing yet.
     */
    private long startTime = -1;
    private long elapsedTime = 0;
    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    private boolean preCleaned = false;
    private boolean terrainTransitionApplied = false;
    /**
     * These are volatile because the preparation state is read across threads.
     */
    private volatile boolean preparing = false;
    private volatile boolean prepareCompleted = false;
    private int placedBlocks = 0;
    private int failedBlocks = 0;
    private boolean fastTrack = false;
    /**
     * The future's result is produced on the async build executor, not on the server thread.
     */
    private boolean instantCompletion = false;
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
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();
    private boolean startLogged = false;
    private boolean finishLogged = false;
    private boolean failureLogged = false;
    private boolean failureMessageSent = false;
    private boolean postPlacementProcessed = false;
    private String lastProgressStage = "";
    private int lastProgressPercentage = -1;
    private int connectionLayerMaxDepth = 10;
    private int connectionLayerBaseY;
    private long connectionLayerStartTime = -1L;
    private CompletableFuture<AsyncBuildResult> asyncBuildFuture;
    private AsyncBuildResult asyncBuildResult;
    private boolean asyncBuildStarted = false;
    private boolean asyncBuildApplied = false;
    private SnapshotCapture asyncSnapshotCapture;
    private int asyncPlacementApplyIndex = 0;
    private int asyncSectionBatchIndex = 0;
    private int asyncSectionChangeIndex = 0;
    private long[] asyncPostProcessPositions = new long[0];
    private int asyncPostProcessIndex = 0;
    private long[] asyncTileDataPositions = new long[0];
    private int asyncTileDataIndex = 0;
    private boolean asyncApplicationMetadataStored = false;
    private LongSet asyncNonAirPlacementPositions;
    private int asyncConnectionHistoryIndex = 0;
    private List<PlacedBuilding.ConnectionBlock> asyncConnectionHistoryBlocks;
    private PlacedBuilding.CoveredBlockStorage asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
    private Long2ObjectOpenHashMap<ShortOpenHashSet> pendingSectionUpdates = new Long2ObjectOpenHashMap<>();
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates = new Long2ObjectLinkedOpenHashMap<>();
    private int pendingLightSectionCount;
    private LongLinkedOpenHashSet pendingFullChunkUpdates = new LongLinkedOpenHashSet();
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();
    private final LongOpenHashSet sentLightPacketChunks = new LongOpenHashSet();
    private final LongOpenHashSet postProcessLightChunks = new LongOpenHashSet();
    private final LongOpenHashSet pendingFinalLightBarrierChunks = new LongOpenHashSet();
    private boolean finalLightBarrierInitialized;
    /**
     * The map is keyed by identity, which suits canonical BlockState instances and avoids equals
     * and hash costs.
     */
    private final IdentityHashMap<BlockState, Optional<Holder<PoiType>>> poiTypeCache = new IdentityHashMap<>();
    private NaturalWorldTaskPhase naturalWorldTaskPhase;
    private long naturalWorldTaskStartedAtNanos = -1L;
    private long naturalWorldTaskPhaseStartedAtNanos = -1L;
    /**
     * This holds one slot per NaturalWorldTaskPhase, filled by ordinal.
     */
    private final long[] naturalWorldTaskPhaseNanos = new long[NaturalWorldTaskPhase.values().length];
    private boolean naturalWorldTaskTimingsLogged;
    private int naturalFullChunkPacketsSent;
    private int naturalSectionPacketsSent;
    private int naturalLightSectionsSubmitted;
    private int naturalLightPacketsSent;
    private int naturalCoveredHistoryRecords;
    private long naturalLightBarrierWaitStartedAtNanos = -1L;
    private long naturalLightBarrierWaitNanos;
    private final boolean templateRequestsWaterSurfaceValidation;
    private List<BlockPos> waterSurfaceCheckPositions = Collections.emptyList();
    private int waterSurfaceCheckIndex = 0;
    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationFailed = false;
    private boolean waterSurfaceValidationInitialized = false;
    private final double minBurialRate;
    private final double maxBurialRate;
    private boolean burialValidationRequired = false;
    private boolean burialValidationReady = true;
    private boolean burialValidationFailed = false;
    private List<BlockPos> burialCheckPositions = Collections.emptyList();
    private int burialCheckIndex = 0;
    private int burialOccupiedPositions = 0;
    private int supportCheckedColumns = 0;
    private int supportedColumns = 0;
    private BlockPos minPos = null;
    private BlockPos maxPos = null;
    private UUID registeredBuildingId = null;
    private List<ChunkPos> requiredChunksForBuilding = Collections.emptyList();
    private long[] requiredSnapshotSections = new long[0];
    private boolean chunkTicketsHeld = false;
    private int chunkTicketRequestIndex = 0;
    private int chunkLoadCheckIndex = 0;
    private int chunkTicketReleaseIndex = 0;
    private long requiredChunksWaitStartedAtNanos = -1L;
    private boolean requiredChunksReadyLogged = false;
    private long snapshotCaptureStartedAtNanos = -1L;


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

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer,
                boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    private static final class PreparedPlacementSection {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;
        final CompoundTag[] tileData;
        final BitSet placeholderClears;
        /**
         * This is the next free slot while the parallel arrays are being filled. The arrays are
         * sized up front, so the write index must not exceed size().
         */
        int writeIndex;

        PreparedPlacementSection(long sectionKey, int size, boolean hasTileData) {
            this.sectionKey = sectionKey;
            this.relativePositions = new short[size];
            this.states = new BlockState[size];
            // The tile data array is allocated only when the section has any. Readers must handle
            // null.
            this.tileData = hasTileData ? new CompoundTag[size] : null;
            // Bit i marks whether entry i is a placeholder clear. It is parallel to
            // relativePositions and states.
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

        /**
         * Emptiness is judged by totalPlacements, not by the section list.
         */
        boolean isEmpty() {
            return totalPlacements == 0;
        }
    }

    private static final class EntityPlacementContext {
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

    private static class ConnectionColumn {
        final BlockPos basePos;
        final BlockState blockState;
        final int maxDepth;
        /**
         * These are per-column progress flags for work spread across ticks. processedDepth counts
         * up toward maxDepth.
         */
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

    // Position set storing one 4096-bit mask per section.
    private static final class CompactSectionPositionSet extends AbstractLongSet {
        private final Long2ObjectOpenHashMap<BitSet> sections = new Long2ObjectOpenHashMap<>();
        private int size;

        @Override
        public boolean add(long packedPos) {
            // Negative coordinates work because >> floors and & 0xF wraps. For example, x=-2 lands
            // in section -1 at local 14.
            int x = BlockPos.getX(packedPos);
            int y = BlockPos.getY(packedPos);
            int z = BlockPos.getZ(packedPos);
            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            // Packs a section-local coordinate into 12 bits as y*256 + z*16 + x. For example,
            // world (17, 35, -2) gives local x=1, y=3, z=14 and index 3*256 + 14*16 + 1 = 993. The
            // iterator decodes with the same layout, so both sides must change together.
            int relativeIndex = (y & 0xF) << 8 | (z & 0xF) << 4 | (x & 0xF);
            // Sections are allocated lazily with room for all 16*16*16 = 4096 bits. A section
            // costs nothing until its first position is added.
            BitSet positions = sections.computeIfAbsent(sectionKey, ignored -> new BitSet(16 * 16 * 16));
            // Adding a duplicate leaves size unchanged and returns false, which matches the Set
            // contract.
            if (positions.get(relativeIndex)) {
                return false;
            }
            positions.set(relativeIndex);
            size++;
            return true;
        }

        @Override
        public boolean contains(long packedPos) {
            int x = BlockPos.getX(packedPos);
            int y = BlockPos.getY(packedPos);
            int z = BlockPos.getZ(packedPos);
            // A missing section means the position was never added, so no BitSet is created on
            // lookup.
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
                    // This skips sections whose mask has no set bits. With add-only use that
                    // cannot happen, but the loop also keeps hasNext idempotent across repeated
                    // calls.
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
                    // The next set bit is looked up ahead of time so hasNext can answer without
                    // advancing. A result of -1 moves the loop on to the next section.
                    nextRelativeIndex = currentSection.getValue().nextSetBit(relativeIndex + 1);

                    long sectionKey = currentSection.getLongKey();
                    // This rebuilds world coordinates from the section origin plus the local
                    // offset. It inverts the index packing used in add.
                    int x = (SectionPos.x(sectionKey) << 4) + (relativeIndex & 0xF);
                    int y = (SectionPos.y(sectionKey) << 4) + ((relativeIndex >>> 8) & 0xF);
                    int z = (SectionPos.z(sectionKey) << 4) + ((relativeIndex >>> 4) & 0xF);
                    return BlockPos.asLong(x, y, z);
                }
            };
        }
    }

    private static final class SectionChangeBatch {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;

        /**
         * The three fields are parallel arrays: entry i of states applies to relativePositions[i].
         * The arrays are stored without copying.
         */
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
        /**
         * Long.MIN_VALUE serves as an "unresolved" marker, so the first resolve always performs a
         * lookup.
         */
        long sectionKey = Long.MIN_VALUE;
        long chunkKey = Long.MIN_VALUE;
        LevelChunk chunk;
        LevelChunkSection section;
        Heightmap motionBlocking;
        Heightmap motionBlockingNoLeaves;
        Heightmap oceanFloor;
        Heightmap worldSurface;

        void resolve(ServerLevel level, BlockPos pos) {
            long requestedSectionKey = SectionPos.asLong(pos);
            // Consecutive positions in the same section reuse every cached reference. The chunk
            // lookup and heightmap fetches then happen only when the section or chunk changes.
            if (requestedSectionKey == sectionKey) {
                return;
            }
            sectionKey = requestedSectionKey;

            long requestedChunkKey = net.minecraft.world.level.ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            if (requestedChunkKey != chunkKey) {
                chunkKey = requestedChunkKey;
                // getChunkNow returns only an already-loaded chunk and never loads one. A null
                // chunk leaves the section and all heightmaps null, so callers must check section
                // before using it.
                chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk != null) {
                    // The unprimed heightmaps are fetched once per chunk switch and reused for
                    // every position in that chunk.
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

            // The section is re-read on every section change, even within the same chunk, because
            // the Y index differs between sections.
            section = chunk == null ? null : chunk.getSection(chunk.getSectionIndex(pos.getY()));
        }
    }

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
            // Heights outside the captured build range read as air instead of failing. The upper
            // bound is exclusive.
            if (y < minBuildHeight || y >= maxBuildHeight) {
                return Blocks.AIR.defaultBlockState();
            }
            PalettedContainer<BlockState> container = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            // A section absent from the snapshot also reads as air. Use contains to tell "captured
            // air" apart from "not captured".
            if (container == null) {
                return Blocks.AIR.defaultBlockState();
            }
            // PalettedContainer takes section-local coordinates. & 15 maps negative world
            // coordinates correctly, so -1 becomes 15.
            return container.get(x & 15, y & 15, z & 15);
        }

        /**
         * This reports whether a real snapshot exists for the position, independent of what
         * getBlockState would return there.
         */
        boolean contains(int x, int y, int z) {
            return y >= minBuildHeight && y < maxBuildHeight
                    && capturedSections.contains(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        }
    }

}
