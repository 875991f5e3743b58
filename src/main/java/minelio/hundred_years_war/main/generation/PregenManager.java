/*
 * Runs a per-dimension scheduler that finds grid cells near players whose structure needs
 * pregeneration, warms their chunks, and hands each one to the building task system. On each tick,
 * tick() first advances every active PregenTask, then searches grid rings around each player for
 * the closest unhandled cell and starts new tasks until the concurrency limit is reached. A task
 * moves through these stages in order: chunk preheat batches, an anchor chunk ticket, terrain
 * sampling for the final Y, building task creation, and then polling until the build completes or
 * fails. Grid keys that are finished, failed or structure-less go into knownEmptyGrids, which is
 * saved with the level; failures are also kept in sessionFailureGrids for the current run.
 */
package minelio.hundred_years_war.main.generation;

import net.minecraft.core.HolderLookup;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.BuildTemplateService;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

/**
 * 负责主动预生成结构模板的顶层调度器。
 *
 * <p>统筹候选选择、区块批次预热与建造任务创建。</p>
 *
 * <p><b>功能定位</b>：</p>
 * <ul>
 *   <li>围绕玩家位置在网格中搜索尚未处理的结构候选。</li>
 *   <li>驱动 {@link PregenTask} 管理生命周期并汇总调试统计。</li>
 *   <li>结合 {@link PlacedBuildingRegistry} 与 {@link HywChunkManager} 完成预热与落地。</li>
 * </ul>
 *
 * <p><b>注意事项</b>：</p>
 * <ul>
 *   <li>已被 {@link InstGenManager} 占用的网格会被跳过，以避免重复生成。</li>
 *   <li>{@code knownEmptyGrids} 会被持久化，{@code sessionFailureGrids} 仅在本次运行中有效。</li>
 * </ul>
 */
public class PregenManager extends SavedData {

    private static final Logger LOGGER = LoggerFactory.getLogger(PregenManager.class);
    private static final String DATA_NAME = "hundred_years_war_pregen";
    /**
     * With 99999 as the batch size, a structure covering, say, 40 chunks is warmed in a single
     * batch; only coverage larger than this value is split across several ticks.
     */
    private static final int DEFAULT_BATCH_SIZE = 99999; // 预热 batches 的默认尺寸
    /**
     * Rings are searched out to this many grid cells from the player's own cell, so at most 25 by
     * 25 cells are examined per player per search.
     */
    private static final int MAX_GRID_SEARCH_RADIUS = 12;
    /**
     * Compared against the squared distance to the structure base; a value of zero lets every
     * distance through this check.
     */
    private static final int MIN_DISTANCE_TO_PLAYER = 0;
    /**
     * Caps how many candidate searches one tick may run, so a tick that keeps finding grids it
     * cannot start does not loop without end.
     */
    private static final int MAX_CANDIDATE_ATTEMPTS = 8;
    private static final long CANDIDATE_SELECTION_WARN_THRESHOLD_MS = 50L;
    private static final long GLOBAL_TICK_WARN_THRESHOLD_MS = 50L;

    /**
     * These four settings are static and shared by every dimension's manager; they are volatile so
     * a change made through the setters is seen by the thread that runs tick().
     */
    private static volatile boolean LOG_ENABLED = false;
    private static volatile boolean DEBUG_LOGGING = false;
    private static volatile int MAX_CONCURRENT_TASKS = 1;
    private static volatile double BLOCKS_PER_SECOND = 10000.0D;

    /**
     * Grid keys (packed with ChunkPos.asLong over grid coordinates, not chunk coordinates) that
     * need no further work: grids with no structure, grids whose template needs no pregeneration,
     * and grids whose task completed or failed. This is the only set written by save().
     */
    private final LongSet knownEmptyGrids = new LongOpenHashSet();
    private boolean pregenEnabled = true;

    /**
     * Runtime helpers rebuilt by ensureRuntime() whenever the level changes; they are not part of
     * the saved data.
     */
    private transient ServerLevel cachedLevel;
    private transient HywChunkManager chunkManager;
    private transient StructurePositionResolver positionResolver;
    /**
     * At most one task per grid key; entries are removed either by tick() once the task reports
     * finished or by cancelTask().
     */
    private final Long2ObjectOpenHashMap<PregenTask> activeTasks = new Long2ObjectOpenHashMap<>();
    /**
     * Grids whose task failed or could not start during this run; they are skipped by the search
     * until restart, because this set is never saved.
     */
    private final LongOpenHashSet sessionFailureGrids = new LongOpenHashSet();
    /**
     * Starts at -1, which no game time equals, so the first tick always runs.
     */
    private long lastTickGameTime = -1L; // 防止同一游戏刻重复驱动预生成逻辑

    public PregenManager() {}

    /**
     * Loads the saved state; a tag without "enabled" leaves pregeneration enabled by default.
     */
    public PregenManager(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("enabled")) {
            this.pregenEnabled = tag.getBoolean("enabled");
        }
        // Tag type 9 is a list and element type 4 is a long, matching what save writes.
        if (tag.contains("empty", 9)) {
            ListTag list = tag.getList("empty", 4);
            for (int i = 0; i < list.size(); i++) {
                this.knownEmptyGrids.add(((LongTag) list.get(i)).getAsLong());
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("enabled", this.pregenEnabled);
        if (!this.knownEmptyGrids.isEmpty()) {
            ListTag list = new ListTag();
            for (long key : this.knownEmptyGrids) {
                list.add(LongTag.valueOf(key));
            }
            tag.put("empty", list);
        } else {
            tag.remove("empty");
        }
        return tag;
    }

    public static PregenManager get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        // One instance per dimension, because each ServerLevel has its own data storage; the
        // no-argument constructor creates fresh data and the tag constructor loads existing data.
        return storage.computeIfAbsent(new SavedData.Factory<>(PregenManager::new, PregenManager::new, null), DATA_NAME);
    }

