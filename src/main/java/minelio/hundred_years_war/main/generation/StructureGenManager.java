/*
 * Runs background pre-generation of structures for one level and stores its progress as saved
 * data. On each game tick with players present, `tick` advances every active `PregenTask` and
 * drops the finished ones. When enabled, it also ranks each player's nearest structure grids
 * within the preload range, starts tasks for new ones, and cancels tasks that have left every
 * player's top list before their chunk stage ends. It then points each player's cursor at an
 * ungenerated chunk of the nearest unfinished task. Each task waits for its chunks, holds a
 * persistent ticket on its anchor chunk, samples terrain for a placement, and submits and monitors
 * a building task. The enabled flag, the handled or empty grids and the known generated chunks are
 * saved.
 */
package minelio.hundred_years_war.main.generation;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ChunkTrackingView;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.chunk.cursor.ChunkCursorManager;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.mixins.interfaces.ChunkMapAccessor;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.BuildTemplateService;
import minelio.hundred_years_war.main.template.BuildingTask;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.WorldTickCounter;

/**
 * 结构预生成的统一管理器。
 * <p>
 * - 按玩家轮询附近网格，选出距离最近且尚未处理的结构候选。<br>
 * - 维护全局空网格集合，避免重复校验同一无结构位置。<br>
 * - 提交结构后持续跟踪建造任务，完成或失败后自动更新状态。<br>
 * - 支持外部强制取消预生成（例如即时生成接管某个网格）。
 */
