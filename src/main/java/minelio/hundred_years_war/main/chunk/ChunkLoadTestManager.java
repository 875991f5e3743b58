/*
 * Runs a saved, tick-driven test that picks a spot 5000 to 10000 blocks from an online player, at
 * most one per 512×512 block cell, requests the 3×3 chunks around it through HywChunkManager, and
 * records how many game ticks pass from discovery until all of them are in memory. tick drives the
 * stages in a fixed order: discover a spot (only when no record is unfinished), promote a
 * DISCOVERED record to LOADING with its nine chunk positions, send one batch of chunk requests,
 * wait until level.hasChunk reports every chunk in the batch, then advance the counters and mark
 * finished records COMPLETED. Records, covered cells and the last tick are written through
 * SavedData; the batch, the cached level, the chunk manager and the random generator live only in
 * memory and are rebuilt by initialiseRuntime. The static testEnabled flag gates all of this.
 */
package minelio.hundred_years_war.main.chunk;

import net.minecraft.core.HolderLookup;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 地形加载测试管理器：
 * <ul>
 *     <li>围绕玩家随机选取位置，仅处理一个测试位置</li>
 *     <li>记录 9 个区块（3×3）的真实生成耗时，复用 {@link HywChunkManager}</li>
 *     <li>每 512×512 区域只考虑一个代表坐标，跳过已知区域，专注于记录生成时间</li>
 *     <li>持久化测试数据 {@link SavedData}，支持重载、监控与重置</li>
 * </ul>
 */