    /**
     * 设置最大并发建造任务数量（槽位）
     *
     * @param slots 槽位数量（至少为 1）
     */
    public static void setMaxConcurrentTasks(int slots) {
        // Values below 1 are raised to 1, so tick() can always keep at least one task running.
        MAX_CONCURRENT_TASKS = Math.max(1, slots);
        logInfo("Pregen | 并发预载槽位已设置为 {}", MAX_CONCURRENT_TASKS);
    }

    /**
     * 设置每秒放置方块数（用于计算建造时长）
     */
    public static void setBlocksPerSecond(double rate) {
        // Clamped to at least 1.0 so the build-time division in createBuildingTask never divides
        // by zero or a negative rate; for example, 25000 blocks at 10000 per second gives 2.5,
        // which rounds up to 3 seconds.
        BLOCKS_PER_SECOND = Math.max(1.0D, rate);
        logInfo("Pregen | 每秒放置方块量设置为 {}", String.format(Locale.ROOT, "%.2f", BLOCKS_PER_SECOND));
    }

    public static void setLoggingEnabled(boolean enabled) {
        LOG_ENABLED = enabled;
        // Logs through LOGGER directly rather than logInfo, so the switch itself is reported even
        // when it turns logging off.
        LOGGER.info("Pregen | 日志输出 {}", enabled ? "开启" : "关闭");
    }

    public static void setDebugLoggingEnabled(boolean enabled) {
        DEBUG_LOGGING = enabled;
        LOGGER.info("Pregen | Debug日志 {}", enabled ? "开启" : "关闭");
    }

    public static boolean isDebugLoggingEnabled() {
        return DEBUG_LOGGING;
    }

    public void tick(ServerLevel level) {
        // Taken before the try so that the finally block measures the whole tick, early returns
        // included.
        long tickStartNano = System.nanoTime();
        try {
            if (level == null || level.players().isEmpty()) {
                return;
            }

            // Must run before any task work, because tasks use the chunk manager and position
            // resolver that this sets up.
            ensureRuntime(level);

            PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
            // The legacy sweep runs before the same-tick guard below, so it is reached on every
            // call, even a repeated call within the same game tick.
            registry.ensureLegacySweep(level);

            long gameTime = level.getGameTime();
            // A second call within the same game time stops here, so tasks never advance twice in
            // one tick.
            if (gameTime == this.lastTickGameTime) {
                return;
            }
            this.lastTickGameTime = gameTime;

            if (!this.pregenEnabled) {
                return;
            }

            // 推进所有活动任务
            List<Long> finishedKeys = new ArrayList<>();
            for (Long2ObjectMap.Entry<PregenTask> entry : this.activeTasks.long2ObjectEntrySet()) {
                PregenTask task = entry.getValue();
                task.tick(level);
                if (task.isFinished()) {
                    finishedKeys.add(entry.getLongKey());
                    // Failed tasks are barred for this session; cancelled ones are not, since a
                    // cancelled grid may still be picked again later.
                    if (!task.wasSuccessful() && !task.isCancelled()) {
                        this.sessionFailureGrids.add(entry.getLongKey());
                    }
                }
            }
            for (Long key : finishedKeys) {
                this.activeTasks.remove(key);
            }

            int attempts = 0;
            // Each pass runs a full search around every player; the loop stops when the slots are
            // full, when 8 attempts have been used, or when no candidate is left.
            while (this.activeTasks.size() < MAX_CONCURRENT_TASKS && attempts < MAX_CANDIDATE_ATTEMPTS) {
                attempts++;
                long selectionStart = System.nanoTime();
                Candidate candidate = findNextCandidate(level, registry);
                long selectionDurationMs = (System.nanoTime() - selectionStart) / 1_000_000L;
                if (candidate == null) {
                    break;
                }

                if (selectionDurationMs > CANDIDATE_SELECTION_WARN_THRESHOLD_MS) {
                    logWarn("Pregen | 候选选择耗时过长 | 模板:{} | 网格:({}, {}) | 耗时:{}ms",
                            candidate.position().getTemplateId(), candidate.gridX(), candidate.gridZ(), selectionDurationMs);
                }

                debug("候选选择 | 模板:{} | 网格:({}, {}) | 距离:{} | 延迟:{}ms",
                        candidate.position().getTemplateId(), candidate.gridX(), candidate.gridZ(),
                        String.format(Locale.ROOT, "%.1f", Math.sqrt(candidate.distanceSqr())), Math.max(0, selectionDurationMs));

                long gridKey = candidate.gridKey();
                // The search already filters these sets, but the key is checked again here before
                // a task is created for it.
                if (this.activeTasks.containsKey(gridKey) || this.sessionFailureGrids.contains(gridKey)) {
                    continue;
                }

                PregenTask task = createTaskForCandidate(level, candidate);
                // A null task means start() failed; the failed task has already written the grid
                // to knownEmptyGrids, and adding it here also keeps it out of the rest of this
                // session.
                if (task == null) {
                    this.sessionFailureGrids.add(gridKey);
                    continue;
                }

                this.activeTasks.put(gridKey, task);
                logInfo("Pregen | 计划任务 | 模板:{} | 网格:({}, {}) | 最近玩家距离:{}",
                        task.templateId, candidate.gridX(), candidate.gridZ(),
                        String.format(Locale.ROOT, "%.1f", Math.sqrt(candidate.distanceSqr())));
            }
        } finally {
            // Runs even on the early returns above, so slow ticks get reported whichever path they
            // took.
            long elapsedMs = (System.nanoTime() - tickStartNano) / 1_000_000L;
            if (elapsedMs > GLOBAL_TICK_WARN_THRESHOLD_MS) {
                // Level may be null on the early-return path, so the player count falls back to 0.
                int playerCount = level != null ? level.players().size() : 0;
                logWarn("Pregen | Tick 耗时异常 | 耗时:{}ms | 活动任务:{} | 玩家数:{}",
                        elapsedMs, this.activeTasks.size(), playerCount);
            }
        }
    }