public class StructureGenManager extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(StructureGenManager.class);
    /**
     * Key under which `get` stores and finds this data in the level's data storage.
     */
    private static final String DATA_NAME = "hundred_years_war_pregen";
    /**
     * Name of the cursor group created in `ensureRuntime`; `getStats` looks up the same name, so
     * the two must stay equal.
     */
    private static final String CURSOR_GROUP_ID = "Pregen";
    private static final int MIN_DISTANCE_TO_PLAYER = 0;

    /**
     * Caps how many pending chunk keys one task examines per tick in `ensureChunksGenerated`. Each
     * check either removes a key or moves past it, so a task with 1300 pending keys needs three
     * ticks for one full pass.
     */
    private static final int CHUNK_GENERATION_CHECKS_PER_TICK = 512;

    /**
     * Static and volatile, so one switch covers every level's manager and command threads see
     * changes; `logInfo` and `logWarn` drop their messages while it is false.
     */
    private static volatile boolean LOG_ENABLED = false;
    /** 每玩家限制的动态预载槽位数，<=0 表示无限制。 */
    private static volatile int MAX_CONCURRENT_TASKS_PER_PLAYER = 16;
    /** 慢速预载范围半径（区块），默认 64。 */
    private static volatile int PRELOAD_RANGE_CHUNKS = 64;

    /** 默认每秒方块吞吐量，可通过命令动态调整。 */
    private static volatile double BLOCKS_PER_SECOND = 1000.0D;
    /** 玩家靠近时的加速吞吐量。 */
    private static volatile double NEAR_BLOCKS_PER_SECOND = 50000.0D;
    /**
     * Milliseconds a server tick must exceed before `logServerTickLagIfNeeded` reports it; zero or
     * less turns the report off.
     */
    private static volatile double SERVER_TICK_WARN_THRESHOLD_MS = 40.0D;

    /**
     * Grid keys (grid coordinates packed with `ChunkPos.asLong`, not chunk coordinates) that
     * candidate evaluation skips. It holds grids with no structure or no template metadata, and
     * grids whose task finished, failed, or was cancelled while its build kept running. It is
     * written out by `save`.
     */
    private final LongSet knownEmptyGrids = new LongOpenHashSet();
    /**
     * Chunk keys known to be generated, saved across restarts; filled by `markChunkGenerated`, by
     * `isChunkGenerated` when a chunk is found loaded, and by the cursor group's tracker.
     */
    private final LongSet generatedChunks = new LongOpenHashSet();
    /**
     * Saved under "enabled"; when false, `tick` only drives existing tasks and starts no new ones.
     */
    private boolean pregenEnabled = false;
    /**
     * Not saved; while set, tasks stop after their chunk stage and record their grid in
     * `debugHandledGrids` instead of building.
     */
    private transient boolean debugChunkOnly = false;
    /**
     * Not saved; passed through to `scheduleCursor` each tick.
     */
    private transient boolean debugSkipCursorMove = false;
    /**
     * Grids finished in chunk-only mode, skipped by candidate evaluation only while that mode is
     * on; `setDebugChunkOnly` empties it on every change.
     */
    private final LongSet debugHandledGrids = new LongOpenHashSet();

    /**
     * Runtime references rebuilt by `ensureRuntime` whenever the level changes or any of them is
     * null; none of them are saved.
     */
    private transient ServerLevel cachedLevel;
    private transient HywChunkManager chunkManager;
    private transient StructurePositionResolver positionResolver;
    private transient ChunkCursorManager cursorManager;
    private transient ChunkCursorManager.CursorGroup pregenCursorGroup;

    /** 当前预生成任务列表（网格key -> 任务）。 */
    private final Long2ObjectOpenHashMap<PregenTask> activeTasks = new Long2ObjectOpenHashMap<>();
    /**
     * Grids whose task could not start or ended unsuccessfully without being cancelled. The set
     * lives only in memory, so these grids become eligible again after a reload; until then
     * candidate evaluation and task creation skip them.
     */
    private final LongOpenHashSet sessionFailureGrids = new LongOpenHashSet();

    /**
     * Collections reused by every tick to avoid allocating per tick; their contents mean something
     * only during the call that filled them.
     */
    private final transient LongOpenHashSet scratchDesiredKeys = new LongOpenHashSet();
    private final transient Long2ObjectOpenHashMap<Candidate> scratchDesiredCandidates = new Long2ObjectOpenHashMap<>();
    private final transient LongArrayList scratchFinishedKeys = new LongArrayList();
    private final transient LongArrayList scratchKeysToCancel = new LongArrayList();

    /**
     * Last game time processed by `tick`; starts at -1 so the first call always runs, and a second
     * call in the same game tick returns early.
     */
    private long lastTickGameTime = -1L;

    /**
     * Used by `get` when the level has no saved copy yet; every field keeps its default.
     */
    public StructureGenManager() {
    }

    /**
     * Rebuilds the saved fields from a tag; a key that is missing leaves the matching default
     * (disabled, empty sets).
     */
    public StructureGenManager(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("enabled")) {
            this.pregenEnabled = tag.getBoolean("enabled");
        }
        // The type-checked lookups skip an entry stored under a different tag type instead of
        // failing on the cast below.
        if (tag.contains("empty", 9)) {
            ListTag list = tag.getList("empty", 4);
            for (int i = 0; i < list.size(); i++) {
                // The cast holds because `getList` was asked for elements of the type that `save`
                // writes with `LongTag.valueOf`.
                knownEmptyGrids.add(((LongTag) list.get(i)).getAsLong());
            }
        }
        if (tag.contains("generatedChunks", 12)) {
            long[] keys = tag.getLongArray("generatedChunks");
            for (long key : keys) {
                generatedChunks.add(key);
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("enabled", pregenEnabled);
        if (!knownEmptyGrids.isEmpty()) {
            ListTag list = new ListTag();
            for (long key : knownEmptyGrids) {
                list.add(LongTag.valueOf(key));
            }
            tag.put("empty", list);
        } else {
            tag.remove("empty");
        }
        if (!generatedChunks.isEmpty()) {
            tag.putLongArray("generatedChunks", generatedChunks.toLongArray());
        } else {
            tag.remove("generatedChunks");
        }
        return tag;
    }

    /**
     * 获取指定世界的结构预生成管理器实例。
     */
    public static StructureGenManager get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        // One instance per level data storage under `DATA_NAME`; the no-argument constructor
        // creates fresh data and the tag constructor restores saved data.
        return storage.computeIfAbsent(new SavedData.Factory<>(StructureGenManager::new, StructureGenManager::new, null), DATA_NAME);
    }

    /**
     * Any value of zero or less is stored as 0, which `reconcileChunkStageTasks` reads as
     * `Integer.MAX_VALUE` slots; for example -5 becomes unlimited.
     */
    public static void setMaxConcurrentTasksPerPlayer(int slots) {
        if (slots <= 0) {
            MAX_CONCURRENT_TASKS_PER_PLAYER = 0; // 0 or negative means infinite
            logInfo("Pregen | 每玩家预载槽位已设置为 {}", "无限");
        } else {
            MAX_CONCURRENT_TASKS_PER_PLAYER = slots;
            logInfo("Pregen | 每玩家预载槽位已设置为 {}", MAX_CONCURRENT_TASKS_PER_PLAYER);
        }
    }

    public static void setBlocksPerSecond(double rate) {
        // A floor of 1 keeps the build-time division in tasks finite; a request of 0.2 is stored
        // as 1.
        BLOCKS_PER_SECOND = Math.max(1.0D, rate);
        logInfo("Pregen | 每秒放置方块量设置为 {}", String.format(Locale.ROOT, "%.2f", BLOCKS_PER_SECOND));
    }

    /**
     * The stored radius is used by the grid search bound, the candidate range filter and the
     * cursor range.
     */
    public static void setSlowRangeChunks(int range) {
        int clamped = Math.max(1, range);
        PRELOAD_RANGE_CHUNKS = clamped;
        logInfo("Pregen | 预载范围已设置为 {} 区块", clamped);
    }

    /**
     * Clamps the cursor budget and hands it to `ChunkCursorManager`: interval at least 0, batch
     * and per-player inflight at least 1.
     */
    public static void setSlowGenerationBudget(int scanBudgetPerTick, int submitIntervalTicks, int submitBatchSize, int maxInflightPerPlayer,
                                               int maxQueue) {
        int clampedInterval = Math.max(0, submitIntervalTicks);
        int clampedBatch = Math.max(1, submitBatchSize);
        int clampedInflight = Math.max(1, maxInflightPerPlayer);
        ChunkCursorManager.setBudget(clampedInterval, clampedBatch, clampedInflight);
        logInfo("Pregen | 游标预算更新 | 间隔:{} tick | 批量:{} | Inflight/玩家:{}",
                clampedInterval,
                clampedBatch,
                clampedInflight);
    }

    public static void setSlowGenerationInflightGate(boolean enabled, int maxGlobalInflight) {
        // Negative thresholds become 0 before they are passed to the cursor manager's gate.
        int clamped = Math.max(0, maxGlobalInflight);
        ChunkCursorManager.setInflightGate(enabled, clamped);
        logInfo("Pregen | 慢速生成 inflight 门控:{} | 阈值:{}", enabled ? "开启" : "关闭", clamped);
    }


    /**
     * Also switches the cursor manager's logging; the confirmation goes straight to `LOGGER`, so
     * it prints even when logging is being turned off.
     */
    public static void setLoggingEnabled(boolean enabled) {
        LOG_ENABLED = enabled;
        ChunkCursorManager.setLoggingEnabled(enabled);
        LOGGER.info("Pregen | 日志输出 {}", enabled ? "开启" : "关闭");
    }

    /**
     * 直接复用日志开关。
     */
    public static void setDebugLoggingEnabled(boolean enabled) {
        setLoggingEnabled(enabled);
    }

    public static boolean isDebugLoggingEnabled() {
        return LOG_ENABLED;
    }

    /**
     * Negative inputs become 0, which disables the tick-lag report.
     */
    public static void setServerTickWarnThresholdMs(double thresholdMs) {
        SERVER_TICK_WARN_THRESHOLD_MS = Math.max(0.0D, thresholdMs);
        logInfo("Pregen | Tick耗时提示阈值已设置为 {}ms",
                String.format(Locale.ROOT, "%.2f", SERVER_TICK_WARN_THRESHOLD_MS));
    }

    public static double getServerTickWarnThresholdMs() {
        return SERVER_TICK_WARN_THRESHOLD_MS;
    }

    /**
     * Converts the preload range into rings of grid cells around the player's grid, rounding up
     * and adding one more ring. For example, with 64 chunks (1024 blocks) and a grid size of 512,
     * ceil(1024/512) = 2, which gives radius 3. The grid size is floored at 1 so the division is
     * always defined.
     */
    private static int getMaxGridSearchRadius() {
        int rangeChunks = Math.max(1, PRELOAD_RANGE_CHUNKS);
        int rangeBlocks = rangeChunks * 16;
        int gridSize = Math.max(1, StructureLocationGenerator.getGridSize());
        int radius = (rangeBlocks + gridSize - 1) / gridSize;
        return Math.max(0, radius + 1);
    }

    /**
     * Returns early when nothing changes; otherwise clears `debugHandledGrids`, so grids handled
     * in an earlier chunk-only session can be picked again.
     */
    public void setDebugChunkOnly(boolean enabled) {
        if (this.debugChunkOnly == enabled) {
            return;
        }
        this.debugChunkOnly = enabled;
        this.debugHandledGrids.clear();
        logInfo("Pregen | 调试仅加载区块 {}", enabled ? "开启" : "关闭");
    }

    public boolean isDebugChunkOnly() {
        return debugChunkOnly;
    }

    public void setDebugSkipCursorMove(boolean enabled) {
        if (this.debugSkipCursorMove == enabled) {
            return;
        }
        this.debugSkipCursorMove = enabled;
        logInfo("Pregen | 调试跳过游标移动 {}", enabled ? "开启" : "关闭");
    }

    public boolean isDebugSkipCursorMove() {
        return debugSkipCursorMove;
    }

    /**
     * 每 tick 被主循环调用，用于推进管理器状态。
     */
    public void tick(ServerLevel level) {
        // Order matters: runtime setup and the legacy sweep happen before the same-tick guard,
        // finished tasks are removed before reconciliation, and cursors are scheduled last so they
        // can aim at tasks created this tick.
        if (level == null) {
            return;
        }
        // With no players in the level nothing advances, not even tasks that are already running.
        if (level.players().isEmpty()) {
            return;
        }

        // Runs before the game-time guard so that `cancelTask` and `setEnabled` find runtime
        // references even when they are called between ticks.
        ensureRuntime(level);
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        registry.ensureLegacySweep(level);

        long gameTime = level.getGameTime();
        if (gameTime == lastTickGameTime) {
            return;
        }
        lastTickGameTime = gameTime;

        logServerTickLagIfNeeded(level);

        // While disabled, tasks only go through `tickWhenDisabled`: a running build keeps being
        // monitored, and tasks not yet building release their anchor ticket without moving their
        // chunk or placement stages forward.
        if (!pregenEnabled) {
            // 即使禁用，也要推进已有任务的状态，以便它们完成或取消
            if (!activeTasks.isEmpty()) {
                // Finished keys are collected first and removed after the loop, so the map is not
                // changed while its entry iterator is in use.
                scratchFinishedKeys.clear();
                for (ObjectIterator<Long2ObjectMap.Entry<PregenTask>> it = activeTasks.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
                    Long2ObjectMap.Entry<PregenTask> entry = it.next();
                    PregenTask task = entry.getValue();
                    task.tickWhenDisabled(level);
                    if (task.isFinished()) {
                        scratchFinishedKeys.add(entry.getLongKey());
                        // Only real failures are recorded for this session; cancelled tasks are
                        // not, so their grid can be chosen again.
                        if (!task.wasSuccessful() && !task.isCancelled()) {
                            sessionFailureGrids.add(entry.getLongKey());
                        }
                    }
                }
                for (int i = 0; i < scratchFinishedKeys.size(); i++) {
                    activeTasks.remove(scratchFinishedKeys.getLong(i));
                }
            }
            return;
        }

        scratchFinishedKeys.clear();
        for (ObjectIterator<Long2ObjectMap.Entry<PregenTask>> it = activeTasks.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<PregenTask> entry = it.next();
            PregenTask task = entry.getValue();
            // Enabled path: each task runs its full state machine once per game tick.
            task.tick(level);
            if (task.isFinished()) {
                scratchFinishedKeys.add(entry.getLongKey());
                if (!task.wasSuccessful() && !task.isCancelled()) {
                    sessionFailureGrids.add(entry.getLongKey());
                }
            }
        }
        for (int i = 0; i < scratchFinishedKeys.size(); i++) {
            activeTasks.remove(scratchFinishedKeys.getLong(i));
        }

        // Reconciliation sees the map after finished tasks are removed, so a freed grid's slot can
        // be filled in the same tick.
        reconcileChunkStageTasks(level, registry);
        schedulePregenCursors(level);
    }

    /**
     * Builds the union of every player's nearest eligible grids, up to the slot limit per player.
     * It starts tasks for grids that are new, then cancels tasks that are no longer wanted. With
     * two players and 16 slots each, at most 32 grids are wanted, and a grid near both players
     * counts once.
     */
    private void reconcileChunkStageTasks(ServerLevel level, PlacedBuildingRegistry registry) {
        if (level == null) {
            return;
        }
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            return;
        }

        // Unlimited slots are modelled as `Integer.MAX_VALUE`, so the heap bound in the collector
        // never stops growth.
        int slotsPerPlayer = MAX_CONCURRENT_TASKS_PER_PLAYER <= 0 ? Integer.MAX_VALUE : MAX_CONCURRENT_TASKS_PER_PLAYER;
        int viewDistance = level.getServer().getPlayerList().getViewDistance();

        LongOpenHashSet desiredKeys = scratchDesiredKeys;
        desiredKeys.clear();
        Long2ObjectOpenHashMap<Candidate> desiredCandidates = scratchDesiredCandidates;
        desiredCandidates.clear();

        for (ServerPlayer player : players) {
            collectTopChunkStageCandidatesForPlayer(level, player, registry, slotsPerPlayer, viewDistance, desiredKeys, desiredCandidates);
        }

        for (ObjectIterator<Long2ObjectMap.Entry<Candidate>> it = desiredCandidates.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<Candidate> entry = it.next();
            long gridKey = entry.getLongKey();
            // Skips grids that already have a task or that failed in this session, so a failed
            // grid is not retried every tick.
            if (activeTasks.containsKey(gridKey) || sessionFailureGrids.contains(gridKey)) {
                continue;
            }

            Candidate candidate = entry.getValue();
            PregenTask task = createTaskForCandidate(level, candidate);
            // A null here means `start` failed; `fail` has already marked the grid handled, and it
            // is also kept out of later candidate selection for this session.
            if (task == null) {
                sessionFailureGrids.add(gridKey);
                continue;
            }
            activeTasks.put(gridKey, task);
        }

        if (activeTasks.isEmpty()) {
            return;
        }

        LongArrayList keysToCancel = scratchKeysToCancel;
        keysToCancel.clear();
        // A task survives if any player still wants its grid. The collector adds grids that
        // already have tasks to `desiredKeys`, so a task stays alive as long as its grid is in
        // some player's top list.
        for (ObjectIterator<Long2ObjectMap.Entry<PregenTask>> it = activeTasks.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<PregenTask> entry = it.next();
            long gridKey = entry.getLongKey();
            PregenTask task = entry.getValue();
            if (task == null) {
                keysToCancel.add(gridKey);
                continue;
            }
            if (task.chunksGenerated) {
                // 区块阶段已完成：保持存活以便建造阶段不中断。
                continue;
            }
            if (!desiredKeys.contains(gridKey)) {
                keysToCancel.add(gridKey);
            }
        }

        for (int i = 0; i < keysToCancel.size(); i++) {
            long gridKey = keysToCancel.getLong(i);
            // A task whose chunk stage is unfinished has never created a building task, so
            // cancelling it here only reveals any hidden chunks and releases its anchor ticket.
            // The grid is not recorded anywhere, so it can return later.
            PregenTask task = activeTasks.remove(gridKey);
            if (task != null) {
                task.cancel("离玩家过远", false);
            }
        }
    }

    /**
     * Scans rings of grid cells outward from the player's grid and keeps the closest
     * `slotsPerPlayer` candidates in a bounded max-heap. For example, with 2 slots and distances
     * 100, 50, 400, 25 in that order, the heap holds {100, 50}. It then rejects 400 and replaces
     * 100 with 25, ending at {50, 25}.
     */
    private void collectTopChunkStageCandidatesForPlayer(ServerLevel level,
                                                        ServerPlayer player,
                                                        PlacedBuildingRegistry registry,
                                                        int slotsPerPlayer,
                                                        int viewDistanceChunks,
                                                        LongSet desiredKeys,
                                                        Long2ObjectOpenHashMap<Candidate> desiredCandidates) {
        if (level == null || player == null || slotsPerPlayer <= 0) {
            return;
        }

        int gridSize = StructureLocationGenerator.getGridSize();
        int baseGridX = Math.floorDiv(player.getBlockX(), gridSize);
        int baseGridZ = Math.floorDiv(player.getBlockZ(), gridSize);

        BlockPos playerPos = player.blockPosition();
        ChunkPos playerChunk = player.chunkPosition();

        // The reversed comparison puts the farthest candidate at the head, so `peek` gives the one
        // to evict.
        PriorityQueue<Candidate> best = new PriorityQueue<>((a, b) -> Double.compare(b.distanceSqr(), a.distanceSqr()));

        int maxGridSearchRadius = getMaxGridSearchRadius();
        for (int radius = 0; radius <= maxGridSearchRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // For radius greater than 0, only cells on the ring's border are visited, so
                    // each cell in the square is evaluated exactly once across all radii.
                    if (radius != 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    int gridX = baseGridX + dx;
                    int gridZ = baseGridZ + dz;
                    Candidate candidate = evaluateGridCandidateForTopN(level, gridX, gridZ, playerPos, playerChunk, viewDistanceChunks, registry);
                    if (candidate == null) {
                        continue;
                    }
                    if (best.size() < slotsPerPlayer) {
                        best.add(candidate);
                        continue;
                    }
                    Candidate worst = best.peek();
                    if (worst != null && candidate.distanceSqr() < worst.distanceSqr()) {
                        best.poll();
                        best.add(candidate);
                    }
                }
            }
        }

        // Every kept grid goes into `desiredKeys` so its task survives the cancel pass. A
        // candidate object is stored only for grids with no task, and when players share a grid
        // the first player's candidate is kept.
        for (Candidate candidate : best) {
            long gridKey = candidate.gridKey();
            desiredKeys.add(gridKey);
            if (activeTasks.containsKey(gridKey) || desiredCandidates.containsKey(gridKey)) {
                continue;
            }
            desiredCandidates.put(gridKey, candidate);
        }
    }

    /**
     * Applies cheap set lookups before resolving the structure and its metadata. Grids with no
     * structure or no metadata are cached as empty, so later scans skip them without resolving
     * again. A grid whose structure lies outside the range is not cached, because another player
     * position may bring it in range.
     */
    private Candidate evaluateGridCandidateForTopN(ServerLevel level,
                                                  int gridX,
                                                  int gridZ,
                                                  BlockPos playerPos,
                                                  ChunkPos playerChunk,
                                                  int viewDistanceChunks,
                                                  PlacedBuildingRegistry registry) {
        long key = ChunkPos.asLong(gridX, gridZ);
        if (debugChunkOnly && debugHandledGrids.contains(key)) {
            return null;
        }
        if (knownEmptyGrids.contains(key) || sessionFailureGrids.contains(key)) {
            return null;
        }
        if (registry != null && registry.isLegacyGridBlocked(key)) {
            return null;
        }

        StructurePosition position = positionResolver.getStructureAt(gridX, gridZ);
        if (position == null) {
            knownEmptyGrids.add(key);
            return null;
        }

        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(position.getTemplateId());
        if (metadata == null) {
            knownEmptyGrids.add(key);
            return null;
        }

        // The player's chunk is the range centre; if it is absent, block coordinates shifted right
        // by 4 give the same chunk index.
        int centerX = playerChunk != null ? playerChunk.x : (playerPos.getX() >> 4);
        int centerZ = playerChunk != null ? playerChunk.z : (playerPos.getZ() >> 4);
        int rangeChunks = Math.max(1, PRELOAD_RANGE_CHUNKS);
        ChunkPos anchor = new ChunkPos(position.getPosition());
        // The range test uses the structure's anchor chunk (the chunk of its base position), not
        // every chunk the structure covers.
        if (!ChunkTrackingView.isInViewDistance(centerX, centerZ, rangeChunks, anchor.x, anchor.z)) {
            return null;
        }

        // Inside the server view distance any template qualifies; beyond it, only templates whose
        // metadata asks for pre-generation are preloaded. A view distance of 0 or less makes every
        // candidate count as beyond it.
        boolean inViewDistance = viewDistanceChunks > 0
                && ChunkTrackingView.isInViewDistance(centerX, centerZ, viewDistanceChunks, anchor.x, anchor.z);
        if (!inViewDistance && !metadata.requiresPregen()) {
            return null;
        }

        // Squared block distance from the structure's base position to the player, which is the
        // ranking key for the heap.
        double distanceSqr = position.getPosition().distSqr(playerPos);
        if (distanceSqr < Mth.square(MIN_DISTANCE_TO_PLAYER)) {
            return null;
        }

        return new Candidate(key, gridX, gridZ, position, distanceSqr);
    }

    private void logServerTickLagIfNeeded(ServerLevel level) {
        if (!LOG_ENABLED || level == null || SERVER_TICK_WARN_THRESHOLD_MS <= 0.0D) {
            return;
        }
        // A negative result means the server could not report a tick time, and it is treated as no
        // lag.
        double tickMs = getLastServerTickMs(level);
        if (tickMs < 0.0D || tickMs <= SERVER_TICK_WARN_THRESHOLD_MS) {
            return;
        }
        int playerCount = level.getServer().getPlayerList().getPlayerCount();
        int inflight = pregenCursorGroup != null ? pregenCursorGroup.getInflightCount() : 0;
        logInfo("Pregen | 服务器Tick耗时异常 | 耗时:{}ms | 预载启用:{} | 活动任务:{} | Inflight:{} | 玩家数:{}",
                String.format(Locale.ROOT, "%.2f", tickMs),
                pregenEnabled ? "是" : "否",
                activeTasks.size(),
                inflight,
                playerCount);
    }

    /**
     * 强制停止某个网格的预生成任务，例如即时生成接管该结构。
     */
    public void cancelTask(long gridKey, String reason, boolean cancelOutstanding) {
        if (chunkManager == null && cachedLevel != null) {
            ensureRuntime(cachedLevel);
        }
        // The task is removed before it is cancelled, so `tick` will not process it again; a null
        // reason falls back to the takeover message.
        PregenTask task = activeTasks.remove(gridKey);
        if (task != null) {
            String actualReason = reason == null ? "被即时生成接管" : reason;
            task.cancel(actualReason, cancelOutstanding);
        }
    }

    /**
     * 根据世界坐标取消对应网格的预生成任务。
     */
    public void cancelTaskForPosition(BlockPos pos, String reason, boolean cancelOutstanding) {
        // Maps a block position to its grid with `floorDiv`, so negative coordinates round toward
        // negative infinity. For example, x = -1 with grid size 512 gives grid -1, not 0.
        if (pos == null) {
            return;
        }
        int gridX = Math.floorDiv(pos.getX(), StructureLocationGenerator.getGridSize());
        int gridZ = Math.floorDiv(pos.getZ(), StructureLocationGenerator.getGridSize());
        long gridKey = ChunkPos.asLong(gridX, gridZ);
        cancelTask(gridKey, reason, cancelOutstanding);
    }

    private void ensureRuntime(ServerLevel level) {
        // Rebuilds every reference together when the level changes or any one is missing; the
        // position resolver is created anew each time rather than fetched.
        if (cachedLevel != level || chunkManager == null || positionResolver == null || cursorManager == null || pregenCursorGroup == null) {
            cachedLevel = level;
            chunkManager = HywChunkManager.get(level);
            positionResolver = new StructurePositionResolver(level);
            cursorManager = ChunkCursorManager.get(level);
            // The tracker lets the cursor manager read and add to this manager's
            // `generatedChunks`, so both share one saved set of generated chunks.
            pregenCursorGroup = cursorManager.getOrCreateGroup(CURSOR_GROUP_ID, new PregenGeneratedChunkTracker());
            logInfo("Pregen | 初始化运行时 | 世界:{}", level.dimension().location());
        }
    }

    /**
     * Null level or position is ignored; otherwise the chunk is added to the saved set.
     */
    public void markChunkGenerated(ServerLevel level, ChunkPos pos) {
        if (level == null || pos == null) {
            return;
        }
        markChunkGenerated(level, pos.toLong());
    }

    private boolean isChunkGenerated(ServerLevel level, ChunkPos pos) {
        if (pos == null) {
            return false;
        }
        return isChunkGenerated(level, pos.toLong());
    }

    /**
     * Marks the data dirty only when the key is new, so repeated reports cause no extra saves.
     */
    private void markChunkGenerated(ServerLevel level, long chunkKey) {
        if (generatedChunks.add(chunkKey)) {
            setDirty();
        }
    }

    /**
     * A hit in the saved set answers immediately. Otherwise a chunk that `getChunkNow` returns is
     * treated as generated and recorded, so this check writes to the saved set as a side effect.
     */
    private boolean isChunkGenerated(ServerLevel level, long chunkKey) {
        if (generatedChunks.contains(chunkKey)) {
            return true;
        }
        if (level != null && level.getChunkSource().getChunkNow(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)) != null) {
            markChunkGenerated(level, chunkKey);
            return true;
        }
        return false;
    }

    private int countGeneratedChunks(ServerLevel level, List<ChunkPos> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return 0;
        }
        int generated = 0;
        for (ChunkPos pos : chunks) {
            if (isChunkGenerated(level, pos.toLong())) {
                generated++;
            }
        }
        return generated;
    }

    private boolean areChunksGenerated(ServerLevel level, List<ChunkPos> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return true;
        }
        for (ChunkPos pos : chunks) {
            if (!isChunkGenerated(level, pos.toLong())) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when any player's chunk is within view distance of any listed chunk, testing every
     * player against every chunk; it returns false when there are no players or the view distance
     * is 0 or less.
     */
    private boolean isAnyPlayerWithinViewDistance(ServerLevel level, List<ChunkPos> chunks) {
        if (level == null || chunks == null || chunks.isEmpty()) {
            return false;
        }
        MinecraftServer server = level.getServer();
        if (server == null) {
            return false;
        }
        int viewDistance = server.getPlayerList().getViewDistance();
        if (viewDistance <= 0) {
            return false;
        }
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            return false;
        }
        for (ServerPlayer player : players) {
            ChunkPos playerChunk = player.chunkPosition();
            for (ChunkPos chunkPos : chunks) {
                if (ChunkTrackingView.isInViewDistance(playerChunk.x, playerChunk.z, viewDistance, chunkPos.x, chunkPos.z)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cheaper form used when bounds are known: the chunk bounding box is grown by the view
     * distance and each player's chunk is tested inside it. For example, bounds x 10..12 with view
     * distance 8 accept player chunk x from 2 to 20.
     */
    private boolean isAnyPlayerWithinViewDistance(ServerLevel level, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        if (level == null) {
            return false;
        }
        MinecraftServer server = level.getServer();
        if (server == null) {
            return false;
        }
        int viewDistance = server.getPlayerList().getViewDistance();
        if (viewDistance <= 0) {
            return false;
        }
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            return false;
        }
        int minX = minChunkX - viewDistance;
        int maxX = maxChunkX + viewDistance;
        int minZ = minChunkZ - viewDistance;
        int maxZ = maxChunkZ + viewDistance;
        for (ServerPlayer player : players) {
            ChunkPos playerChunk = player.chunkPosition();
            if (playerChunk.x >= minX && playerChunk.x <= maxX
                    && playerChunk.z >= minZ && playerChunk.z <= maxZ) {
                return true;
            }
        }
        return false;
    }

    /**
     * `gridKey` packs the grid coordinates; `distanceSqr` is the squared block distance to the
     * player who produced the candidate.
     */
    private record Candidate(long gridKey, int gridX, int gridZ, StructurePosition position, double distanceSqr) {
    }

    /**
     * Gives the cursor group read and write access to the saved generated-chunk set; a new key
     * marks the data dirty.
     */
    private final class PregenGeneratedChunkTracker implements ChunkCursorManager.GeneratedChunkTracker {
        @Override
        public boolean isKnownGenerated(long chunkKey) {
            return generatedChunks.contains(chunkKey);
        }

        @Override
        public void markKnownGenerated(long chunkKey) {
            if (generatedChunks.add(chunkKey)) {
                setDirty();
            }
        }
    }

    /**
     * For each player, keeps a cursor within the preload range and tells the cursor group where to
     * work next. The target is the not-yet-generated, not-inflight required chunk of the nearest
     * unfinished task that lies closest to the cursor. When no such chunk exists, the player's own
     * chunk is passed and `markWork` stays false.
     */
    private void schedulePregenCursors(ServerLevel level) {
        if (level == null || pregenCursorGroup == null) {
            return;
        }
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            return;
        }

        for (ServerPlayer player : players) {
            UUID playerId = player.getUUID();
            long centerKey = player.chunkPosition().toLong();
            int centerX = ChunkPos.getX(centerKey);
            int centerZ = ChunkPos.getZ(centerKey);
            int rangeChunks = Math.max(1, PRELOAD_RANGE_CHUNKS);

            long cursorKey = pregenCursorGroup.getCursorKey(playerId);
            // `Long.MIN_VALUE` is the group's marker for a player with no cursor yet; such a
            // cursor starts at the player's chunk.
            if (cursorKey == Long.MIN_VALUE) {
                cursorKey = centerKey;
            }
            int cursorX = ChunkPos.getX(cursorKey);
            int cursorZ = ChunkPos.getZ(cursorKey);
            // A cursor that has fallen outside the range, for example after the player moved far
            // away, jumps back to the player's chunk.
            if (!ChunkTrackingView.isInViewDistance(centerX, centerZ, rangeChunks, cursorX, cursorZ)) {
                cursorKey = centerKey;
                cursorX = centerX;
                cursorZ = centerZ;
            }

            long nextKey = Long.MIN_VALUE;
            boolean markWork = false;
            PregenTask target = findNearestUngeneratedTask(player, centerX, centerZ, rangeChunks);
            if (target != null && target.requiredChunks != null && !target.requiredChunks.isEmpty()) {
                boolean pendingInRange = false;
                int bestDist = Integer.MAX_VALUE;
                // Required chunks outside the range or already generated are skipped; chunks
                // already in flight count as pending work but cannot become the next target.
                for (ChunkPos pos : target.requiredChunks) {
                    if (!ChunkTrackingView.isInViewDistance(centerX, centerZ, rangeChunks, pos.x, pos.z)) {
                        continue;
                    }
                    if (isChunkGenerated(level, pos)) {
                        continue;
                    }
                    pendingInRange = true;
                    long key = pos.toLong();
                    if (pregenCursorGroup.isInflight(key)) {
                        continue;
                    }
                    // Chebyshev distance from the cursor: from cursor (0,0), chunk (3,-5) is at
                    // distance 5.
                    int dist = Math.max(Math.abs(pos.x - cursorX), Math.abs(pos.z - cursorZ));
                    if (dist < bestDist) {
                        bestDist = dist;
                        nextKey = key;
                        // Distance 0 cannot be beaten, so the scan stops early.
                        if (dist == 0) {
                            break;
                        }
                    }
                }
                // If every pending chunk is already in flight, `nextKey` stays at its marker value
                // and no new work is flagged.
                if (pendingInRange && nextKey != Long.MIN_VALUE) {
                    markWork = true;
                }
            }

            long targetKey = markWork ? nextKey : centerKey;
            pregenCursorGroup.scheduleCursor(playerId, playerId, centerKey, rangeChunks, targetKey, debugSkipCursorMove, markWork);
        }
    }

    /**
     * Chooses, by squared block distance from the player, the active task that still has its chunk
     * stage open and whose anchor chunk lies in the player's preload range.
     */
    private PregenTask findNearestUngeneratedTask(ServerPlayer player, int centerX, int centerZ, int rangeChunks) {
        if (activeTasks.isEmpty() || player == null) {
            return null;
        }
        BlockPos playerPos = player.blockPosition();
        double bestDistance = Double.MAX_VALUE;
        PregenTask best = null;
        for (PregenTask task : activeTasks.values()) {
            if (task == null || task.chunksGenerated) {
                continue;
            }
            ChunkPos anchor = task.anchorChunk;
            if (anchor != null && rangeChunks > 0 && !ChunkTrackingView.isInViewDistance(centerX, centerZ, rangeChunks, anchor.x, anchor.z)) {
                continue;
            }
            BlockPos pos = task.candidate.position().getPosition();
            double distance = pos.distSqr(playerPos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = task;
            }
        }
        return best;
    }

    private Candidate findNextCandidate(ServerLevel level, PlacedBuildingRegistry registry) {
        double bestDistance = Double.MAX_VALUE;
        Candidate best = null;

        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            return null;
        }

        int viewDistance = level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer player : players) {
            Candidate candidate = findCandidateAroundPlayer(level, player, viewDistance, registry);
            if (candidate == null) {
                continue;
            }
            if (candidate.distanceSqr() < bestDistance) {
                bestDistance = candidate.distanceSqr();
                best = candidate;
            }
        }
        return best;
    }

    private Candidate findCandidateAroundPlayer(ServerLevel level, ServerPlayer player, int viewDistanceChunks, PlacedBuildingRegistry registry) {
        int gridSize = StructureLocationGenerator.getGridSize();
        int baseGridX = Math.floorDiv(player.getBlockX(), gridSize);
        int baseGridZ = Math.floorDiv(player.getBlockZ(), gridSize);

        BlockPos playerPos = player.blockPosition();
        ChunkPos playerChunk = player.chunkPosition();

        Candidate bestCandidate = null;
        double bestDistance = Double.MAX_VALUE;

        int maxGridSearchRadius = getMaxGridSearchRadius();
        for (int radius = 0; radius <= maxGridSearchRadius; radius++) {
            boolean foundThisRing = false;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius != 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        // 仅遍历当前环的边界
                        continue;
                    }
                    int gridX = baseGridX + dx;
                    int gridZ = baseGridZ + dz;
                    Candidate candidate = evaluateGridCandidate(level, gridX, gridZ, playerPos, playerChunk, bestDistance, viewDistanceChunks, registry);
                    if (candidate != null && candidate.distanceSqr() < bestDistance) {
                        bestDistance = candidate.distanceSqr();
                        bestCandidate = candidate;
                        foundThisRing = true;
                    }
                }
            }
            if (foundThisRing) {
                break;
            }
        }
        return bestCandidate;
    }

    private Candidate evaluateGridCandidate(ServerLevel level,
                                            int gridX,
                                            int gridZ,
                                            BlockPos playerPos,
                                            ChunkPos playerChunk,
                                            double currentBestDistance,
                                            int viewDistanceChunks,
                                            PlacedBuildingRegistry registry) {
        long key = ChunkPos.asLong(gridX, gridZ);
        if (debugChunkOnly && debugHandledGrids.contains(key)) {
            return null;
        }
        if (knownEmptyGrids.contains(key) || sessionFailureGrids.contains(key) || activeTasks.containsKey(key)) {
            return null;
        }

        if (registry != null && registry.isLegacyGridBlocked(key)) {
            return null;
        }

        StructurePosition position = positionResolver.getStructureAt(gridX, gridZ);
        if (position == null) {
            knownEmptyGrids.add(key);
            return null;
        }

        // 获取模板元数据以判断是否需要预生成
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(position.getTemplateId());
        if (metadata == null) {
            knownEmptyGrids.add(key);
            return null;
        }

        int centerX = playerChunk != null ? playerChunk.x : (playerPos.getX() >> 4);
        int centerZ = playerChunk != null ? playerChunk.z : (playerPos.getZ() >> 4);
        int rangeChunks = Math.max(1, PRELOAD_RANGE_CHUNKS);
        ChunkPos anchor = new ChunkPos(position.getPosition());
        if (!ChunkTrackingView.isInViewDistance(centerX, centerZ, rangeChunks, anchor.x, anchor.z)) {
            return null;
        }

        boolean inViewDistance = viewDistanceChunks > 0
                && ChunkTrackingView.isInViewDistance(centerX, centerZ, viewDistanceChunks, anchor.x, anchor.z);
        if (!inViewDistance && !metadata.requiresPregen()) {
            // 不在视距内时仅预载需要预生成的模板
            return null;
        }
        
        double distanceSqr = position.getPosition().distSqr(playerPos);
        if (distanceSqr < Mth.square(MIN_DISTANCE_TO_PLAYER)) {
            return null;
        }
        if (distanceSqr >= currentBestDistance) {
            return null;
        }
        return new Candidate(key, gridX, gridZ, position, distanceSqr);
    }

    /**
     * On a failed start, `fail` records the reason, logs it and adds the grid to the saved empty
     * set, and the caller also adds it to the session failures.
     */
    private PregenTask createTaskForCandidate(ServerLevel level, Candidate candidate) {
        PregenTask task = new PregenTask(candidate);
        if (!task.start(level)) {
            task.fail("初始化失败");
            return null;
        }
        return task;
    }

    /**
     * Both log helpers drop messages while logging is off, so calls in hot paths cost only the
     * flag check and argument setup.
     */
    private static void logInfo(String message, Object... args) {
        if (LOG_ENABLED) {
            LOGGER.info(message, args);
        }
    }

    private static void logWarn(String message, Object... args) {
        if (LOG_ENABLED) {
            LOGGER.warn(message, args);
        }
    }

    /**
     * 单个网格预生成任务的实现。
     * 负责完整的状态机流程：等待区块生成 -> 计算放置位置 -> 创建建造任务 -> 等待建造完成。
     */
    private final class PregenTask {
        /**
         * The limit counts consecutive ticks with no status from the building task manager; the
         * task fails on the 201st such tick, and any reported status resets the count.
         */
        private static final int BUILDING_STATUS_MISSING_FAIL_TICKS = 200;
        private final Candidate candidate;
        private final String templateId;

        private TemplateMetadata metadata;
        private HywStructureTemplate template;
        /**
         * A Y of `Integer.MIN_VALUE` marks a placement whose height has not been sampled yet;
         * `ensurePlacementComputed` and `formatPos` both test for it.
         */
        private BlockPos placement;

        /**
         * The anchor chunk first, then the other covered chunks, without duplicates.
         */
        private List<ChunkPos> requiredChunks = List.of();
        /**
         * Unordered work list of chunk keys not yet confirmed generated; it shrinks by
         * swap-removal as chunks are found.
         */
        private LongArrayList pendingChunkKeys = null;
        private int pendingChunkCursor = 0;
        /**
         * The bounds fields hold meaningful values only while this is true.
         */
        private boolean chunkBoundsReady = false;
        private int minChunkX;
        private int maxChunkX;
        private int minChunkZ;
        private int maxChunkZ;
        private int generatedChunkCount = 0;
        private int lastChunkProgressPercent = -1;
        private ChunkPos anchorChunk;

        private long startNano = 0L;
        private long generationWaitStartNano = -1L;
        private long generationWaitDurationMs = 0L;
        private long totalBlocks = 0L;
        private long expectedBuildSeconds = 0L;

        private UUID buildingTaskId;
        private UUID registeredBuildingId;
        private long buildingWaitStartNano = -1L;
        private boolean waitingForBuildingCompletion = false;
        private int missingStatusTicks = 0;
        private float lastKnownProgress = 0.0f;
        private int lastLoggedProgressPercent = -1;

        private boolean finished = false;
        private boolean success = false;
        private boolean cancelled = false;
        private String outcomeReason = "";
        /**
         * Set once, never cleared; after it is true, reconciliation no longer cancels the task and
         * the cursor stops targeting it.
         */
        private boolean chunksGenerated = false;
        private boolean anchorTicketHeld = false;
        private boolean anchorChunkReady = false;
        /**
         * Once set, it stays set; `chunksHidden` tracks whether chunks are currently hidden, so
         * each hide is matched by at most one show.
         */
        private boolean hideChunksFromClients = false;
        private boolean chunksHidden = false;
        /**
         * Placement rate for this task, taken from the global rate at construction and raised to
         * the near rate when a player comes close.
         */
        private double blocksPerSecond;

        PregenTask(Candidate candidate) {
            this.candidate = candidate;
            this.templateId = candidate.position().getTemplateId();
            this.blocksPerSecond = BLOCKS_PER_SECOND;
        }

        /**
         * Loads metadata and template, works out the covered chunks, and decides whether the task
         * starts near a player. It returns false with `outcomeReason` set when metadata or
         * template is missing.
         */
        boolean start(ServerLevel level) {
            startNano = System.nanoTime();
            metadata = TemplateManager.getInstance().getMetadata(templateId);
            if (metadata == null) {
                outcomeReason = "模板元数据缺失";
                return false;
            }
            template = TemplateManager.getInstance().loadTemplate(templateId);
            if (template == null) {
                outcomeReason = "模板数据缺失";
                return false;
            }
            BlockPos basePos = candidate.position().getPosition();
            // X and Z come from the structure position; Y is left unset until terrain sampling.
            placement = new BlockPos(basePos.getX(), Integer.MIN_VALUE, basePos.getZ());
            anchorChunk = new ChunkPos(basePos);
            List<ChunkPos> coverage = StructurePlacementHelper.computeChunkCoverage(
                    basePos.getX(),
                    basePos.getZ(),
                    candidate.position().getRotation(),
                    metadata,
                    template
            );
            // A `LinkedHashSet` keeps first-seen order and drops duplicates; the anchor is added
            // first, so the set always has at least one chunk.
            LinkedHashSet<Long> unique = new LinkedHashSet<>();
            unique.add(new ChunkPos(basePos).toLong());
            for (ChunkPos chunkPos : coverage) {
                unique.add(chunkPos.toLong());
            }
            if (!unique.isEmpty()) {
                List<ChunkPos> chunkList = new ArrayList<>(unique.size());
                for (long key : unique) {
                    chunkList.add(new ChunkPos(key));
                }
                requiredChunks = List.copyOf(chunkList);
            } else {
                requiredChunks = List.of();
            }
            prepareChunkBounds();
            initializePendingChunkKeys();
            generatedChunkCount = 0;
            // `requiredChunks` always holds the anchor chunk, so a new task always starts with its
            // chunk stage open.
            chunksGenerated = requiredChunks.isEmpty();
            boolean viewDistanceTask = chunkBoundsReady
                    ? isAnyPlayerWithinViewDistance(level, minChunkX, maxChunkX, minChunkZ, maxChunkZ)
                    : isAnyPlayerWithinViewDistance(level, requiredChunks);
            // A task that starts within some player's view distance builds at the near rate and
            // hides its chunks from clients; otherwise it uses the slow rate. Both rates are
            // floored at 1.
            this.blocksPerSecond = viewDistanceTask
                    ? Math.max(1.0D, NEAR_BLOCKS_PER_SECOND)
                    : Math.max(1.0D, BLOCKS_PER_SECOND);
            this.hideChunksFromClients = viewDistanceTask;
            if (hideChunksFromClients) {
                hideChunks(level);
            }
            // Floored at 1 so the build-time calculation never starts from zero blocks.
            totalBlocks = Math.max(1L, metadata.getTotalBlocks());
            return true;
        }

        void tick(ServerLevel level) {
            if (finished || cancelled) {
                return;
            }

            // Runs before any stage, so a player who comes close mid-build can still speed up the
            // build.
            updateViewDistanceState(level);

            if (waitingForBuildingCompletion) {
                monitorBuildingTask(level);
                return;
            }

            if (!ensureChunksGenerated(level)) {
                return;
            }

            // Chunk-only mode ends the task here, before any ticket, placement or building work.
            if (debugChunkOnly) {
                // 仅区块模式：跳过后续放置和建造
                finishChunkOnly();
                return;
            }

            if (!ensureAnchorChunkReady(level)) {
                return;
            }

            if (!ensurePlacementComputed(level)) {
                return;
            }

            createBuildingTask(level);
        }

        /**
         * Ignored once finished. When a build is running and `cancelOutstanding` is false, the
         * build keeps going: the building id is dropped so it stays registered, and the grid is
         * saved as handled. In every other case any registered building is removed.
         */
        void cancel(String reason, boolean cancelOutstanding) {
            if (finished) {
                return;
            }
            cancelled = true;
            outcomeReason = reason;
            // Computed before `waitingForBuildingCompletion` is reset below, which it depends on.
            boolean buildContinues = waitingForBuildingCompletion && buildingTaskId != null && !cancelOutstanding;
            // Only with `cancelOutstanding` is the running building task itself cancelled through
            // the building task manager.
            if (waitingForBuildingCompletion && buildingTaskId != null && cancelOutstanding && cachedLevel != null) {
                BuildingTaskManager.get(cachedLevel).cancelTask(cachedLevel, buildingTaskId);
            }
            waitingForBuildingCompletion = false;
            missingStatusTicks = 0;
            showChunks(cachedLevel);
            releaseAnchorChunkTicket();
            finished = true;
            long totalDurationMs = (System.nanoTime() - startNano) / 1_000_000L;
            if (buildContinues) {
                registeredBuildingId = null;
                persistGridHandled();
            } else {
                cleanupRegisteredBuilding();
            }
        }

        /**
         * Disabled mode: shows hidden chunks again, still watches for a near player and monitors a
         * running build. Otherwise it releases the anchor ticket every tick without moving the
         * chunk or placement stages forward.
         */
        void tickWhenDisabled(ServerLevel level) {
            if (finished || cancelled) {
                return;
            }
            showChunks(level);
            updateViewDistanceState(level);
            if (waitingForBuildingCompletion) {
                monitorBuildingTask(level);
                return;
            }
            releaseAnchorChunkTicket();
        }

        boolean isFinished() {
            return finished;
        }

        boolean wasSuccessful() {
            return success;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Records the min and max chunk X and Z of the required chunks for the bounding-box view
         * test. For example, chunks (3,5), (4,5) and (3,7) give x 3..4 and z 5..7.
         */
        private void prepareChunkBounds() {
            if (requiredChunks == null || requiredChunks.isEmpty()) {
                chunkBoundsReady = false;
                return;
            }
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (ChunkPos pos : requiredChunks) {
                minX = Math.min(minX, pos.x);
                maxX = Math.max(maxX, pos.x);
                minZ = Math.min(minZ, pos.z);
                maxZ = Math.max(maxZ, pos.z);
            }
            this.minChunkX = minX;
            this.maxChunkX = maxX;
            this.minChunkZ = minZ;
            this.maxChunkZ = maxZ;
            this.chunkBoundsReady = true;
        }

        /**
         * Idempotent: it builds the list only once, so progress survives repeated calls from
         * `ensureChunksGenerated`.
         */
        private void initializePendingChunkKeys() {
            if (pendingChunkKeys != null) {
                return;
            }
            if (requiredChunks == null || requiredChunks.isEmpty()) {
                pendingChunkKeys = new LongArrayList();
                return;
            }
            LongArrayList pending = new LongArrayList(requiredChunks.size());
            for (ChunkPos pos : requiredChunks) {
                pending.add(pos.toLong());
            }
            pendingChunkKeys = pending;
            pendingChunkCursor = 0;
        }

        /**
         * Round-robin check over the pending keys. A generated key is replaced by the last key and
         * the cursor stays put, so the moved key is checked next. For example, [A,B,C] with A
         * generated becomes [C,B] with the cursor still at 0. A key that is not generated advances
         * the cursor, which wraps to 0 at the end.
         */
        private boolean ensureChunksGenerated(ServerLevel level) {
            if (chunksGenerated) {
                return true;
            }
            if (generationWaitStartNano < 0L) {
                generationWaitStartNano = System.nanoTime();
            }
            int total = requiredChunks.size();
            if (total == 0) {
                chunksGenerated = true;
                generationWaitDurationMs = Math.max(0L, (System.nanoTime() - generationWaitStartNano) / 1_000_000L);
                return true;
            }
            initializePendingChunkKeys();
            // The check count is fixed from the list size at the start; the loop also stops if the
            // list empties first.
            int checks = Math.min(CHUNK_GENERATION_CHECKS_PER_TICK, pendingChunkKeys.size());
            for (int checked = 0; checked < checks && !pendingChunkKeys.isEmpty(); checked++) {
                if (pendingChunkCursor >= pendingChunkKeys.size()) {
                    pendingChunkCursor = 0;
                }
                long key = pendingChunkKeys.getLong(pendingChunkCursor);
                if (isChunkGenerated(level, key)) {
                    int lastIndex = pendingChunkKeys.size() - 1;
                    if (lastIndex != pendingChunkCursor) {
                        pendingChunkKeys.set(pendingChunkCursor, pendingChunkKeys.getLong(lastIndex));
                    }
                    pendingChunkKeys.removeLong(lastIndex);
                } else {
                    pendingChunkCursor++;
                }
            }
            // Progress is rounded to a whole percent: 3 of 8 chunks gives 37.5, which rounds to
            // 38.
            generatedChunkCount = total - pendingChunkKeys.size();
            int progress = Math.round(generatedChunkCount * 100.0f / total);
            if (progress != lastChunkProgressPercent) {
                lastChunkProgressPercent = progress;
            }
            if (pendingChunkKeys.isEmpty()) {
                chunksGenerated = true;
                generationWaitDurationMs = Math.max(0L, (System.nanoTime() - generationWaitStartNano) / 1_000_000L);
                return true;
            }
            return false;
        }

        /**
         * Requests a persistent ticket for the anchor chunk once, then waits each tick until
         * `getChunkNow` returns the chunk.
         */
        private boolean ensureAnchorChunkReady(ServerLevel level) {
            if (anchorChunkReady) {
                return true;
            }
            if (anchorChunk == null) {
                return false;
            }
            if (!anchorTicketHeld) {
                chunkManager.requestPersistentChunk(anchorChunk.x, anchorChunk.z);
                anchorTicketHeld = true;
            }
            if (level.getChunkSource().getChunkNow(anchorChunk.x, anchorChunk.z) == null) {
                return false;
            }
            anchorChunkReady = true;
            return true;
        }

        /**
         * Clears both the held and ready flags, so a later `ensureAnchorChunkReady` requests a new
         * ticket and waits again.
         */
        private void releaseAnchorChunkTicket() {
            if (!anchorTicketHeld || anchorChunk == null || chunkManager == null) {
                return;
            }
            chunkManager.releasePersistentChunk(anchorChunk.x, anchorChunk.z);
            anchorTicketHeld = false;
            anchorChunkReady = false;
        }

        /**
         * Does nothing if chunks are already hidden or hiding was not chosen, so the visibility
         * manager is asked to hide these chunks at most once per show.
         */
        private void hideChunks(ServerLevel level) {
            if (chunksHidden || !hideChunksFromClients || level == null || requiredChunks == null || requiredChunks.isEmpty()) {
                return;
            }
            ChunkVisibilityManager.get(level).hideChunks(requiredChunks);
            chunksHidden = true;
        }

        private void showChunks(ServerLevel level) {
            if (!chunksHidden || level == null || requiredChunks == null || requiredChunks.isEmpty()) {
                return;
            }
            ChunkVisibilityManager.get(level).showChunks(requiredChunks);
            chunksHidden = false;
        }

        /**
         * One-way switch to near mode when any player comes within view distance. It raises the
         * rate, hides the chunks, and shortens an already running build. For example, 120000
         * blocks at 50000 per second gives ceil(2.4) = 3 seconds. `expectedBuildSeconds` is
         * updated only when the building task accepts the new time.
         */
        private void updateViewDistanceState(ServerLevel level) {
            if (hideChunksFromClients || level == null) {
                return;
            }
            if (chunkBoundsReady) {
                if (!isAnyPlayerWithinViewDistance(level, minChunkX, maxChunkX, minChunkZ, maxChunkZ)) {
                    return;
                }
            } else if (!isAnyPlayerWithinViewDistance(level, requiredChunks)) {
                return;
            }
            hideChunksFromClients = true;
            blocksPerSecond = Math.max(1.0D, NEAR_BLOCKS_PER_SECOND);
            hideChunks(level);
            if (buildingTaskId != null) {
                BuildingTask task = BuildingTaskManager.get(level).getTask(buildingTaskId);
                if (task != null) {
                    long buildTimeSeconds = Math.max(1L, (long) Math.ceil(totalBlocks / blocksPerSecond));
                    long currentTick = WorldTickCounter.get(level).getTotalWorldTicks();
                    if (task.updateBuildTimeSeconds(buildTimeSeconds, currentTick)) {
                        expectedBuildSeconds = buildTimeSeconds;
                    }
                }
            }
        }

        /**
         * Samples the placement height once; later calls return at once because Y is set.
         */
        private boolean ensurePlacementComputed(ServerLevel level) {
            if (placement == null) {
                fail("放置位置无效");
                return false;
            }
            if (placement.getY() != Integer.MIN_VALUE) {
                return true;
            }
            BlockPos basePos = candidate.position().getPosition();
            BlockPos computed;
            try {
                computed = TerrainSamplingService.computePlacementPosition(level, basePos, metadata, candidate.position().getGenerationSeed());
            } finally {
                releaseAnchorChunkTicket();
            }
            if (computed == null) {
                fail("放置位置无效");
                return false;
            }
            placement = computed;
            return true;
        }

        /**
         * Build time is total blocks divided by the task's rate, rounded up and at least 1 second.
         * For example, 5000 blocks at 1000 per second gives 5 seconds, and 500 blocks gives
         * ceil(0.5) = 1.
         */
        private void createBuildingTask(ServerLevel level) {
            double seconds = totalBlocks / blocksPerSecond;
            long buildTimeSeconds = Math.max(1L, (long) Math.ceil(seconds));
            long creationStart = System.nanoTime();

            BuildTemplateService.BuildResult result = BuildTemplateService.createBuildingTaskWithResult(
                    level,
                    template,
                    templateId,
                    placement,
                    candidate.position().getRotation(),
                    0.0f,
                    buildTimeSeconds,
                    "SYSTEM",
                    template.getConnectionLayerDepth() > 0,
                    true,
                    false,
                    false,
                    false
            );
            long creationDurationMs = (System.nanoTime() - creationStart) / 1_000_000L;

            // Uses the detailed message when present, otherwise the name of the failure reason.
            if (!result.isSuccess()) {
                String details = result.details != null ? result.details : result.failureReason.name();
                fail("建造任务创建失败: " + details);
                return;
            }

            // `registeredBuildingId` is kept so that a later failure or cancellation can remove
            // the building from the registry.
            buildingTaskId = result.taskId;
            registeredBuildingId = result.buildingId;
            expectedBuildSeconds = buildTimeSeconds;
            waitingForBuildingCompletion = true;
            buildingWaitStartNano = System.nanoTime();
            missingStatusTicks = 0;
            lastKnownProgress = 0.0f;
            lastLoggedProgressPercent = -1;
            outcomeReason = "建造进行中";

            long totalDurationMs = (System.nanoTime() - startNano) / 1_000_000L;
            logInfo(
                    "Pregen | 任务开始 | 模板:{} | 位置:{} | 区块生成等待:{}ms | 创建耗时:{}ms | 累计耗时:{}ms | 建造ID:{} | 目标时长:{}s",
                    templateId,
                    formatPos(placement),
                    generationWaitDurationMs,
                    creationDurationMs,
                    totalDurationMs,
                    buildingTaskId,
                    expectedBuildSeconds
            );
        }

        /**
         * Ends successfully without building. The grid goes to `debugHandledGrids` rather than the
         * saved empty set, so leaving chunk-only mode lets the grid be built later.
         */
        private void finishChunkOnly() {
            if (finished) {
                return;
            }
            success = true;
            finished = true;
            waitingForBuildingCompletion = false;
            releaseAnchorChunkTicket();
            showChunks(cachedLevel);
            missingStatusTicks = 0;
            outcomeReason = "仅生成区块";
            debugHandledGrids.add(candidate.gridKey());
        }

        /**
         * Polls the building task each tick. A missing status counts toward the failure limit, a
         * failed status fails the task, and a completed status finishes it successfully and saves
         * the grid as handled.
         */
        private void monitorBuildingTask(ServerLevel level) {
            if (buildingTaskId == null) {
                fail("建造任务ID缺失");
                return;
            }
            BuildingTaskManager taskManager = BuildingTaskManager.get(level);
            BuildingTaskManager.BuildingTaskStatus status = taskManager.getTaskStatus(buildingTaskId);
            if (status == null) {
                missingStatusTicks++;
                if (missingStatusTicks > BUILDING_STATUS_MISSING_FAIL_TICKS) {
                    fail("建造任务状态缺失");
                }
                return;
            }
            missingStatusTicks = 0;
            lastKnownProgress = status.progress;
            if (status.failed) {
                String details = status.failureReason != null ? status.failureReason : "未知原因";
                fail("建造任务失败: " + details);
                return;
            }
            // Progress is clamped to 0..100 after rounding, so a reported value slightly outside
            // 0..1 still yields a valid percent.
            int progressPercent = Mth.clamp(Math.round(status.progress * 100.0f), 0, 100);
            if (progressPercent != lastLoggedProgressPercent) {
                lastLoggedProgressPercent = progressPercent;
            }
            if (!status.completed) {
                return;
            }
            waitingForBuildingCompletion = false;
            success = true;
            finished = true;
            outcomeReason = "建造完成";
            showChunks(level);
            // The building stays registered because it completed; clearing the id keeps any later
            // cleanup from removing it.
            registeredBuildingId = null;
            persistGridHandled();
            long buildDurationMs = buildingWaitStartNano > 0L
                    ? Math.max(0L, (System.nanoTime() - buildingWaitStartNano) / 1_000_000L)
                    : 0L;
            long totalDurationMs = Math.max(0L, (System.nanoTime() - startNano) / 1_000_000L);
            logInfo(
                    "Pregen | 任务完成 | 模板:{} | 位置:{} | 区块生成等待:{}ms | 建造等待:{}ms | 总耗时:{}ms | 建造ID:{} | 目标时长:{}s",
                    templateId,
                    formatPos(placement),
                    generationWaitDurationMs,
                    buildDurationMs,
                    totalDurationMs,
                    buildingTaskId,
                    expectedBuildSeconds
            );
        }

        /**
         * Ignored once finished. It releases the ticket, shows chunks and removes any registered
         * building, then saves the grid as handled, so a failed grid is not chosen again even
         * after a reload.
         */
        private void fail(String reason) {
            if (finished) {
                return;
            }
            success = false;
            finished = true;
            waitingForBuildingCompletion = false;
            releaseAnchorChunkTicket();
            showChunks(cachedLevel);
            missingStatusTicks = 0;
            outcomeReason = reason;
            cleanupRegisteredBuilding();
            long totalDurationMs = (System.nanoTime() - startNano) / 1_000_000L;
            logWarn(
                    "Pregen | 任务失败 | 模板:{} | 位置:{} | 耗时:{}ms | 原因:{}",
                    templateId,
                    formatPos(placement),
                    totalDurationMs,
                    reason
            );
            persistGridHandled();
        }

        /**
         * Adds the grid to the saved empty set, marking the data dirty only when the grid is new.
         */
        private void persistGridHandled() {
            if (knownEmptyGrids.add(candidate.gridKey())) {
                setDirty();
            }
        }

        /**
         * The phase comes from the first matching state, in order: cancelled, finished, building,
         * chunk stage, anchor load, placement sampling, then ready to create the building task.
         */
        String getSummary() {
            String phase;
            if (cancelled) {
                phase = "已取消";
            } else if (finished) {
                phase = success ? "已完成" : "已失败";
            } else if (waitingForBuildingCompletion) {
                int percent = Mth.clamp(Math.round(lastKnownProgress * 100.0f), 0, 100);
                phase = String.format(Locale.ROOT, "建造中 %d%%", percent);
            } else if (!chunksGenerated) {
                int percent = lastChunkProgressPercent >= 0 ? lastChunkProgressPercent : 0;
                phase = String.format(Locale.ROOT, "等待区块生成 %d%%", percent);
            } else if (!anchorChunkReady) {
                phase = "锚点加载中";
            } else if (placement != null && placement.getY() == Integer.MIN_VALUE) {
                phase = "放置位置计算中";
            } else {
                phase = "建造任务准备";
            }

            String placementStr = formatPos(placement);
            String taskIdStr = buildingTaskId != null ? buildingTaskId.toString() : "-";
            return String.format(Locale.ROOT,
                    "模板:%s | 网格:(%d,%d) | 阶段:%s | 位置:%s | 建造ID:%s",
                    templateId,
                    candidate.gridX(),
                    candidate.gridZ(),
                    phase,
                    placementStr,
                    taskIdStr
            );
        }

        /**
         * The update is broadcast only when the building was found and the registry reports it
         * removed; the id is cleared either way.
         */
        private void cleanupRegisteredBuilding() {
            if (registeredBuildingId == null || cachedLevel == null) {
                return;
            }
            PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(cachedLevel);
            PlacedBuilding building = registry.getBuilding(registeredBuildingId);
            if (building != null && registry.removeBuilding(registeredBuildingId)) {
                ServerPacketHandler.broadcastBuildingUpdate(cachedLevel, building, true);
            }
            registeredBuildingId = null;
        }
    }

    /**
     * An unsampled Y (`Integer.MIN_VALUE`) prints as "?".
     */
    private static String formatPos(BlockPos pos) {
        if (pos == null) {
            return "(?, ?, ?)";
        }
        String y = pos.getY() == Integer.MIN_VALUE ? "?" : Integer.toString(pos.getY());
        return "(" + pos.getX() + "," + y + "," + pos.getZ() + ")";
    }

    /**
     * Reads the duration of the last completed tick from the server's tick-time array, wrapping
     * the index by the array length. For example, with length 100 and tick count 250 it reads slot
     * 49. It returns -1 when no tick has run or no data is available.
     */
    private static double getLastServerTickMs(ServerLevel level) {
        if (level == null) {
            return -1.0D;
        }
        MinecraftServer server = level.getServer();
        if (server == null) {
            return -1.0D;
        }
        int tickCount = server.getTickCount();
        if (tickCount <= 0) {
            return -1.0D;
        }
        long[] tickTimes = server.getTickTimesNanos();
        if (tickTimes.length == 0) {
            return -1.0D;
        }
        int index = (tickCount - 1) % tickTimes.length;
        return tickTimes[index] / 1_000_000.0D;
    }

    public boolean isEnabled() {
        return pregenEnabled;
    }

    /**
     * No-op when the state is unchanged. Disabling clears the pre-generation cursor group and
     * releases every task's anchor ticket but keeps the tasks, which then advance through
     * `tickWhenDisabled`.
     */
    public void setEnabled(ServerLevel level, boolean enabled) {
        if (pregenEnabled == enabled) {
            return;
        }
        if (level != null) {
            ensureRuntime(level);
        }
        this.pregenEnabled = enabled;
        setDirty();
        
        if (!enabled) {
            // 禁用时保留已接管任务直到完成
            if (level != null) {
                ensureRuntime(level);
            }
            if (pregenCursorGroup != null) {
                pregenCursorGroup.clear("系统禁用", true);
            }
            for (PregenTask task : activeTasks.values()) {
                task.releaseAnchorChunkTicket();
            }
            logInfo("Pregen | 系统已禁用，停止提交新任务");
        } else {
            logInfo("Pregen | 系统已启用");
        }
    }

    /**
     * Keys are copied first because `cancelTask` removes entries from the map while the loop runs.
     */
    public void cancelAllTasks(String reason, boolean cancelOutstanding) {
        List<Long> keys = new ArrayList<>(activeTasks.keySet());
        for (long key : keys) {
            cancelTask(key, reason, cancelOutstanding);
        }
        activeTasks.clear();
    }

    /**
     * One line per active task, in the map's iteration order.
     */
    public List<String> getActiveTaskSummaries() {
        List<String> summaries = new ArrayList<>(activeTasks.size());
        for (ObjectIterator<Long2ObjectMap.Entry<PregenTask>> it = activeTasks.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<PregenTask> entry = it.next();
            summaries.add(entry.getValue().getSummary());
        }
        return summaries;
    }

    public List<Long> getActiveTaskGridKeys() {
        List<Long> keys = new ArrayList<>(activeTasks.size());
        for (ObjectIterator<Long2ObjectMap.Entry<PregenTask>> it = activeTasks.long2ObjectEntrySet().iterator(); it.hasNext(); ) {
            Long2ObjectMap.Entry<PregenTask> entry = it.next();
            keys.add(entry.getLongKey());
        }
        return keys;
    }

    /**
     * Builds one diagnostic line combining settings, set sizes, chunk ticket counts and cursor
     * statistics; before the first runtime setup, the level-dependent parts show placeholders.
     */
    public String getStats() {
        String slowStats = "游标:未初始化";
        if (cachedLevel != null) {
            // Falls back to looking up the cursor manager when the cached reference is not yet
            // set.
            ChunkCursorManager manager = cursorManager != null ? cursorManager : ChunkCursorManager.get(cachedLevel);
            slowStats = manager.getStats(CURSOR_GROUP_ID);
        }

        String slotsPerPlayer = MAX_CONCURRENT_TASKS_PER_PLAYER <= 0 ? "无限" : String.valueOf(MAX_CONCURRENT_TASKS_PER_PLAYER);
        
        String loadedChunksStr = "未知";
        String playerDistanceStr = "玩家:未知";
        
        if (cachedLevel != null) {
            ServerChunkCache chunkSource = cachedLevel.getChunkSource();
            int total = chunkSource.getLoadedChunksCount();
            int fullOrBetter = 0;       // level <= 33
            int blockTickingOrBetter = 0; // level <= 32
            int entityTickingOrBetter = 0; // level <= 31
            
            ChunkMap map = chunkSource.chunkMap;
            ChunkMapAccessor mapAccessor = (ChunkMapAccessor) map;
            // A lower ticket level means a stronger load, so the buckets are cumulative: a holder
            // at the entity-ticking level is also counted in the two weaker buckets.
            for (ChunkHolder holder : mapAccessor.invokeGetChunks()) {
                int ticketLevel = holder.getTicketLevel();
                if (ticketLevel <= ChunkLevel.byStatus(ChunkStatus.FULL)) {
                    fullOrBetter++;
                }
                if (ticketLevel <= ChunkLevel.byStatus(ChunkStatus.FULL) - 1) {
                    blockTickingOrBetter++;
                }
                if (ticketLevel <= ChunkLevel.byStatus(ChunkStatus.FULL) - 2) {
                    entityTickingOrBetter++;
                }
            }
            loadedChunksStr = String.format(Locale.ROOT, "总%d FULL<=33:%d BT<=32:%d ET<=31:%d", total, fullOrBetter, blockTickingOrBetter, entityTickingOrBetter);
            
            MinecraftServer server = cachedLevel.getServer();
            int playerCount = cachedLevel.players().size();
            int viewDistance = server.getPlayerList().getViewDistance();
            int simulationDistance = server.getPlayerList().getSimulationDistance();
            playerDistanceStr = String.format(Locale.ROOT, "玩家:%d VD:%d SD:%d Ring:%d", playerCount, viewDistance, simulationDistance, ChunkLevel.RADIUS_AROUND_FULL_CHUNK);
        }
        
        String chunkManagerStats = chunkManager != null
                ? String.format(Locale.ROOT, "Chunk票据:追踪=%d/%d 持久=%d(%d)",
                chunkManager.getActiveTrackedChunkCount(),
                chunkManager.getTrackedChunkCount(),
                chunkManager.getPersistentTicketChunkCount(),
                chunkManager.getPersistentTicketRefTotal())
                : "Chunk票据:未初始化";
        return String.format(Locale.ROOT,
                "预载启用:%s | 活动任务:%d | %s | 加载区块:%s | 已知空网格:%d | 失败网格:%d | 每玩家槽位:%s | 预载范围:%d | 预载确认区块:%d | %s | 日志:%s | 仅加载区块:%s | 跳过游标移动:%s | %s",
                pregenEnabled ? "是" : "否",
                activeTasks.size(),
                playerDistanceStr,
                loadedChunksStr,
                knownEmptyGrids.size(),
                sessionFailureGrids.size(),
                slotsPerPlayer,
                PRELOAD_RANGE_CHUNKS,
                generatedChunks.size(),
                chunkManagerStats,
                LOG_ENABLED ? "是" : "否",
                debugChunkOnly ? "是" : "否",
                debugSkipCursorMove ? "是" : "否",
                slowStats
        );
    }
}