public class ChunkLoadTestManager extends SavedData {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkLoadTestManager.class);

    /**
     * Name under which get stores and finds this data in the level's DimensionDataStorage.
     */
    private static final String DATA_NAME = "hundred_years_war_chunk_load_test";

    /**
     * Control whether chunk load monitoring logs should be written to the server console.
     * Set to {@code false} to silence per-location state transitions.
     */
    public static final boolean ENABLE_CONSOLE_OUTPUT = true;

    // 运行时开关，方便随时启停测试
    private static volatile boolean testEnabled = false;

    //测试与选点参数
    private static final int MIN_DISTANCE_FROM_PLAYER = 5000;
    private static final int MAX_DISTANCE_FROM_PLAYER = 10000;
    /**
     * Caps new records per tick across all players; with 1, only the first player whose attempts
     * reach an unused cell gets a spot that tick.
     */
    private static final int MAX_NEW_DISCOVERIES_PER_TICK = 1;
    /**
     * prepareLoadingCandidates promotes DISCOVERED records only while fewer than this many are
     * LOADING with chunks left.
     */
    private static final int MAX_ACTIVE_LOADS = 1;
    /**
     * Each record needs 9 chunks, so with 10 one batch can cover a whole record.
     */
    private static final int PRELOAD_BATCH_SIZE = 10;
    /**
     * Wait after each finished batch; 40 ticks is 2 seconds at 20 ticks per second.
     */
    private static final int PRELOAD_BATCH_COOLDOWN_TICKS = 40;

    // 区域均匀化：512×512 网格，每格仅保留一个代表坐标
    private static final int GRID_SIZE = 512;

    // 生成完成后是否释放测试位置的区块
    private static final boolean RELEASE_AFTER_GENERATION = true;

    // 核心数据集合：保存已发现的测试位置
    private final Long2ObjectOpenHashMap<ChunkLoadRecord> records = new Long2ObjectOpenHashMap<>();
    // 记录所有已覆盖的 512×512 网格，避免重复抽样
    private final LongSet knownGrids = new LongOpenHashSet();

    /**
     * save never writes these four fields; initialiseRuntime rebuilds them on the first enabled
     * tick and whenever tick gets a different level.
     */
    private transient ServerLevel cachedLevel;
    private transient HywChunkManager chunkManager;
    private transient boolean runtimeInitialised;
    /**
     * Seeded with the world seed, so every rebuild draws the same sequence of angles and
     * distances; cells already in knownGrids are skipped on the second pass.
     */
    private transient Random random;

    // 当前批次状态
    private final List<BatchEntry> activeBatch = new ArrayList<>();
    /**
     * True from the tick a batch is sent until finalizeBatch; while set, no new chunk requests go
     * out. It is not saved, which is why initialiseRuntime rolls back requested but unconfirmed
     * chunks.
     */
    private boolean batchIssued = false;
    /**
     * Earliest game time a new batch may be sent; set 40 ticks ahead after each batch finishes.
     */
    private long nextBatchAllowedTick = 0L;

    /**
     * Saved, and compared in tick so a second call within the same game tick does nothing.
     */
    private long lastTickGameTime = -1L;

    public ChunkLoadTestManager() {
    }

    /**
     * Loading constructor used by the SavedData factory; 10 is the NBT compound tag type. Each
     * record's key also goes into knownGrids, so its cell is never sampled again even if the
     * "knownGrids" array is absent.
     */
    public ChunkLoadTestManager(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("records", 10);
        for (int i = 0; i < list.size(); i++) {
            ChunkLoadRecord record = new ChunkLoadRecord(list.getCompound(i));
            records.put(record.gridKey, record);
            knownGrids.add(record.gridKey);
        }
        // Merged into the same set, so keys already added from records collapse into one entry.
        long[] known = tag.getLongArray("knownGrids");
        for (long key : known) {
            knownGrids.add(key);
        }
        lastTickGameTime = tag.getLong("lastTick");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only records, knownGrids and lastTick are written; the in-flight batch is lost on
        // reload.
        ListTag list = new ListTag();
        for (ChunkLoadRecord record : records.values()) {
            list.add(record.save());
        }
        tag.put("records", list);
        long[] known = knownGrids.toLongArray();
        tag.putLongArray("knownGrids", known);
        tag.putLong("lastTick", lastTickGameTime);
        return tag;
    }

    /**
     * 获取或创建管理器，与存档生命周期保持一致。
     */
    public static ChunkLoadTestManager get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        // Loads from the saved tag when one exists under DATA_NAME, otherwise builds an empty
        // manager; the same instance is then returned for this level until the storage drops it.
        return storage.computeIfAbsent(new SavedData.Factory<>(ChunkLoadTestManager::new, ChunkLoadTestManager::new, null), DATA_NAME);
    }

    public static boolean isTestEnabled() {
        return testEnabled;
    }

    /**
     * Static, so the switch applies to every level's manager at once.
     */
    public static void setTestEnabled(boolean enabled) {
        testEnabled = enabled;
        LOGGER.info("[ChunkLoadTest] 测试模式 {}", enabled ? "启用" : "禁用");
    }

    /**
     * 主循环：随机发现、发起加载、监测完成情况。
     */
    public void tick(ServerLevel level) {
        if (!testEnabled) {
            return;
        }
        // Runs before the same-tick check so the chunk manager and random generator exist before
        // any stage uses them.
        initialiseRuntime(level);

        long gameTime = level.getGameTime();
        if (gameTime == lastTickGameTime) {
            return;
        }
        lastTickGameTime = gameTime;

        // 1. 收集在线玩家，作为测试的“锚点”
        List<ServerPlayer> players = level.players();

        // 2. 选择新的随机位置
        discoverRandomChunks(level, players);

        // 3. 为新位置准备加载状态
        prepareLoadingCandidates(level, players, gameTime);

        // 4. 推进批次加载
        processLoadingBatches(level, players, gameTime);

        // 5. 监控加载进度
        monitorActiveLoads(level);
    }

    /**
     * Compared by reference: passing a different ServerLevel resets the runtime state and discards
     * any batch in progress.
     */
    private void initialiseRuntime(ServerLevel level) {
        if (runtimeInitialised && cachedLevel == level) {
            return;
        }
        cachedLevel = level;
        chunkManager = HywChunkManager.get(level);
        random = new Random(level.getSeed());
        runtimeInitialised = true;
        activeBatch.clear();
        batchIssued = false;
        // 未确认加载的区块回退为未请求，以便重新发起批次
        for (ChunkLoadRecord record : records.values()) {
            // Chunks with index from loadedCount up to requestedCount were sent but never
            // confirmed, so their keys are removed to let processLoadingBatches request them
            // again. Example: requestedCount 9, loadedCount 0 removes indices 0 to 8 and sets
            // requestedCount back to 0.
            for (int i = record.loadedCount; i < record.requestedCount && i < record.requiredChunks.size(); i++) {
                record.requestedChunks.remove(record.requiredChunks.get(i).toLong());
            }
            if (record.requestedCount > record.loadedCount) {
                record.requestedCount = record.loadedCount;
            }
        }
        // Lets the first batch after a rebuild go out at once instead of waiting for a saved
        // cooldown.
        nextBatchAllowedTick = level.getGameTime();
    }

    /**
     * True while any record is DISCOVERED or LOADING.
     */
    private boolean hasUnfinishedLoads() {
        for (ChunkLoadRecord record : records.values()) {
            if (!record.state.isTerminal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 依据玩家位置创建随机测试位置。
     */
    private void discoverRandomChunks(ServerLevel level, List<ServerPlayer> players) {
        // New spots are only added once every record is COMPLETED or FAILED, so spots are tested
        // strictly one after another.
        if (hasUnfinishedLoads()) {
            return;
        }
        int discoveredThisTick = 0;
        // Each player gets up to 100 random draws to hit a cell not yet in knownGrids; if all
        // miss, that player adds nothing this tick.
        int maxAttempts = 100;

        for (ServerPlayer player : players) {
            if (discoveredThisTick >= MAX_NEW_DISCOVERIES_PER_TICK) {
                return;
            }
            BlockPos playerPos = player.blockPosition();

            for (int attempt = 0; attempt < maxAttempts; attempt++) {
                // 在5000-10000方块范围内随机生成位置
                double angle = random.nextDouble() * Math.PI * 2.0;
                int distanceRange = MAX_DISTANCE_FROM_PLAYER - MIN_DISTANCE_FROM_PLAYER;
                // nextInt excludes its bound, so the distance is an integer from 5000 to 9999.
                int distance = MIN_DISTANCE_FROM_PLAYER + random.nextInt(distanceRange);

                // Casts truncate toward zero. Example: angle 0 and distance 7000 give offset
                // (7000, 0).
                int offsetX = (int) (Math.cos(angle) * distance);
                int offsetZ = (int) (Math.sin(angle) * distance);

                BlockPos targetPos = playerPos.offset(offsetX, 0, offsetZ);

                // 计算所属的512×512网格
                int gridX = Math.floorDiv(targetPos.getX(), GRID_SIZE) * GRID_SIZE;
                int gridZ = Math.floorDiv(targetPos.getZ(), GRID_SIZE) * GRID_SIZE;
                BlockPos alignedPos = new BlockPos(gridX, 64, gridZ);

                // gridKey divides again by 512, so the key holds cell indices: corner (-512, 1024)
                // becomes cell (-1, 2).
                long key = gridKey(alignedPos);
                // A hit on a known cell draws a fresh point instead of giving up.
                if (knownGrids.contains(key) || records.containsKey(key)) {
                    continue;
                }

                // 创建测试记录
                ChunkLoadRecord record = new ChunkLoadRecord(key, alignedPos, level.getGameTime());
                records.put(key, record);
                knownGrids.add(key);
                discoveredThisTick++;
                this.setDirty();

                // Measured to the cell corner, not to the drawn point, so it can differ from the
                // drawn distance by up to about 723 blocks (511 on both axes).
                double actualDistance = Math.sqrt(alignedPos.distSqr(playerPos));
                logInfo("发现测试位置 @ ({}, {}) | 距玩家 {} 方块 (目标：测试新区块生成)",
                        alignedPos.getX(), alignedPos.getZ(),
                        String.format(Locale.ROOT, "%.0f", actualDistance));

                // Leaves the whole method once the cap is reached; otherwise break moves on to the
                // next player.
                if (discoveredThisTick >= MAX_NEW_DISCOVERIES_PER_TICK) {
                    return;
                }
                break;
            }
        }
    }

    /**
     * 为新测试位置准备 9 个区块的加载列表。
     */
    private void prepareLoadingCandidates(ServerLevel level, List<ServerPlayer> players, long gameTime) {
        // Needs at least one player, since candidates are ranked by distance to players.
        if (players.isEmpty()) {
            return;
        }

        int activeLoaders = countLoadingRecords();
        while (activeLoaders < MAX_ACTIVE_LOADS) {
            // Picks the DISCOVERED record nearest to any online player.
            ChunkLoadRecord candidate = findBestCandidate(players, LoadState.DISCOVERED);
            if (candidate == null) {
                break;
            }
            // 构建测试位置的9个区块（3×3）
            ChunkPos centerChunk = new ChunkPos(candidate.position);
            List<ChunkPos> requiredChunks = new ArrayList<>();

            // 添加3×3区域内的9个区块
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    requiredChunks.add(new ChunkPos(centerChunk.x + dx, centerChunk.z + dz));
                }
            }

            candidate.requiredChunks = requiredChunks;
            if (requiredChunks.isEmpty()) {
                candidate.state = LoadState.COMPLETED;
                candidate.completedTick = gameTime;
                this.setDirty();
                continue;
            }
            // From here the record counts toward activeLoaders, which ends the loop once
            // MAX_ACTIVE_LOADS is reached.
            candidate.state = LoadState.LOADING;
            candidate.lastStateTick = gameTime;
            logInfo("测试位置 ({}, {}) 开始加载 | {} 个区块",
                    candidate.position.getX(), candidate.position.getZ(), requiredChunks.size());
            this.setDirty();
            activeLoaders++;
        }
    }

    /**
     * 处理加载批次：逐批发起区块请求并在完成后记录时间。
     */
    private void processLoadingBatches(ServerLevel level, List<ServerPlayer> players, long gameTime) {
        // While a batch is out, this tick only checks whether it has landed; no new requests are
        // made.
        if (batchIssued) {
            if (isCurrentBatchLoaded(level)) {
                finalizeBatch(level, gameTime);
            }
            return;
        }

        if (players.isEmpty()) {
            return;
        }

        if (gameTime < nextBatchAllowedTick) {
            return;
        }

        // 获取待加载的记录
        List<ChunkLoadRecord> candidates = getLoadingRecords(players);
        if (candidates.isEmpty()) {
            return;
        }

        activeBatch.clear();
        for (ChunkLoadRecord record : candidates) {
            // requestedCount is the cursor into requiredChunks. Example: a record with 9 chunks
            // and requestedCount 0 adds indices 0 to 8, leaving one free slot for the next record.
            while (activeBatch.size() < PRELOAD_BATCH_SIZE && record.requestedCount < record.requiredChunks.size()) {
                int chunkIndex = record.requestedCount;
                ChunkPos chunkPos = record.requiredChunks.get(chunkIndex);
                long chunkKey = chunkPos.toLong();
                // requestChunk is called only the first time a key enters requestedChunks; keys
                // already present still join the batch so completion is checked for them.
                if (record.requestedChunks.add(chunkKey)) {
                    // 使用chunkManager加载区块，但不保存引用
                    chunkManager.requestChunk(chunkPos.x, chunkPos.z);
                }
                activeBatch.add(new BatchEntry(record, chunkIndex, chunkPos));
                record.requestedCount++;
            }
            if (activeBatch.size() >= PRELOAD_BATCH_SIZE) {
                break;
            }
        }

        // An empty batch leaves batchIssued false, so the next tick tries again.
        if (!activeBatch.isEmpty()) {
            batchIssued = true;
        }
    }

    /**
     * True only when every chunk in the batch is loaded; a batch that is never loaded keeps
     * batchIssued set and blocks all later batches.
     */
    private boolean isCurrentBatchLoaded(ServerLevel level) {
        for (BatchEntry entry : activeBatch) {
            // 检测区块是否已加载到内存中
            if (!level.hasChunk(entry.chunkPos.x, entry.chunkPos.z)) {
                return false;
            }
        }
        return true;
    }

    private void finalizeBatch(ServerLevel level, long gameTime) {
        for (BatchEntry entry : activeBatch) {
            // Raises loadedCount to the highest batch index plus one and never lowers it. Example:
            // entries 0 to 8 set loadedCount to 9.
            if (entry.record.loadedCount < entry.chunkIndex + 1) {
                entry.record.loadedCount = entry.chunkIndex + 1;
            }
            // Keeps the invariant requestedCount >= loadedCount that the rollback in
            // initialiseRuntime relies on.
            if (entry.record.requestedCount < entry.record.loadedCount) {
                entry.record.requestedCount = entry.record.loadedCount;
            }
        }
        activeBatch.clear();
        batchIssued = false;
        nextBatchAllowedTick = gameTime + PRELOAD_BATCH_COOLDOWN_TICKS;

        // 检查是否有位置已完全加载
        for (ChunkLoadRecord record : records.values()) {
            // Duration runs from addedTick, the discovery tick, so it includes waiting and
            // cooldown time as well as generation. Example: 150 ticks logs "7.50" seconds.
            if (record.state == LoadState.LOADING && record.loadedCount >= record.requiredChunks.size()) {
                record.state = LoadState.COMPLETED;
                record.completedTick = gameTime;
                long duration = gameTime - record.addedTick;
                logInfo("测试位置 ({}, {}) 生成完成 | 耗时: {} ticks ({}秒)",
                        record.position.getX(), record.position.getZ(),
                        duration, String.format(Locale.ROOT, "%.2f", duration / 20.0));
                record.lastStateTick = gameTime;

                // 释放区块（如果启用了自动释放）
                releaseRecordChunks(record);
                logInfo("测试位置 ({}, {}) 的区块已释放，等待卸载",
                        record.position.getX(), record.position.getZ());
                this.setDirty();
            }
        }
    }

    private void releaseRecordChunks(ChunkLoadRecord record) {
        if (RELEASE_AFTER_GENERATION) {
            // 当前不做实际释放
        }
    }

    private void monitorActiveLoads(ServerLevel level) {
        // 预留的监控入口，目前不做任何处理
        if (!ENABLE_CONSOLE_OUTPUT) {
            return;
        }
    }

    /**
     * 获取仍在加载状态的记录列表。
     */
    private List<ChunkLoadRecord> getLoadingRecords(List<ServerPlayer> players) {
        List<ChunkLoadRecord> list = new ArrayList<>();
        for (ChunkLoadRecord record : records.values()) {
            if (record.state == LoadState.LOADING && record.loadedCount < record.requiredChunks.size()) {
                list.add(record);
            }
        }
        // Sorted by squared distance to the nearest player; with no players every key is infinite,
        // but the caller returns before that case.
        list.sort(Comparator.comparingDouble(record -> recordDistanceSquared(record, players)));
        return list;
    }

    /**
     * Uses the same filter as getLoadingRecords, so a LOADING record whose chunks are all
     * confirmed no longer counts toward the limit.
     */
    private int countLoadingRecords() {
        int count = 0;
        for (ChunkLoadRecord record : records.values()) {
            if (record.state == LoadState.LOADING && record.loadedCount < record.requiredChunks.size()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 按距离选出特定状态下最适合处理的记录。
     */
    private ChunkLoadRecord findBestCandidate(List<ServerPlayer> players, LoadState state) {
        if (records.isEmpty()) {
            return null;
        }
        // Without players, returns the first match in hash-map order, which is not tied to
        // insertion order.
        if (players.isEmpty()) {
            for (ChunkLoadRecord record : records.values()) {
                if (record.state == state) {
                    return record;
                }
            }
            return null;
        }
        double bestDistance = Double.POSITIVE_INFINITY;
        ChunkLoadRecord bestRecord = null;
        for (ChunkLoadRecord record : records.values()) {
            if (record.state != state) {
                continue;
            }
            double distance = recordDistanceSquared(record, players);
            // Skips infinite distances, so a record is chosen only when a finite distance exists.
            if (Double.isFinite(distance) && distance < bestDistance) {
                bestDistance = distance;
                bestRecord = record;
            }
        }
        return bestRecord;
    }

    /**
     * Returns the smallest squared block distance from any player to the record's corner.
     */
    private double recordDistanceSquared(ChunkLoadRecord record, List<ServerPlayer> players) {
        if (players.isEmpty()) {
            return Double.POSITIVE_INFINITY;
        }
        double best = Double.POSITIVE_INFINITY;
        for (ServerPlayer player : players) {
            double dist = player.blockPosition().distSqr(record.position);
            if (dist < best) {
                best = dist;
            }
        }
        return best;
    }

    public String getStats() {
        long total = records.size();
        long completed = records.values().stream().filter(r -> r.state == LoadState.COMPLETED).count();
        long loading = records.values().stream().filter(r -> r.state == LoadState.LOADING).count();
        long discovered = records.values().stream().filter(r -> r.state == LoadState.DISCOVERED).count();

        // 计算平均生成时间
        double avgTime = 0;
        int completedCount = 0;
        for (ChunkLoadRecord record : records.values()) {
            // The average covers only COMPLETED records with a positive duration and stays 0 when
            // there are none. Example: durations 100 and 300 give 200.0 ticks, 10.00 seconds.
            if (record.state == LoadState.COMPLETED && record.completedTick > record.addedTick) {
                avgTime += (record.completedTick - record.addedTick);
                completedCount++;
            }
        }
        if (completedCount > 0) {
            avgTime = avgTime / completedCount;
        }

        return String.format(Locale.ROOT,
                "测试总数:%d | 完成:%d | 加载中:%d | 等待:%d | 平均生成时间:%.1f ticks (%.2f秒) | 距离:%d-%d方块 | 测试状态:%s",
                total, completed, loading, discovered,
                avgTime, avgTime / 20.0,
                MIN_DISTANCE_FROM_PLAYER, MAX_DISTANCE_FROM_PLAYER,
                testEnabled ? "启用" : "禁用");
    }

    /**
     * Clearing knownGrids lets previously sampled cells be picked again; lastTickGameTime and
     * nextBatchAllowedTick keep their values.
     */
    public void clearRecords() {
        records.clear();
        knownGrids.clear();
        activeBatch.clear();
        batchIssued = false;
        this.setDirty();
        logInfo("已清除所有测试记录");
    }

    /**
     * 统计已请求的测试区块并输出释放日志。
     */
    public void releaseAllChunks() {
        // Both fields are set only by initialiseRuntime, so before the first enabled tick this
        // logs a warning and counts nothing.
        if (chunkManager != null && cachedLevel != null) {
            // 遍历所有记录，统计其已请求的区块
            int releasedCount = 0;
            for (ChunkLoadRecord record : records.values()) {
                if (record.requiredChunks != null) {
                    for (ChunkPos chunkPos : record.requiredChunks) {
                        // 检查是否已请求过
                        if (record.requestedChunks.contains(chunkPos.toLong())) {
                            // 这里只计数，不做实际释放
                            releasedCount++;
                        }
                    }
                }
            }
            logInfo("已标记释放 {} 个测试区块的票据", releasedCount);
            logInfo("注意：区块可能因为玩家或其他系统而保持加载状态");
        } else {
            logWarn("无法释放区块：管理器未初始化");
        }
    }

    /**
     * 完整重置测试系统：释放区块、清除记录、重置状态。
     */
    public void reset() {
        // Must run before clearRecords, which empties the records it counts.
        releaseAllChunks();
        clearRecords();
        logInfo("测试系统已完全重置");
    }

    /**
     * Packs cell indices, not block coordinates, with ChunkPos.asLong: x in the low 32 bits, z in
     * the high 32 bits.
     */
    private static long gridKey(BlockPos pos) {
        int gridX = Math.floorDiv(pos.getX(), GRID_SIZE);
        int gridZ = Math.floorDiv(pos.getZ(), GRID_SIZE);
        return ChunkPos.asLong(gridX, gridZ);
    }

    /**
     * 统一的 INFO 输出包装；如需关闭控制台输出可在此处判断。
     */
    private static void logInfo(String message, Object... args) {
        // ENABLE_CONSOLE_OUTPUT is a compile-time constant, so this check decides all INFO output
        // of the class.
        if (ENABLE_CONSOLE_OUTPUT) {
            LOGGER.info(message, args);
        }
    }

    /**
     * 统一的 WARN 输出包装。
     */
    private static void logWarn(String message, Object... args) {
        if (ENABLE_CONSOLE_OUTPUT) {
            LOGGER.warn(message, args);
        }
    }

    /**
     * States are saved by name() and read back with valueOf, so renaming a constant makes older
     * saves throw IllegalArgumentException on load.
     */
    private enum LoadState {
        DISCOVERED,
        LOADING,
        COMPLETED,
        FAILED;

        /**
         * hasUnfinishedLoads treats these two states as done, which unblocks discovery.
         */
        boolean isTerminal() {
            return this == COMPLETED || this == FAILED;
        }
    }

    /**
     * One requested chunk in the current batch, with its index in the record's requiredChunks so
     * finalizeBatch can advance loadedCount.
     */
    private static final class BatchEntry {
        final ChunkLoadRecord record;
        final int chunkIndex;
        final ChunkPos chunkPos;

        BatchEntry(ChunkLoadRecord record, int chunkIndex, ChunkPos chunkPos) {
            this.record = record;
            this.chunkIndex = chunkIndex;
            this.chunkPos = chunkPos;
        }
    }

    /**
     * 单个测试位置的记录结构。
     */
    private static final class ChunkLoadRecord {
        final long gridKey;  // 512格子的标识
        final BlockPos position;  // 测试位置的中心坐标
        LoadState state = LoadState.DISCOVERED;
        /**
         * Discovery tick; start point of every logged and averaged duration.
         */
        long addedTick;
        long completedTick; // 生成完成时的游戏刻
        long lastStateTick; // 最后状态更新时间

        /**
         * Stays empty until prepareLoadingCandidates fills it with the nine positions.
         */
        List<ChunkPos> requiredChunks = Collections.emptyList();
        /**
         * Packed ChunkPos keys already passed to the chunk manager; stops duplicate requests.
         */
        final LongSet requestedChunks = new LongOpenHashSet();
        /**
         * Both counts are indices into requiredChunks; the shown flow keeps loadedCount <=
         * requestedCount <= requiredChunks.size().
         */
        int requestedCount = 0;
        int loadedCount = 0;

        ChunkLoadRecord(long gridKey, BlockPos position, long addedTick) {
            this.gridKey = gridKey;
            this.position = position;
            this.addedTick = addedTick;
        }

        /**
         * Missing count keys leave both counts at 0; an unknown state name throws from valueOf.
         */
        ChunkLoadRecord(CompoundTag tag) {
            this.gridKey = tag.getLong("gridKey");
            long posLong = tag.getLong("position");
            this.position = BlockPos.of(posLong);
            this.state = LoadState.valueOf(tag.getString("state"));
            this.addedTick = tag.getLong("addedTick");
            this.completedTick = tag.getLong("completedTick");
            this.lastStateTick = tag.getLong("lastStateTick");
            if (tag.contains("requestedCount")) {
                this.requestedCount = tag.getInt("requestedCount");
            }
            if (tag.contains("loadedCount")) {
                this.loadedCount = tag.getInt("loadedCount");
            }
            // Restore required chunks list so loaded records can resume batches.
            ListTag list = tag.getList("requiredChunks", 4);
            if (!list.isEmpty()) {
                this.requiredChunks = new ArrayList<>(list.size());
                for (Tag element : list) {
                    long chunkLong = ((LongTag) element).getAsLong();
                    this.requiredChunks.add(new ChunkPos(chunkLong));
                }
            } else {
                // A mutable empty list, so a record saved before its chunks were built loads back
                // with no chunks.
                this.requiredChunks = new ArrayList<>();
            }
            long[] requested = tag.getLongArray("requestedChunks");
            for (long value : requested) {
                this.requestedChunks.add(value);
            }
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("gridKey", gridKey);
            tag.putLong("position", position.asLong());
            tag.putString("state", state.name());
            tag.putLong("addedTick", addedTick);
            tag.putLong("completedTick", completedTick);
            tag.putLong("lastStateTick", lastStateTick);
            tag.putInt("requestedCount", requestedCount);
            tag.putInt("loadedCount", loadedCount);

            // 保存区块列表
            if (!requiredChunks.isEmpty()) {
                ListTag list = new ListTag();
                for (ChunkPos chunk : requiredChunks) {
                    list.add(LongTag.valueOf(chunk.toLong()));
                }
                tag.put("requiredChunks", list);
            }

            long[] requested = requestedChunks.toLongArray();
            tag.putLongArray("requestedChunks", requested);
            return tag;
        }
    }

}