    /**
     * 根据网格键停止某个预载任务。
     */
    public void cancelTask(long gridKey, String reason, boolean cancelOutstanding) {
        // Cancelling may need the chunk manager to clear warm state, so the runtime is rebuilt
        // from the cached level if it was never set up.
        if (this.chunkManager == null && this.cachedLevel != null) {
            ensureRuntime(this.cachedLevel);
        }
        PregenTask task = this.activeTasks.remove(gridKey);
        if (task != null) {
            // A null reason is replaced with the default text for a takeover by instant
            // generation.
            String actualReason = reason == null ? "被即时生成接管" : reason;
            task.cancel(actualReason, cancelOutstanding);
            logInfo("Pregen | 任务中止 | 模板:{} | 原因:{}", task.templateId, actualReason);
        }
    }

    public void cancelTaskForPosition(BlockPos pos, String reason, boolean cancelOutstanding) {
        if (pos == null) {
            return;
        }
        // floorDiv keeps negative coordinates in the right cell; with a grid size of 512, block x
        // = -1 maps to grid -1, while plain division would give 0.
        int gridX = Math.floorDiv(pos.getX(), StructureLocationGenerator.getGridSize());
        int gridZ = Math.floorDiv(pos.getZ(), StructureLocationGenerator.getGridSize());
        cancelTask(ChunkPos.asLong(gridX, gridZ), reason, cancelOutstanding);
    }

    private void ensureRuntime(ServerLevel level) {
        if (this.cachedLevel == level && this.chunkManager != null && this.positionResolver != null) {
            return;
        }
        this.cachedLevel = level;
        this.chunkManager = HywChunkManager.get(level);
        this.positionResolver = new StructurePositionResolver(level);
        logInfo("Pregen | 初始化运行时 | 世界:{}", level.dimension().location());
    }

    /**
     * Runs one ring search per player and keeps the candidate with the smallest squared distance
     * to its own player, so tasks start at the grid closest to whichever player is nearest to one.
     */
    private Candidate findNextCandidate(ServerLevel level, PlacedBuildingRegistry registry) {
        double bestDistance = Double.MAX_VALUE;
        Candidate best = null;
        List<ServerPlayer> players = level.players();
        if (players.isEmpty()) {
            return null;
        }
        // Fetched once and shared by every player's search, so grids already claimed by instant
        // generation are skipped.
        InstGenManager instGenManager = InstGenManager.get(level);
        for (ServerPlayer player : players) {
            Candidate candidate = findCandidateAroundPlayer(level, player, instGenManager, registry);
            if (candidate != null && candidate.distanceSqr() < bestDistance) {
                bestDistance = candidate.distanceSqr();
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Searches square rings outward from the player's grid cell: radius 0 is the cell itself, and
     * radius r visits only the border cells, for example 8 cells at r = 1 and 96 at r = 12.
     */
    private Candidate findCandidateAroundPlayer(ServerLevel level, ServerPlayer player,
                                                InstGenManager instGenManager, PlacedBuildingRegistry registry) {
        int gridSize = StructureLocationGenerator.getGridSize();
        int baseGridX = Math.floorDiv(player.getBlockX(), gridSize);
        int baseGridZ = Math.floorDiv(player.getBlockZ(), gridSize);
        BlockPos playerPos = player.blockPosition();

        Candidate bestCandidate = null;
        double bestDistance = Double.MAX_VALUE;

        for (int radius = 0; radius <= MAX_GRID_SEARCH_RADIUS; radius++) {
            boolean foundThisRing = false;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // This test keeps only cells on the ring's border, so inner cells already
                    // visited at a smaller radius are not checked again.
                    if (radius == 0 || Math.abs(dx) == radius || Math.abs(dz) == radius) {
                        int gridX = baseGridX + dx;
                        int gridZ = baseGridZ + dz;
                        // The current best distance is passed down so that cells farther than the
                        // best one found so far are rejected before a Candidate is built.
                        Candidate candidate = evaluateGridCandidate(level, gridX, gridZ, playerPos, bestDistance, instGenManager, registry);
                        if (candidate != null && candidate.distanceSqr() < bestDistance) {
                            bestDistance = candidate.distanceSqr();
                            bestCandidate = candidate;
                            foundThisRing = true;
                        }
                    }
                }
            }
            // The search stops at the first ring that improved the best candidate, so it does not
            // go on to larger rings.
            if (foundThisRing) {
                break;
            }
        }
        return bestCandidate;
    }

    /**
     * Returns a candidate only for a grid that is not known empty, not failed this session, not
     * active, not blocked by the legacy registry, and not claimed by instant generation, that
     * resolves to a structure whose template needs pregeneration, and that is closer than
     * currentBestDistance.
     */
    private Candidate evaluateGridCandidate(ServerLevel level, int gridX, int gridZ, BlockPos playerPos,
                                            double currentBestDistance, InstGenManager instGenManager,
                                            PlacedBuildingRegistry registry) {
        long key = ChunkPos.asLong(gridX, gridZ);
        if (this.knownEmptyGrids.contains(key)
                || this.sessionFailureGrids.contains(key)
                || this.activeTasks.containsKey(key)) {
            return null;
        }
        if (registry != null && registry.isLegacyGridBlocked(key)) {
            return null;
        }
        if (instGenManager != null && instGenManager.isGridClaimed(key)) {
            return null;
        }

        StructurePosition position = this.positionResolver.getStructureAt(gridX, gridZ);
        // Grids that resolve to no structure are cached as empty. The cache is only persisted on a
        // later save once something marks the data dirty, because this path does not call
        // setDirty.
        if (position == null) {
            this.knownEmptyGrids.add(key);
            return null;
        }

        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(position.getTemplateId());
        // Templates with missing metadata or no need for pregeneration are cached the same way, so
        // they are not resolved again.
        if (metadata == null || !metadata.requiresPregen()) {
            this.knownEmptyGrids.add(key);
            return null;
        }

        // Squared distance in blocks from the structure base to the player's block position; it is
        // compared only with other squared values, so no square root is needed.
        double distanceSqr = position.getPosition().distSqr(playerPos);
        if (distanceSqr < Mth.square(MIN_DISTANCE_TO_PLAYER)) {
            return null;
        }
        // Equal distances are rejected as well, so when two cells tie the first one found wins.
        if (distanceSqr >= currentBestDistance) {
            return null;
        }

        return new Candidate(key, gridX, gridZ, position, distanceSqr);
    }

    private PregenTask createTaskForCandidate(ServerLevel level, Candidate candidate) {
        PregenTask task = new PregenTask(candidate);
        // On failure the task is marked failed, which releases anything it holds and records the
        // grid as handled before null is returned.
        if (!task.start(level)) {
            task.fail("初始化失败");
            return null;
        }
        return task;
    }

    private static void logInfo(String message, Object... args) {
        if (!LOG_ENABLED) {
            return;
        }
        LOGGER.info(message, args);
    }

    private static void logWarn(String message, Object... args) {
        if (!LOG_ENABLED) {
            return;
        }
        LOGGER.warn(message, args);
    }

    /**
     * Debug output goes through LOGGER.info with a fixed prefix and depends only on DEBUG_LOGGING,
     * not on LOG_ENABLED.
     */
    private static void debug(String message, Object... args) {
        if (!DEBUG_LOGGING) {
            return;
        }
        LOGGER.info("[PregenDebug] " + message, args);
    }

    private static void debugStep(String step, long startNano, String detail) {
        if (!DEBUG_LOGGING) {
            return;
        }
        // Negative elapsed values are clamped to 0 before they are logged.
        long elapsedMs = Math.max(0L, (System.nanoTime() - startNano) / 1_000_000L);
        if (detail != null && !detail.isEmpty()) {
            debug("步骤:{} | 耗时:{}ms | {}", step, elapsedMs, detail);
        } else {
            debug("步骤:{} | 耗时:{}ms", step, elapsedMs);
        }
    }

    /**
     * distanceSqr is the squared block distance between the structure base and the player it was
     * found near.
     */
    private record Candidate(long gridKey, int gridX, int gridZ, StructurePosition position, double distanceSqr) {}

    /**
     * Per-grid state machine. It is non-static so it can reach the manager's chunk manager, cached
     * level and knownEmptyGrids. The finished, success and cancelled flags decide how tick()
     * handles it once it stops.
     */
    private final class PregenTask {
        /**
         * The number of consecutive ticks with no status from the building task manager that is
         * tolerated before the task fails.
         */
        private static final int BUILDING_STATUS_MISSING_FAIL_TICKS = 200;
        private final Candidate candidate;
        private final String templateId;

        private TemplateMetadata metadata;
        private HywStructureTemplate template;
        private BlockPos placement;
        private List<List<ChunkPos>> batches = List.of();
        private int currentBatchIndex = 0;
        private long currentBatchStartNano = 0L;
        private CompletableFuture<Void> currentBatchFuture;
        private Throwable currentBatchError;
        /**
         * Chunk keys that have been requested for warming but not yet confirmed warm; whatever
         * remains here is what cancelOutstandingChunks hands back to the chunk manager.
         */
        private final LongSet outstandingChunks = new LongOpenHashSet();

        private ChunkPos anchorChunk;
        private long startNano = 0L;
        private long preheatStartNano = -1L;
        private long preheatDurationMs = 0L;
        private long totalBlocks = 0L;
        private long expectedBuildSeconds = 0L;

        private UUID buildingTaskId;
        private UUID registeredBuildingId;
        private long buildingWaitStartNano = -1L;

        private boolean waitingForBuildingCompletion = false;
        private int missingStatusTicks = 0;
        private float lastKnownProgress = 0.0F;
        private int lastLoggedProgressPercent = -1;

        private boolean finished = false;
        private boolean success = false;
        private boolean cancelled = false;
        private String outcomeReason = "";
        private boolean preheatCompleted = false;
        /**
         * The ticket flag and the readiness flag are tracked apart, because the ticket is
         * requested once while loading is polled on every tick.
         */
        private boolean anchorTicketHeld = false;
        private boolean anchorChunkReady = false;

        PregenTask(Candidate candidate) {
            this.candidate = candidate;
            this.templateId = candidate.position().getTemplateId();
        }

        /**
         * Loads the metadata and template, sets a placeholder placement, and splits the covered
         * chunks into warm batches. It returns false with outcomeReason set when either resource
         * is missing. No chunks are requested here; that starts on the first tick().
         */
        boolean start(ServerLevel level) {
            this.startNano = System.nanoTime();
            long stepStart = System.nanoTime();

            this.metadata = TemplateManager.getInstance().getMetadata(this.templateId);
            debugStep("load_metadata", stepStart, "template=" + this.templateId);
            if (this.metadata == null) {
                this.outcomeReason = "模板元数据缺失";
                return false;
            }
            stepStart = System.nanoTime();
            this.template = TemplateManager.getInstance().loadTemplate(this.templateId);
            debugStep("load_template", stepStart, "template=" + this.templateId);
            if (this.template == null) {
                this.outcomeReason = "模板数据缺失";
                return false;
            }

            BlockPos basePos = this.candidate.position().getPosition();
            // Integer.MIN_VALUE as Y marks the placement as not yet sampled;
            // ensurePlacementComputed replaces it, and formatPos prints it as "?".
            this.placement = new BlockPos(basePos.getX(), Integer.MIN_VALUE, basePos.getZ());
            this.anchorChunk = new ChunkPos(basePos);

            stepStart = System.nanoTime();
            List<ChunkPos> coverage = StructurePlacementHelper.computeChunkCoverage(
                    basePos.getX(),
                    basePos.getZ(),
                    this.candidate.position().getRotation(),
                    this.metadata,
                    this.template
            );
            debugStep("compute_chunk_coverage", stepStart, "chunks=" + coverage.size());
            // The LinkedHashSet drops duplicate chunks while keeping their order, with the anchor
            // chunk first, so the anchor is in the first batch.
            LinkedHashSet<Long> unique = new LinkedHashSet<>();
            unique.add(new ChunkPos(basePos).toLong());
            for (ChunkPos chunkPos : coverage) {
                unique.add(chunkPos.toLong());
            }

            stepStart = System.nanoTime();
            if (unique.isEmpty()) {
                batches = List.of();
            } else {
                List<ChunkPos> chunkList = new ArrayList<>(unique.size());
                for (long key : unique) {
                    chunkList.add(new ChunkPos(key));
                }

                List<List<ChunkPos>> computedBatches = new ArrayList<>();
                List<ChunkPos> current = new ArrayList<>(DEFAULT_BATCH_SIZE);
                // Cuts the list into fixed-size groups with the remainder last; for example, 5
                // chunks with a batch size of 2 give batches of 2, 2 and 1.
                for (ChunkPos chunkPos : chunkList) {
                    current.add(chunkPos);
                    if (current.size() >= DEFAULT_BATCH_SIZE) {
                        computedBatches.add(List.copyOf(current));
                        current.clear();
                    }
                }
                if (!current.isEmpty()) {
                    computedBatches.add(List.copyOf(current));
                }
                batches = computedBatches;
            }
            debugStep("prepare_batches", stepStart, "batchCount=" + batches.size() + ", chunkCount=" + unique.size());

            // At least 1, so a template that reports zero blocks still gets a build time of at
            // least one second.
            this.totalBlocks = Math.max(1L, this.metadata.getTotalBlocks());
            debug("模板:{} | 总方块:{} | 预期构建时长:{}s",
                    templateId,
                    totalBlocks,
                    Math.max(1L, (long) Math.ceil(this.totalBlocks / BLOCKS_PER_SECOND)));
            logInfo("Pregen | 开始任务 | 模板:{} | 放置点:{} | 批次数:{} | 区块数:{}",
                    this.templateId, formatPos(this.placement), batches.size(), unique.size());
            return true;
        }

        /**
         * Each stage returns false while it waits, and the same stage is tried again on the next
         * tick; the building task is created only in a tick where preheat, anchor loading and
         * placement all report ready.
         */
        void tick(ServerLevel level) {
            if (this.finished || this.cancelled) {
                return;
            }
            if (this.waitingForBuildingCompletion) {
                monitorBuildingTask(level);
                return;
            }
            if (!drivePreheat(level)) {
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
         * Ignored once the task has finished. With cancelOutstanding, the running building task
         * and any chunk warms still pending are cancelled too. The anchor ticket and any
         * registered building are always released.
         */
        void cancel(String reason, boolean cancelOutstanding) {
            if (this.finished) {
                return;
            }

            this.cancelled = true;
            this.outcomeReason = reason;
            // The building task can only be cancelled through the cached level, so this step is
            // skipped when no level has been cached.
            if (this.waitingForBuildingCompletion
                    && this.buildingTaskId != null
                    && cancelOutstanding
                    && PregenManager.this.cachedLevel != null) {
                BuildingTaskManager.get(PregenManager.this.cachedLevel)
                        .cancelTask(PregenManager.this.cachedLevel, this.buildingTaskId);
            }
            this.waitingForBuildingCompletion = false;
            this.missingStatusTicks = 0;
            if (cancelOutstanding) {
                cancelOutstandingChunks(reason, true);
            }
            releaseAnchorChunkTicket();
            this.finished = true;
            long totalDurationMs = (System.nanoTime() - this.startNano) / 1_000_000L;
            logInfo("Pregen | 任务取消 | 模板:{} | 位置:{} | 耗时:{}ms | 原因:{}",
                    this.templateId,
                    formatPos(this.placement),
                    totalDurationMs,
                    reason);
            cleanupRegisteredBuilding();
        }

        boolean isFinished() {
            return this.finished;
        }

        boolean wasSuccessful() {
            return this.success;
        }

        boolean isCancelled() {
            return this.cancelled;
        }

        /**
         * Requests every chunk in the current batch and joins their warm futures into one. The
         * completion callback, which may run on another thread, records either the error or the
         * chunks that are now warm.
         */
        private void startNextBatch(ServerLevel level) {
            // Only the first batch sets the preheat start, so preheatDurationMs covers all batches
            // together.
            if (this.preheatStartNano < 0L) {
                this.preheatStartNano = System.nanoTime();
            }
            List<ChunkPos> batch = this.batches.get(this.currentBatchIndex);
            this.currentBatchStartNano = System.nanoTime();
            debug("批次预热开始 | 模板:{} | 批次:{}/{} | 区块:{}",
                    this.templateId,
                    this.currentBatchIndex + 1,
                    this.batches.size(),
                    formatChunks(batch));
            List<CompletableFuture<Void>> futures = new ArrayList<>(batch.size());
            for (ChunkPos pos : batch) {
                // Added before the request, so a chunk counts as outstanding even if the warm
                // fails.
                this.outstandingChunks.add(pos.toLong());
                PregenManager.this.chunkManager.requestChunkWarmLikePlayer(pos.x, pos.z);
                futures.add(PregenManager.this.chunkManager.whenWarm(pos.x, pos.z));
            }

            this.currentBatchFuture = CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
            this.currentBatchError = null;
            this.currentBatchFuture.whenComplete((ignored, throwable) -> {
                if (throwable != null) {
                    // On error the batch's chunks stay in outstandingChunks, so the failure path
                    // can cancel them.
                    this.currentBatchError = throwable;
                } else {
                    for (ChunkPos pos : batch) {
                        this.outstandingChunks.remove(pos.toLong());
                    }
                }
            });
        }

        /**
         * Returns true only once every batch is warm. Each call does at most one thing: start a
         * batch, wait, fail, or finish a batch. So each batch takes at least two ticks: one to
         * start it and one to see it done.
         */
        private boolean drivePreheat(ServerLevel level) {
            if (this.preheatCompleted) {
                return true;
            }
            // A task with no batches is treated as already warm.
            if (this.currentBatchFuture == null && this.currentBatchIndex == 0 && this.batches.isEmpty()) {
                debug("任务无区块预热，直接进入建造任务 | 模板:{} | 位置:{}", this.templateId, formatPos(this.placement));
                this.preheatDurationMs = 0L;
                this.preheatCompleted = true;
                return true;
            }

            if (this.currentBatchFuture == null && this.currentBatchIndex < this.batches.size()) {
                startNextBatch(level);
                return false;
            }

            if (this.currentBatchFuture == null || !this.currentBatchFuture.isDone()) {
                return false;
            }

            // A start time of 0 is the reset value, so -1 is reported when no start time was
            // recorded for this batch.
            long batchElapsedMs = this.currentBatchStartNano > 0L
                    ? Math.max(0L, (System.nanoTime() - this.currentBatchStartNano) / 1_000_000L)
                    : -1L;

            if (this.currentBatchFuture.isCompletedExceptionally()) {
                Throwable error = this.currentBatchError;
                // The callback may not have stored the error yet when this tick sees the future
                // done, so the error is read from join() instead.
                if (error == null) {
                    try {
                        this.currentBatchFuture.join();
                    } catch (CompletionException ex) {
                        error = ex.getCause() != null ? ex.getCause() : ex;
                    }
                }
                // fail() runs first so the task is finished before the warm requests still pending
                // are cancelled.
                fail("区块预热失败: " + (error != null ? error.getMessage() : "未知原因"));
                cancelOutstandingChunks("预热失败", true);
                return false;
            }

            debug("批次预热完成 | 模板:{} | 批次:{}/{} | 耗时:{}ms",
                    this.templateId,
                    this.currentBatchIndex + 1,
                    this.batches.size(),
                    batchElapsedMs >= 0L ? batchElapsedMs : -1L);
            // Resetting the future makes the next call start the following batch instead of
            // checking this one again.
            this.currentBatchFuture = null;
            this.currentBatchError = null;
            this.currentBatchStartNano = 0L;
            this.currentBatchIndex++;
            if (this.currentBatchIndex >= this.batches.size()) {
                long end = System.nanoTime();
                if (this.preheatStartNano > 0L) {
                    this.preheatDurationMs = (end - this.preheatStartNano) / 1_000_000L;
                }
                this.preheatCompleted = true;
                return true;
            }
            return false;
        }

        /**
         * Places a persistent ticket on the anchor chunk after preheat and waits until getChunkNow
         * returns it loaded, so terrain sampling reads a chunk already in memory.
         */
        private boolean ensureAnchorChunkReady(ServerLevel level) {
            if (this.anchorChunkReady) {
                return true;
            }
            if (this.anchorChunk == null) {
                return false;
            }
            if (!this.anchorTicketHeld) {
                PregenManager.this.chunkManager.requestPersistentChunk(this.anchorChunk.x, this.anchorChunk.z);
                this.anchorTicketHeld = true;
                logInfo("Pregen | 所有预热批次加载完成，给锚点({},{})添加持久票据",
                        this.anchorChunk.x, this.anchorChunk.z);
            }
            // getChunkNow returns null while the chunk is not loaded, so this keeps waiting from
            // tick to tick.
            if (level.getChunkSource().getChunkNow(this.anchorChunk.x, this.anchorChunk.z) == null) {
                return false;
            }
            this.anchorChunkReady = true;
            logInfo("Pregen | 锚点区块已加载 | 区块:({},{})", this.anchorChunk.x, this.anchorChunk.z);
            return true;
        }

        /**
         * Safe to call more than once: the ticket flag is cleared, so later calls return early.
         */
        private void releaseAnchorChunkTicket() {
            if (!this.anchorTicketHeld || this.anchorChunk == null || PregenManager.this.chunkManager == null) {
                return;
            }
            PregenManager.this.chunkManager.releasePersistentChunk(this.anchorChunk.x, this.anchorChunk.z);
            this.anchorTicketHeld = false;
            this.anchorChunkReady = false;
        }

        /**
         * Samples the terrain for the final Y once; after that, a Y other than Integer.MIN_VALUE
         * shows the work is done and later calls return true at once.
         */
        private boolean ensurePlacementComputed(ServerLevel level) {
            if (this.placement == null) {
                fail("放置位置无效");
                cancelOutstandingChunks("放置位置无效", true);
                return false;
            }
            if (this.placement.getY() != Integer.MIN_VALUE) {
                return true;
            }

            long stepStart = System.nanoTime();
            BlockPos basePos = this.candidate.position().getPosition();
            BlockPos computed;
            try {
                computed = TerrainSamplingService.computePlacementPosition(
                        level,
                        basePos,
                        this.metadata,
                        this.candidate.position().getGenerationSeed()
                );
            } finally {
                // The ticket is released whether sampling succeeds, returns null or throws, so a
                // failure here never leaves the anchor chunk held.
                releaseAnchorChunkTicket();
            }

            debugStep("compute_placement", stepStart, "result=" + formatPos(computed));

            if (computed == null) {
                fail("放置位置无效");
                cancelOutstandingChunks("放置位置无效", true);
                return false;
            }
            this.placement = computed;
            return true;
        }

        private void createBuildingTask(ServerLevel level) {
            // Build time is the block count divided by the current rate, rounded up, with a
            // minimum of one second; for example, 9000 blocks at 10000 per second gives 0.9, which
            // becomes 1 second.
            double seconds = this.totalBlocks / BLOCKS_PER_SECOND;
            long buildTimeSeconds = Math.max(1L, (long) Math.ceil(seconds));
            long creationStart = System.nanoTime();
            BuildTemplateService.BuildResult result = BuildTemplateService.createBuildingTaskWithResult(
                    level,
                    this.template,
                    this.templateId,
                    this.placement,
                    this.candidate.position().getRotation(),
                    0.0f,
                    buildTimeSeconds,
                    "SYSTEM",
                    this.template.getConnectionLayerDepth() > 0,
                    true,
                    false
            );
            long creationDurationMs = (System.nanoTime() - creationStart) / 1_000_000L;
            debug("执行建造任务创建 | 模板:{} | 耗时:{}ms | 目标时长:{}s",
                    this.templateId, creationDurationMs, buildTimeSeconds);
            if (!result.isSuccess()) {
                // Falls back to the failure reason's enum name when the result gives no details.
                String details = result.details != null ? result.details : result.failureReason.name();
                fail("建造任务创建失败: " + details);
                cancelOutstandingChunks("建造任务失败", true);
                return;
            }

            this.buildingTaskId = result.taskId;
            // Kept so that a later failure or cancellation can remove the building that this task
            // registered.
            this.registeredBuildingId = result.buildingId;
            this.expectedBuildSeconds = buildTimeSeconds;
            // From now on tick() only polls the building task, and the preheat and placement
            // stages are skipped.
            this.waitingForBuildingCompletion = true;
            this.buildingWaitStartNano = System.nanoTime();
            this.missingStatusTicks = 0;
            this.lastKnownProgress = 0.0F;
            this.lastLoggedProgressPercent = -1;
            this.outcomeReason = "建造进行中";

            long totalDurationMs = (System.nanoTime() - this.startNano) / 1_000_000L;
            debug("建造任务创建成功 | 模板:{} | 总耗时:{}ms | 预热:{}ms | 建造ID:{} | 目标时长:{}s",
                    this.templateId,
                    totalDurationMs,
                    this.preheatDurationMs,
                    this.buildingTaskId,
                    this.expectedBuildSeconds);
            logInfo("Pregen | 建造任务已创建，等待完成 | 模板:{} | 放置点:{} | 预热:{}ms | 累计耗时:{}ms | 建造ID:{} | 目标时长:{}s",
                    this.templateId,
                    formatPos(this.placement),
                    this.preheatDurationMs,
                    totalDurationMs,
                    this.buildingTaskId,
                    this.expectedBuildSeconds);
        }

        /**
         * Polls the building task each tick. It fails on a missing ID, on more than 200 ticks in a
         * row without a status, or on a status that reports failure. On completion it marks the
         * task successful and records the grid as handled.
         */
        private void monitorBuildingTask(ServerLevel level) {
            if (this.buildingTaskId == null) {
                fail("建造任务ID缺失");
                return;
            }

            BuildingTaskManager taskManager = BuildingTaskManager.get(level);
            BuildingTaskManager.BuildingTaskStatus status = taskManager.getTaskStatus(this.buildingTaskId);

            if (status == null) {
                // Only consecutive misses count, because any status received resets this counter
                // to 0; the debug line is printed on the first miss and on every 40th one after
                // it.
                this.missingStatusTicks++;
                if (this.missingStatusTicks > BUILDING_STATUS_MISSING_FAIL_TICKS) {
                    fail("建造任务状态缺失");
                } else if (this.missingStatusTicks == 1 || this.missingStatusTicks % 40 == 0) {
                    debug("建造任务状态暂不可用 | 模板:{} | 建造ID:{} | missingTicks:{}",
                            this.templateId,
                            this.buildingTaskId,
                            this.missingStatusTicks);
                }
                return;
            }

            this.missingStatusTicks = 0;
            this.lastKnownProgress = status.progress;

            if (status.failed) {
                String details = status.failureReason != null ? status.failureReason : "未知原因";
                fail("建造任务失败: " + details);
                return;
            }

            // Clamped whole percent; for example, a progress of 0.456 rounds to 46.
            int progressPercent = Mth.clamp(Math.round(status.progress * 100.0F), 0, 100);
            if (progressPercent != this.lastLoggedProgressPercent) {
                this.lastLoggedProgressPercent = progressPercent;
            }

            if (!status.completed) {
                return;
            }

            this.waitingForBuildingCompletion = false;
            this.success = true;
            this.finished = true;
            this.outcomeReason = "建造完成";
            // Clearing the ID keeps the finished building registered, since
            // cleanupRegisteredBuilding then has nothing to remove.
            this.registeredBuildingId = null;

            // Saved as handled so that this grid is never picked again, even after a restart.
            persistGridHandled();

            long buildDurationMs = this.buildingWaitStartNano > 0L
                    ? Math.max(0L, (System.nanoTime() - this.buildingWaitStartNano) / 1_000_000L)
                    : 0L;
            long totalDurationMs = Math.max(0L, (System.nanoTime() - this.startNano) / 1_000_000L);
            debug("建造任务完成 | 模板:{} | 建造耗时:{}ms | 总耗时:{}ms | 建造ID:{} | 成功:{} | 失败:{}",
                    this.templateId,
                    buildDurationMs,
                    totalDurationMs,
                    this.buildingTaskId,
                    status.placedBlocks,
                    status.failedBlocks);
            logInfo("Pregen | 任务完成（建造完成）| 模板:{} | 放置点:{} | 预热:{}ms | 建造等待:{}ms | 总耗时:{}ms | 建造ID:{} | 目标时长:{}s",
                    this.templateId,
                    formatPos(this.placement),
                    this.preheatDurationMs,
                    buildDurationMs,
                    totalDurationMs,
                    this.buildingTaskId,
                    this.expectedBuildSeconds);
        }

        /**
         * Ignored once the task has finished. Otherwise it releases the anchor ticket, removes any
         * registered building, and saves the grid as handled, so a failed grid is also skipped in
         * later sessions. Pending chunk warms are left for the caller to cancel.
         */
        private void fail(String reason) {
            if (this.finished) {
                return;
            }

            this.success = false;
            this.finished = true;
            this.waitingForBuildingCompletion = false;
            releaseAnchorChunkTicket();
            this.missingStatusTicks = 0;
            this.outcomeReason = reason;

            cleanupRegisteredBuilding();
            long totalDurationMs = (System.nanoTime() - this.startNano) / 1_000_000L;
            debug("任务标记失败 | 模板:{} | 总耗时:{}ms | 原因:{}", this.templateId, totalDurationMs, reason);
            logWarn("Pregen | 任务失败 | 模板:{} | 位置:{} | 耗时:{}ms | 原因:{}",
                    this.templateId,
                    formatPos(this.placement),
                    totalDurationMs,
                    reason);
            persistGridHandled();
        }

        /**
         * The set is copied and then cleared before the chunk manager is called, so a second call
         * finds nothing left to cancel.
         */
        private void cancelOutstandingChunks(String reason, boolean clearWarmState) {
            if (this.outstandingChunks.isEmpty()) {
                return;
            }
            List<ChunkPos> chunks = new ArrayList<>(this.outstandingChunks.size());
            for (long key : this.outstandingChunks) {
                chunks.add(new ChunkPos(key));
            }
            this.outstandingChunks.clear();
            if (clearWarmState) {
                PregenManager.this.chunkManager.cancelWarm(chunks, reason);
            }
            debug("取消预热区块 | 模板:{} | 区块:{} | 原因:{}", this.templateId, formatChunks(chunks), reason);
        }

        /**
         * The grid is recorded in the manager's saved set.
         */
        private void persistGridHandled() {
            // setDirty (setDirty) is called only when the key is new, so repeated calls do not
            // mark the data dirty again.
            if (PregenManager.this.knownEmptyGrids.add(this.candidate.gridKey())) {
                PregenManager.this.setDirty();
            }
        }

        /**
         * Phases are checked in order of priority: cancelled, finished, building with a percent,
         * warming a batch, a batch waiting to start, then waiting to create the building task.
         */
        String getSummary() {
            String phase;
            if (this.cancelled) {
                phase = "已取消";
            } else if (this.finished) {
                phase = this.success ? "已完成" : "已失败";
            } else if (this.waitingForBuildingCompletion) {
                int percent = Mth.clamp(Math.round(this.lastKnownProgress * 100.0F), 0, 100);
                phase = String.format(Locale.ROOT, "建造中 %d%%", percent);
            } else if (this.currentBatchFuture != null) {
                // Batch numbers are shown starting from 1, so the first of three batches appears
                // as "1/3".
                phase = String.format(Locale.ROOT, "预热中 %d/%d", this.currentBatchIndex + 1, this.batches.size());
            } else if (this.currentBatchIndex < this.batches.size()) {
                phase = String.format(Locale.ROOT, "预热排队 %d/%d", this.currentBatchIndex + 1, this.batches.size());
            } else {
                phase = "建造任务准备";
            }

            String placementStr = formatPos(this.placement);
            String taskIdStr = this.buildingTaskId != null ? this.buildingTaskId.toString() : "-";
            return String.format(Locale.ROOT,
                    "模板:%s | 网格:(%d,%d) | 阶段:%s | 位置:%s | 建造ID:%s",
                    this.templateId,
                    this.candidate.gridX(),
                    this.candidate.gridZ(),
                    phase,
                    placementStr,
                    taskIdStr);
        }

        /**
         * Removes the building this task registered, if any, and sends a client update only when
         * the registry confirms the removal. The ID is cleared either way, so this runs at most
         * once.
         */
        private void cleanupRegisteredBuilding() {
            if (this.registeredBuildingId == null || PregenManager.this.cachedLevel == null) {
                return;
            }
            PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(PregenManager.this.cachedLevel);
            PlacedBuilding building = registry.getBuilding(this.registeredBuildingId);
            if (building != null && registry.removeBuilding(this.registeredBuildingId)) {
                ServerPacketHandler.broadcastBuildingUpdate(PregenManager.this.cachedLevel, building, true);
            }
            this.registeredBuildingId = null;
        }
    }

    private static String formatPos(BlockPos pos) {
        if (pos == null) {
            return "(?, ?, ?)";
        }
        // The Integer.MIN_VALUE placeholder used before sampling is printed as "?".
        String y = pos.getY() == Integer.MIN_VALUE ? "?" : Integer.toString(pos.getY());
        return "(" + pos.getX() + "," + y + "," + pos.getZ() + ")";
    }

    /**
     * Writes each chunk as "x,z" and separates them with " | ".
     */
    private static String formatChunks(List<ChunkPos> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < chunks.size(); i++) {
            ChunkPos pos = chunks.get(i);
            builder.append(pos.x).append(",").append(pos.z);
            if (i < chunks.size() - 1) {
                builder.append(" | ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    public boolean isEnabled() {
        return this.pregenEnabled;
    }

    /**
     * Setting the same value does nothing. Otherwise the flag is saved, and turning it off cancels
     * every task along with its pending chunk warms.
     */
    public void setEnabled(ServerLevel level, boolean enabled) {
        if (this.pregenEnabled == enabled) {
            return;
        }
        if (level != null) {
            // The runtime is set up before cancelling so the chunk manager is ready to cancel warm
            // requests.
            ensureRuntime(level);
        }
        this.pregenEnabled = enabled;
        setDirty();
        if (!enabled) {
            cancelAllTasks("系统禁用", true);
            logInfo("Pregen | 系统已禁用，当前任务全部中止");
        } else {
            logInfo("Pregen | 系统已启用");
        }
    }

    /**
     * The keys are copied first because cancelTask removes entries from activeTasks during the
     * loop; the final clear() then empties the map.
     */
    public void cancelAllTasks(String reason, boolean cancelOutstanding) {
        List<Long> keys = new ArrayList<>(this.activeTasks.keySet());
        for (long key : keys) {
            cancelTask(key, reason, cancelOutstanding);
        }
        this.activeTasks.clear();
    }

    /**
     * The summaries follow the map's iteration order, which is not sorted by grid.
     */
    public List<String> getActiveTaskSummaries() {
        List<String> summaries = new ArrayList<>(this.activeTasks.size());
        for (Long2ObjectMap.Entry<PregenTask> entry : this.activeTasks.long2ObjectEntrySet()) {
            PregenTask task = entry.getValue();
            summaries.add(task.getSummary());
        }
        return summaries;
    }

    /**
     * Shows the sizes of both grid sets, so the persistent and the session-only skip lists can be
     * compared.
     */
    public String getStats() {
        return String.format(Locale.ROOT,
                "预载启用:%s | 活动任务:%d | 已知空网格:%d | 失败网格:%d | 并发槽位:%d | Debug:%s",
                this.pregenEnabled ? "是" : "否",
                this.activeTasks.size(),
                this.knownEmptyGrids.size(),
                this.sessionFailureGrids.size(),
                MAX_CONCURRENT_TASKS,
                DEBUG_LOGGING ? "是" : "否");
    }
}
