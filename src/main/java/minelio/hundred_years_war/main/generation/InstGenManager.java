/*
 * Tracks at most one structure record per grid cell of a level and builds each one as soon as a
 * player can see the area. It is saved with the level. Each game tick, `tick` first runs
 * `initialize` if needed, then does two things. It finds new or pending records near players and
 * turns them into building tasks once their chunks are loaded. It then checks those tasks and
 * settles them as completed or failed. Three maps hold the shared state: `records`,
 * `evaluatedGrids` and `activeTasks`. Only `records` and a few counters are written to disk; the
 * other runtime state is rebuilt from `records` when the manager is initialized.
 */
package minelio.hundred_years_war.main.generation;

import net.minecraft.core.HolderLookup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.BuildTemplateService;
import minelio.hundred_years_war.main.template.BuildingTask;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

/**
 * 即时生成管理器。
 * 负责在玩家渲染范围内直接创建结构建造任务，确保结构可即时显示。
 */
public class InstGenManager extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstGenManager.class);
    /**
     * Key under which `get` stores and loads this data in the level's data storage.
     */
    private static final String DATA_NAME = "hundred_years_war_inst_gen";
    /**
     * 控制是否输出 InstGen 模块的个性化日志。
     * 改为 true 可临时开启详细日志。
     */
    public static final boolean ENABLE_CONSOLE_OUTPUT = false;

    /**
     * Even when nothing else changes, `tick` marks the data dirty at most once per interval, so
     * that `lastTickProcessed` and `lastSaveGameTime` still get persisted.
     */
    private static final int SAVE_INTERVAL_TICKS = 200; // 10秒
    /**
     * Ticket level used by both `addRegionTicket` and `removeRegionTicket`; the two calls must
     * pass the same level and value so that a removal matches the ticket that was added.
     */
    private static final int CHUNK_TICKET_LEVEL = 2;
    /**
     * The ticket value is the record's grid key, compared as a long, so tickets from different
     * records on the same chunk stay apart.
     */
    private static final TicketType<Long> STRUCTURE_TICKET = TicketType.create(
            "hundred_years_war_structure_inst",
            Long::compare
    );

    /**
     * Width in blocks of one grid cell. Records are keyed by cell, so a cell can hold at most one
     * structure.
     */
    private static final int GRID_SIZE = StructureLocationGenerator.getGridSize();

    /**
     * All known structure records keyed by packed grid key; this is the only collection written by
     * `save`.
     */
    private final Map<Long, StructureRecord> records = new HashMap<>();
    /**
     * Grid keys already passed to the resolver, so an empty cell is not resolved again on every
     * tick. Only record keys are restored on load, so empty cells are looked up again after a
     * restart.
     */
    private final Set<Long> evaluatedGrids = new HashSet<>();
    /**
     * Task id mapped to the grid key of the record that owns it. It holds runtime state only and
     * is rebuilt by `restoreRuntimeState`.
     */
    private final Map<UUID, Long> activeTasks = new HashMap<>();

    /**
     * The `transient` fields below are set up by `initialize`; `shutdown` clears
     * `runtimeInitialized` and `cachedLevel`.
     */
    private transient StructurePositionResolver positionResolver;
    private transient ServerLevel cachedLevel;
    private transient boolean runtimeInitialized = false;

    /**
     * Game time of the last tick that did any work, so a second call within the same game tick
     * does nothing.
     */
    private long lastTickProcessed = -1;
    private long lastSaveGameTime = 0;
    private boolean instGenEnabled = true;

    /**
     * Used by the factory in `get` when no saved data exists yet; all collections start empty and
     * instant generation starts enabled.
     */
    public InstGenManager() {
        super();
    }

    /**
     * Used by the factory in `get` to load saved data. Type id 10 is the NBT compound type, so the
     * list holds one compound per record. Every loaded record's cell is also marked as evaluated.
     */
    public InstGenManager(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("structures", 10);
        for (int i = 0; i < list.size(); i++) {
            StructureRecord record = StructureRecord.fromTag(list.getCompound(i));
            records.put(record.gridKey, record);
            evaluatedGrids.add(record.gridKey);
        }
        this.lastTickProcessed = tag.getLong("lastTickProcessed");
        this.lastSaveGameTime = tag.getLong("lastSaveGameTime");
        // A save without this key counts as enabled, matching the default of a fresh manager.
        this.instGenEnabled = !tag.contains("instGenEnabled") || tag.getBoolean("instGenEnabled");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (StructureRecord record : records.values()) {
            list.add(record.save());
        }
        tag.put("structures", list);
        tag.putLong("lastTickProcessed", lastTickProcessed);
        tag.putLong("lastSaveGameTime", lastSaveGameTime);
        tag.putBoolean("instGenEnabled", instGenEnabled);
        return tag;
    }

    /**
     * Calling this again after setup only refreshes the cached level. The order matters: the
     * resolver and the runtime state are set up first, then the legacy sweep runs, and only then
     * are records in legacy-blocked cells marked failed.
     */
    public synchronized void initialize(ServerLevel level) {
        if (runtimeInitialized) {
            this.cachedLevel = level;
            return;
        }

        this.cachedLevel = level;
        this.positionResolver = new StructurePositionResolver(level);
        restoreRuntimeState(level);

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        registry.ensureLegacySweep(level);
        pruneLegacyBlockedRecords(registry);

        runtimeInitialized = true;
    }

    /**
     * Entry point each tick. It initializes the manager if needed and does work at most once per
     * game time. It discovers and starts structures before checking active tasks, so a task
     * created in this tick is already listed in `activeTasks` when the check runs.
     */
    public void tick(ServerLevel level) {
        if (level == null) {
            return;
        }

        if (!runtimeInitialized) {
            initialize(level);
        }

        this.cachedLevel = level;

        long gameTime = level.getGameTime();
        // Example: if the level calls this twice at game time 500, the second call returns here.
        if (gameTime == lastTickProcessed) {
            return;
        }
        lastTickProcessed = gameTime;

        processImmediateStructures(level);
        monitorActiveTasks(level);

        // Example: with the last save at 0, game time 200 marks the data dirty and sets the last
        // save to 200; the next forced save then happens at 400.
        if (gameTime - lastSaveGameTime >= SAVE_INTERVAL_TICKS) {
            lastSaveGameTime = gameTime;
            setDirty();
        }
    }

    /**
     * The next `tick` sees `runtimeInitialized` as false and runs `initialize` again, which
     * rebuilds `activeTasks` from the records.
     */
    public synchronized void shutdown() {
        runtimeInitialized = false;
        cachedLevel = null;
    }

    /**
     * "Queued" counts DISCOVERED records. "Active" is the size of `activeTasks`, not a count of
     * TASK_CREATED records, so the two numbers can differ.
     */
    public String getStats() {
        long completed = records.values().stream().filter(r -> r.status == Status.COMPLETED).count();
        long failed = records.values().stream().filter(r -> r.status == Status.FAILED).count();
        long active = activeTasks.size();
        long queued = records.values().stream().filter(r -> r.status == Status.DISCOVERED).count();
        return String.format(Locale.ROOT,
                "结构总数: %d | 完成: %d | 失败: %d | 活跃任务: %d | 待处理: %d | 即时生成: %s",
                records.size(), completed, failed, active, queued,
                instGenEnabled ? "开启" : "关闭");
    }

    /**
     * Returns the record for the cell that contains `position`, or creates it with status
     * DISCOVERED. For an existing record, the template, rotation and position passed in are
     * ignored; `nearPriority` can only be raised here, never cleared. Returns null only when
     * `position` is null.
     */
    public synchronized StructureRecord ensureRecord(ServerLevel level, StructurePosition position, boolean markNearPriority) {
        if (position == null) {
            return null;
        }
        // `floorDiv` rounds toward negative infinity, so block -1 falls in cell -1, not 0. This
        // gives the same key that `StructureRecord` computes for itself.
        int gridX = gridCoord(position.getPosition().getX());
        int gridZ = gridCoord(position.getPosition().getZ());
        long key = gridKey(gridX, gridZ);
        StructureRecord record = records.get(key);
        if (record == null) {
            record = new StructureRecord(position);
            record.discoveryGameTime = level != null ? level.getGameTime() : 0L;
            record.nearPriority = markNearPriority;
            records.put(key, record);
            evaluatedGrids.add(key);
            setDirty();
        } else if (markNearPriority && !record.nearPriority) {
            record.nearPriority = true;
            setDirty();
        }
        return record;
    }

    public synchronized StructureRecord getRecord(long gridKey) {
        return records.get(gridKey);
    }

    public synchronized StructureRecord getRecord(int gridX, int gridZ) {
        return records.get(gridKey(gridX, gridZ));
    }

    /**
     * Returns an immutable copy taken under the lock, so callers can iterate it while ticks change
     * the map.
     */
    public synchronized List<StructureRecord> getAllRecordsSnapshot() {
        return List.copyOf(records.values());
    }

    public synchronized void markDirtyExternal() {
        setDirty();
    }

    /**
     * Lets outside code attach a task to a record and adds the record if it is missing. A null
     * `taskId` clears the record's task but leaves its status and any `activeTasks` entry as they
     * are.
     */
    public synchronized void registerTask(StructureRecord record, UUID taskId) {
        if (record == null) {
            return;
        }
        if (!records.containsKey(record.gridKey)) {
            records.put(record.gridKey, record);
        }
        record.taskId = taskId;
        if (taskId != null) {
            record.status = Status.TASK_CREATED;
            record.taskPlacementStartNanos = System.nanoTime();
            record.placementLogged = false;
            activeTasks.put(taskId, record.gridKey);
        }
        setDirty();
    }

    /**
     * Stops monitoring only; the record keeps its `taskId` and status.
     */
    public synchronized void clearTaskTracking(UUID taskId) {
        if (taskId != null) {
            activeTasks.remove(taskId);
        }
    }

    public synchronized void markFailure(StructureRecord record, String reason) {
        if (record == null) {
            return;
        }
        recordFailure(record, reason);
    }

    /**
     * Works from the record fields rather than `activeTasks`, so any record that has a task id and
     * is not COMPLETED or FAILED counts as running.
     */
    public synchronized boolean hasRunningTasks() {
        for (StructureRecord record : records.values()) {
            if (record.taskId != null && record.status != Status.COMPLETED && record.status != Status.FAILED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists only TASK_CREATED records. If `anchorPos` was never set, it falls back to the stored
     * world coordinates.
     */
    public synchronized List<String> getRunningTaskSummaries() {
        List<String> summaries = new ArrayList<>();
        for (StructureRecord record : records.values()) {
            if (record.taskId != null && record.status == Status.TASK_CREATED) {
                BlockPos pos = record.anchorPos != null ? record.anchorPos : new BlockPos(record.worldX, record.worldY, record.worldZ);
                summaries.add(String.format(Locale.ROOT,
                        "模板:%s | 网格:(%d,%d) | 位置:(%d,%d,%d) | 任务ID:%s",
                        record.templateId,
                        record.gridX,
                        record.gridZ,
                        pos.getX(),
                        pos.getY(),
                        pos.getZ(),
                        record.taskId));
            }
        }
        return summaries;
    }

    public boolean isEnabled() {
        return instGenEnabled;
    }

    /**
     * Uses the level cached by the last tick. Before any tick has run, that level is null and
     * disabling releases no tickets.
     */
    public void setEnabled(boolean enabled) {
        setEnabled(this.cachedLevel, enabled);
    }

    /**
     * Disabling releases every chunk ticket and nulls each record's ticket list. When generation
     * is enabled again, the ticket step in `ensureImmediateCompletion` adds them back because the
     * list is null.
     */
    public void setEnabled(ServerLevel level, boolean enabled) {
        if (instGenEnabled == enabled) {
            return;
        }
        instGenEnabled = enabled;
        if (!enabled) {
            releaseAllTickets(level);
        }
        setDirty();
        logInfo(this, "InstGen系统已{}", enabled ? "启用" : "禁用");
    }

    /**
     * Filters by horizontal distance from the centre of the anchor block, but sorts by full 3D
     * squared distance. Records of every status are included. Example: radius 10, anchor (5,64,5),
     * centre (0,y,0) gives 5.5² + 5.5² = 60.5 ≤ 100, so the record is included.
     */
    public List<StructurePosition> getStructuresInRange(BlockPos center, int radius) {
        if (records.isEmpty()) {
            return Collections.emptyList();
        }

        double radiusSqr = Mth.square(radius);
        List<StructurePosition> result = new ArrayList<>();
        for (StructureRecord record : records.values()) {
            BlockPos pos = record.anchorPos != null
                    ? record.anchorPos
                    : new BlockPos(record.worldX, record.worldY, record.worldZ);
            double dx = (pos.getX() + 0.5) - center.getX();
            double dz = (pos.getZ() + 0.5) - center.getZ();
            double distanceSqr = dx * dx + dz * dz;
            if (distanceSqr <= radiusSqr) {
                result.add(new StructurePosition(pos, record.templateId, record.rotation, record.mirror, record.generationSeed));
            }
        }

        result.sort(Comparator.comparingDouble(sp -> sp.getPosition().distSqr(center)));
        return result;
    }

    /**
     * Picks candidate records in two passes. The first pass covers the grid cells around each
     * player. The second covers records whose footprint chunks overlap any chunk within view
     * distance. Every record picked is then moved forward one step by `ensureImmediateCompletion`.
     */
    private void processImmediateStructures(ServerLevel level) {
        if (!instGenEnabled) {
            return;
        }

        if (level.players().isEmpty()) {
            return;
        }

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        registry.ensureLegacySweep(level);

        // View distance is in chunks; multiplying by 16 gives blocks. For example, 10 chunks
        // becomes 160 blocks.
        int renderDistanceBlocks = level.getServer().getPlayerList().getViewDistance() * 16;
        if (renderDistanceBlocks <= 0) {
            return;
        }

        Set<Long> candidateGridKeys = new HashSet<>();
        Set<Long> visibleChunkKeys = new HashSet<>();
        int renderDistanceChunks = level.getServer().getPlayerList().getViewDistance();
        for (ServerPlayer player : level.players()) {
            // Grid cells that overlap the square reaching one view distance around the player in X
            // and Z.
            int minGridX = gridCoord(player.getBlockX() - renderDistanceBlocks);
            int maxGridX = gridCoord(player.getBlockX() + renderDistanceBlocks);
            int minGridZ = gridCoord(player.getBlockZ() - renderDistanceBlocks);
            int maxGridZ = gridCoord(player.getBlockZ() + renderDistanceBlocks);
            for (int gridX = minGridX; gridX <= maxGridX; gridX++) {
                for (int gridZ = minGridZ; gridZ <= maxGridZ; gridZ++) {
                    candidateGridKeys.add(gridKey(gridX, gridZ));
                }
            }

            ChunkPos playerChunk = player.chunkPosition();
            int minChunkX = playerChunk.x - renderDistanceChunks;
            int maxChunkX = playerChunk.x + renderDistanceChunks;
            int minChunkZ = playerChunk.z - renderDistanceChunks;
            int maxChunkZ = playerChunk.z + renderDistanceChunks;
            // The loop runs over every chunk within view distance, (2r+1)² per player, which is
            // 441 chunks for r = 10. For each chunk it adds the cell of the chunk's origin plus
            // the 3×3 block of cells around it. The sets remove duplicates between players.
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
                    visibleChunkKeys.add(chunkKey);

                    // Shifting by 4 turns a chunk coordinate into the block coordinate of its
                    // corner: chunk 3 starts at block 48.
                    int baseBlockX = chunkX << 4;
                    int baseBlockZ = chunkZ << 4;
                    int chunkGridX = gridCoord(baseBlockX);
                    int chunkGridZ = gridCoord(baseBlockZ);
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            candidateGridKeys.add(gridKey(chunkGridX + dx, chunkGridZ + dz));
                        }
                    }
                }
            }
        }

        if (candidateGridKeys.isEmpty() && visibleChunkKeys.isEmpty()) {
            return;
        }

        Set<Long> recordsToProcess = new HashSet<>();

        for (long key : candidateGridKeys) {
            if (registry.isLegacyGridBlocked(key)) {
                continue;
            }

            StructureRecord record = records.get(key);
            if (record == null) {
                // The cell is marked as evaluated before the resolver runs. A cell with no
                // structure is therefore never asked again until the next load.
                if (evaluatedGrids.contains(key) || positionResolver == null) {
                    continue;
                }
                // Grid keys use chunk-position packing, so this unpacks the grid X and Z from the
                // key.
                ChunkPos gridPos = new ChunkPos(key);
                int gridX = gridPos.x;
                int gridZ = gridPos.z;
                evaluatedGrids.add(key);
                StructurePosition position = positionResolver.getStructureAt(gridX, gridZ);
                if (position == null) {
                    continue;
                }
                record = new StructureRecord(position);
                record.discoveryGameTime = level.getGameTime();
                record.status = Status.DISCOVERED;
                // Records found this way are in view, so they get near priority at once.
                record.nearPriority = true;
                records.put(record.gridKey, record);
                setDirty();
            } else {
                // COMPLETED and FAILED are final states; those records are never processed again.
                if (record.status == Status.COMPLETED || record.status == Status.FAILED) {
                    continue;
                }
                if (registry.isLegacyGridBlocked(record.gridKey)) {
                    continue;
                }
                if (!record.nearPriority) {
                    record.nearPriority = true;
                    setDirty();
                }
            }

            recordsToProcess.add(record.gridKey);
        }

        // The second pass catches structures anchored in cells outside the candidate set whose
        // footprint still reaches into view. Records already picked are skipped so that none is
        // processed twice.
        if (!visibleChunkKeys.isEmpty()) {
            for (StructureRecord record : records.values()) {
                if (record.status == Status.COMPLETED || record.status == Status.FAILED) {
                    continue;
                }
                if (registry.isLegacyGridBlocked(record.gridKey)) {
                    continue;
                }
                if (recordsToProcess.contains(record.gridKey)) {
                    continue;
                }

                // Coverage is cached per record. It is empty when the template metadata is
                // missing, and such records are never picked by this pass.
                List<ChunkPos> coverage = getImmediateChunkCoverage(record);
                if (coverage.isEmpty()) {
                    continue;
                }

                for (ChunkPos chunkPos : coverage) {
                    if (visibleChunkKeys.contains(ChunkPos.asLong(chunkPos.x, chunkPos.z))) {
                        if (!record.nearPriority) {
                            record.nearPriority = true;
                            setDirty();
                        }
                        recordsToProcess.add(record.gridKey);
                        break;
                    }
                }
            }
        }

        // A record that is still waiting for chunks returns without a task and is picked again on
        // a later tick.
        for (long key : recordsToProcess) {
            StructureRecord record = records.get(key);
            if (record != null) {
                ensureImmediateCompletion(level, record);
            }
        }
    }

    /**
     * Moves one record forward one step. It claims the cell and cancels any pregeneration task for
     * it. If a task already exists, it only speeds that task up. Otherwise it loads the template,
     * waits for the footprint chunks, computes the final placement and creates a building task.
     */
    private void ensureImmediateCompletion(ServerLevel level, StructureRecord record) {
        if (record.status == Status.COMPLETED || record.status == Status.FAILED) {
            return;
        }

        // The claim is cleared only by `recordFailure`; `isGridClaimed` reports it to other code.
        setInstGenClaim(record, true);

        StructureGenManager pregenManager = StructureGenManager.get(level);
        if (pregenManager != null) {
            // Asks the pregeneration manager to drop its own task for the same grid key.
            pregenManager.cancelTask(record.gridKey, "即时生成接管", true);
        }
        record.nearPriority = true;

        if (record.taskId != null) {
            fastCompleteExistingTask(level, record);
            return;
        }

        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(record.templateId);
        if (metadata == null) {
            recordFailure(record, "Template metadata not found (instgen)");
            return;
        }

        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(record.templateId);
        if (template == null) {
            recordFailure(record, "Template data not found (instgen)");
            return;
        }

        // If any footprint chunk is not loaded, tickets are added once (the null check stops
        // repeats while waiting) and the method returns. It retries each tick until every chunk is
        // loaded. The tickets stay until the task completes or fails.
        List<ChunkPos> requiredChunks = getImmediateChunkCoverage(record, metadata, template);
        if (!requiredChunks.isEmpty()) {
            if (!areChunksLoaded(level, requiredChunks)) {
                if (record.chunkPositions == null) {
                    applyChunkTickets(level, record, requiredChunks);
                }
                return;
            }
        }

        // Terrain sampling starts from the stored coordinates. The result then overwrites them, so
        // later saves and logs use the final anchor.
        BlockPos basePos = new BlockPos(record.worldX, record.worldY, record.worldZ);
        BlockPos placement = TerrainSamplingService.computePlacementPosition(
                level,
                basePos,
                metadata,
                record.generationSeed
        );
        if (placement == null) {
            recordFailure(record, "Placement position unavailable (instgen)");
            return;
        }

        record.anchorPos = placement;
        record.worldX = placement.getX();
        record.worldY = placement.getY();
        record.worldZ = placement.getZ();

        record.chunkPreloadDurationMs = 0L;
        record.taskCreationStartNanos = System.nanoTime();
        // A connection layer depth above zero is passed as the first of the three flags.
        BuildTemplateService.BuildResult result = BuildTemplateService.createBuildingTaskWithResult(
                level,
                record.templateId,
                placement,
                record.rotation,
                0.0f,
                0L,
                "SYSTEM",
                template.getConnectionLayerDepth() > 0,
                true,
                false
        );
        // Nanoseconds are turned into milliseconds by integer division: 3,500,000 ns becomes 3 ms.
        long creationDurationMs = (System.nanoTime() - record.taskCreationStartNanos) / 1_000_000L;
        record.taskCreationDurationMs = creationDurationMs;
        record.taskCreationStartNanos = -1L;

        if (!result.isSuccess()) {
            // Uses the detail text when present, otherwise the name of the failure enum.
            String failure = result.details != null ? result.details : result.failureReason.name();
            recordFailure(record, "Failed to create task: " + failure);
            return;
        }
        record.taskId = result.taskId;
        record.registeredBuildingId = result.buildingId;
        record.status = Status.TASK_CREATED;
        record.taskPlacementStartNanos = System.nanoTime();
        record.placementLogged = false;
        // Registered here so that `monitorActiveTasks`, which runs later in the same tick, starts
        // following this task.
        activeTasks.put(result.taskId, record.gridKey);
        setDirty();

        logInfo(this,
                "InstGen | 开始建筑任务 | 位置:({},{},{}) | ID:{} 类型:{}",
                placement.getX(), placement.getY(), placement.getZ(),
                result.taskId,
                record.templateId);

        // The task is looked up again from the task manager so it can be put on the fast track
        // right after creation.
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        BuildingTask task = taskManager.getTask(result.taskId);
        if (task != null) {
            task.enableFastTrack();
        }
    }

    /**
     * A task unknown to the task manager is taken as finished: the record becomes COMPLETED and
     * its tickets are released. Its `activeTasks` entry is removed later by `monitorActiveTasks`.
     * Finished or failed tasks are left here for `monitorActiveTasks` to settle.
     */
    private void fastCompleteExistingTask(ServerLevel level, StructureRecord record) {
        if (record.taskId == null) {
            return;
        }

        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        BuildingTaskManager.BuildingTaskStatus status = taskManager.getTaskStatus(record.taskId);
        if (status == null) {
            record.taskId = null;
            record.status = Status.COMPLETED;
            releaseChunkTickets(record);
            setDirty();
            return;
        }

        if (status.completed || status.failed) {
            return;
        }

        BuildingTask task = taskManager.getTask(record.taskId);
        if (task != null) {
            task.enableFastTrack();
        }
    }

    /**
     * Settles each tracked task against the task manager and removes entries through the iterator
     * so the map is not changed while it is being walked. A missing record or unknown task drops
     * the entry. A failed task fails the record. A completed task completes it and releases its
     * chunks.
     */
    private void monitorActiveTasks(ServerLevel level) {
        if (activeTasks.isEmpty()) {
            return;
        }

        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        Iterator<Map.Entry<UUID, Long>> iterator = activeTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            UUID taskId = entry.getKey();
            Long key = entry.getValue();

            StructureRecord record = records.get(key);
            if (record == null) {
                iterator.remove();
                continue;
            }

            BuildingTaskManager.BuildingTaskStatus status = taskManager.getTaskStatus(taskId);
            // A task id the task manager no longer knows is treated as completed, not failed.
            if (status == null) {
                record.status = Status.COMPLETED;
                record.taskId = null;
                record.taskPlacementStartNanos = -1L;
                releaseChunkTickets(record);
                iterator.remove();
                setDirty();
                continue;
            }

            // `recordFailure` also releases the tickets and removes the registered building. The
            // task id is cleared after it runs.
            if (status.failed) {
                record.placementLogged = true;
                record.taskPlacementStartNanos = -1L;
                recordFailure(record, status.failureReason != null ? status.failureReason : "Unknown failure");
                record.taskId = null;
                iterator.remove();
                continue;
            }

            // Logged only once per task. The placed building stays registered; only the record's
            // reference to it is cleared, unlike the failure path.
            if (status.completed) {
                if (!record.placementLogged) {
                    BlockPos pos = record.anchorPos != null
                            ? record.anchorPos
                            : new BlockPos(record.worldX, record.worldY, record.worldZ);
                    logInfo(this,
                            "InstGen | 结束建筑任务 | 位置:({},{},{}) | ID:{} 类型:{}",
                            pos.getX(), pos.getY(), pos.getZ(),
                            taskId, record.templateId);
                    record.placementLogged = true;
                }
                record.taskPlacementStartNanos = -1L;
                record.status = Status.COMPLETED;
                record.taskId = null;
                releaseChunkTickets(record);
                record.registeredBuildingId = null;
                iterator.remove();
                setDirty();
            }
        }
    }

    /**
     * An empty list counts as loaded.
     */
    private boolean areChunksLoaded(ServerLevel level, List<ChunkPos> chunkPositions) {
        for (ChunkPos chunkPos : chunkPositions) {
            if (!level.hasChunk(chunkPos.x, chunkPos.z)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One region ticket per chunk, each carrying the record's grid key. The stored copy is the
     * list that `releaseChunkTickets` later removes, so adding and removing always cover the same
     * chunks.
     */
    private void applyChunkTickets(ServerLevel level, StructureRecord record, List<ChunkPos> chunkPositions) {
        if (record.chunkPositions != null) {
            return;
        }
        for (ChunkPos chunkPos : chunkPositions) {
            level.getChunkSource().addRegionTicket(STRUCTURE_TICKET, chunkPos, CHUNK_TICKET_LEVEL, record.gridKey);
        }
        record.chunkPositions = List.copyOf(chunkPositions);
    }

    /**
     * Without a cached level the tickets cannot be removed, so only the stored list is forgotten.
     */
    private void releaseChunkTickets(StructureRecord record) {
        if (cachedLevel == null || record.chunkPositions == null) {
            record.chunkPositions = null;
            return;
        }
        ServerChunkCache chunkSource = cachedLevel.getChunkSource();
        for (ChunkPos chunkPos : record.chunkPositions) {
            chunkSource.removeRegionTicket(STRUCTURE_TICKET, chunkPos, CHUNK_TICKET_LEVEL, record.gridKey);
        }
        record.chunkPositions = null;
    }

    /**
     * The template is loaded only when metadata exists; the overload below treats missing metadata
     * as no coverage.
     */
    private List<ChunkPos> getImmediateChunkCoverage(StructureRecord record) {
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(record.templateId);
        HywStructureTemplate template = metadata != null
                ? TemplateManager.getInstance().loadTemplate(record.templateId)
                : null;
        return getImmediateChunkCoverage(record, metadata, template);
    }

    /**
     * The result is cached on the record until `restoreRuntimeState` clears it. Missing metadata
     * caches an empty list, so the lookup is not retried each tick.
     */
    private List<ChunkPos> getImmediateChunkCoverage(StructureRecord record,
                                                     TemplateMetadata metadata,
                                                     HywStructureTemplate template) {
        if (record.immediateChunkCache != null) {
            return record.immediateChunkCache;
        }
        if (metadata == null) {
            record.immediateChunkCache = Collections.emptyList();
            return record.immediateChunkCache;
        }
        List<ChunkPos> chunks = StructurePlacementHelper.computeChunkCoverage(
                record.worldX,
                record.worldZ,
                record.rotation,
                metadata,
                template
        );
        // Stored as an immutable list so the cached value cannot be changed through the returned
        // reference.
        record.immediateChunkCache = chunks.isEmpty() ? Collections.emptyList() : List.copyOf(chunks);
        return record.immediateChunkCache;
    }

    /**
     * Moves a record to FAILED and undoes what it holds: it clears the claim, removes any
     * registered building (which needs `cachedLevel`), releases chunk tickets and marks the data
     * dirty. The warning is printed only when console output is enabled.
     */
    private void recordFailure(StructureRecord record, String reason) {
        record.status = Status.FAILED;
        setInstGenClaim(record, false);
        record.failureReason = reason;
        cleanupRegisteredBuilding(record.registeredBuildingId);
        record.registeredBuildingId = null;
        releaseChunkTickets(record);
        setDirty();
        logWarn(this, "InstGen | Structure at {} failed: {}", record.anchorSummary(), reason);
    }

    /**
     * A failed record never counts as claimed, even if its flag is still set.
     */
    public synchronized boolean isGridClaimed(long gridKey) {
        StructureRecord record = records.get(gridKey);
        return record != null && record.instGenClaimed && record.status != Status.FAILED;
    }

    /**
     * Marks the data dirty only when the flag actually changes.
     */
    private void setInstGenClaim(StructureRecord record, boolean claimed) {
        if (record == null || record.instGenClaimed == claimed) {
            return;
        }
        record.instGenClaimed = claimed;
        setDirty();
    }

    /**
     * State for one grid cell. The `final` fields are fixed when the record is made. The world
     * coordinates can move once, when placement is computed. The `transient` fields are not saved
     * and are reset by `restoreRuntimeState`.
     */
    static class StructureRecord {
        final int gridX;
        final int gridZ;
        final long gridKey;
        final String templateId;
        final int rotation;
        final boolean mirror;
        final long generationSeed;
        int worldX;
        int worldY;
        int worldZ;
        boolean nearPriority = false;
        long discoveryGameTime = 0L;
        UUID taskId = null;
        Status status = Status.DISCOVERED;
        String failureReason = null;
        boolean instGenClaimed = false;
        UUID registeredBuildingId = null;

        transient List<ChunkPos> chunkPositions;
        transient BlockPos anchorPos;
        transient long chunkPreloadDurationMs = -1L;
        transient long taskCreationStartNanos = -1L;
        transient long taskCreationDurationMs = -1L;
        transient long taskPlacementStartNanos = -1L;
        transient boolean placementLogged = false;
        transient List<ChunkPos> immediateChunkCache = null;

        /**
         * Builds a record from a resolved position. Status starts at DISCOVERED and the anchor is
         * the resolved position itself.
         */
        StructureRecord(StructurePosition position) {
            this.gridX = gridCoordFromPosition(position.getPosition().getX());
            this.gridZ = gridCoordFromPosition(position.getPosition().getZ());
            this.gridKey = gridKey(this.gridX, this.gridZ);
            this.templateId = position.getTemplateId();
            this.rotation = position.getRotation();
            this.mirror = position.isMirror();
            this.generationSeed = position.getGenerationSeed();
            this.worldX = position.getPosition().getX();
            this.worldY = position.getPosition().getY();
            this.worldZ = position.getPosition().getZ();
            this.anchorPos = new BlockPos(this.worldX, this.worldY, this.worldZ);
        }

        /**
         * Used only by `fromTag`. The grid key is computed again from the stored grid coordinates,
         * and the anchor from the stored world coordinates.
         */
        StructureRecord(int gridX, int gridZ, String templateId, int rotation, boolean mirror,
                        long generationSeed, int worldX, int worldY, int worldZ,
                        boolean nearPriority, Status status, UUID taskId, String failureReason,
                        long discoveryGameTime, boolean instGenClaimed, UUID registeredBuildingId) {
            this.gridX = gridX;
            this.gridZ = gridZ;
            this.gridKey = gridKey(gridX, gridZ);
            this.templateId = templateId;
            this.rotation = rotation;
            this.mirror = mirror;
            this.generationSeed = generationSeed;
            this.worldX = worldX;
            this.worldY = worldY;
            this.worldZ = worldZ;
            this.nearPriority = nearPriority;
            this.status = status;
            this.taskId = taskId;
            this.failureReason = failureReason;
            this.discoveryGameTime = discoveryGameTime;
            this.instGenClaimed = instGenClaimed;
            this.anchorPos = new BlockPos(this.worldX, this.worldY, this.worldZ);
            this.registeredBuildingId = registeredBuildingId;
        }

        /**
         * Optional values (task id, failure reason, building id) are written only when present,
         * and `fromTag` checks for their keys. The discovery time is stored under `discoveryTime`.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("gridX", gridX);
            tag.putInt("gridZ", gridZ);
            tag.putString("templateId", templateId);
            tag.putInt("rotation", rotation);
            tag.putBoolean("mirror", mirror);
            tag.putLong("generationSeed", generationSeed);
            tag.putInt("worldX", worldX);
            tag.putInt("worldY", worldY);
            tag.putInt("worldZ", worldZ);
            tag.putBoolean("nearPriority", nearPriority);
            tag.putString("status", status.name());
            tag.putBoolean("instGenClaimed", instGenClaimed);
            if (taskId != null) {
                tag.putUUID("taskId", taskId);
            }
            if (failureReason != null) {
                tag.putString("failureReason", failureReason);
            }
            tag.putLong("discoveryTime", discoveryGameTime);
            if (registeredBuildingId != null) {
                tag.putUUID("buildingId", registeredBuildingId);
            }
            return tag;
        }

        /**
         * `Status.valueOf` throws `IllegalArgumentException` for a missing or unknown status name,
         * which stops the whole load. A missing claim flag reads as false.
         */
        static StructureRecord fromTag(CompoundTag tag) {
            int gridX = tag.getInt("gridX");
            int gridZ = tag.getInt("gridZ");
            String templateId = tag.getString("templateId");
            int rotation = tag.getInt("rotation");
            boolean mirror = tag.getBoolean("mirror");
            long generationSeed = tag.getLong("generationSeed");
            int worldX = tag.getInt("worldX");
            int worldY = tag.getInt("worldY");
            int worldZ = tag.getInt("worldZ");
            boolean nearPriority = tag.getBoolean("nearPriority");
            Status status = Status.valueOf(tag.getString("status"));
            UUID taskId = tag.contains("taskId") ? tag.getUUID("taskId") : null;
            String failureReason = tag.contains("failureReason") ? tag.getString("failureReason") : null;
            long discoveryTime = tag.getLong("discoveryTime");
            boolean instGenClaimed = tag.contains("instGenClaimed") && tag.getBoolean("instGenClaimed");
            UUID buildingId = tag.contains("buildingId") ? tag.getUUID("buildingId") : null;

            return new StructureRecord(
                    gridX,
                    gridZ,
                    templateId,
                    rotation,
                    mirror,
                    generationSeed,
                    worldX,
                    worldY,
                    worldZ,
                    nearPriority,
                    status,
                    taskId,
                    failureReason,
                    discoveryTime,
                    instGenClaimed,
                    buildingId
            );
        }

        String anchorSummary() {
            return "(" + worldX + "," + worldY + "," + worldZ + ")";
        }

        /**
         * Must use the same formula as `gridCoord`, because `ensureRecord` looks records up with
         * `gridCoord` while each record keys itself with this method.
         */
        static int gridCoordFromPosition(int blockCoord) {
            return Math.floorDiv(blockCoord, GRID_SIZE);
        }
    }

    /**
     * Lifecycle of a record: DISCOVERED, then TASK_CREATED, then COMPLETED or FAILED. The last two
     * are final and skipped by all processing.
     */
    enum Status {
        DISCOVERED,
        TASK_CREATED,
        COMPLETED,
        FAILED
    }

    /**
     * The manager argument is ignored; logging depends only on the constant.
     */
    private static boolean shouldLog(InstGenManager manager) {
        return ENABLE_CONSOLE_OUTPUT;
    }

    private static void logInfo(InstGenManager manager, String message, Object... args) {
        if (shouldLog(manager)) {
            LOGGER.info(message, args);
        }
    }

    private static void logWarn(InstGenManager manager, String message, Object... args) {
        if (shouldLog(manager)) {
            LOGGER.warn(message, args);
        }
    }

    /**
     * Controlled by the pregeneration manager's debug flag, not by `ENABLE_CONSOLE_OUTPUT`. The
     * prefix is joined to the message before the placeholders are filled in.
     */
    private static void debug(String message, Object... args) {
        if (!StructureGenManager.isDebugLoggingEnabled()) {
            return;
        }
        LOGGER.info("[InstGenDebug] " + message, args);
    }

    /**
     * Removes a building left by a failed task. The update is broadcast to clients only when the
     * registry reports the removal succeeded. Without a cached level or building id, nothing
     * happens.
     */
    private void cleanupRegisteredBuilding(UUID buildingId) {
        ServerLevel level = cachedLevel;
        if (level == null || buildingId == null) {
            return;
        }

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(buildingId);
        if (building == null) {
            return;
        }

        if (registry.removeBuilding(buildingId)) {
            ServerPacketHandler.broadcastBuildingUpdate(level, building, true);
        }
    }

    /**
     * Reuses chunk-position packing: X in the low 32 bits, Z in the high 32 bits. `new
     * ChunkPos(key)` unpacks it again.
     */
    private static long gridKey(int gridX, int gridZ) {
        return ChunkPos.asLong(gridX, gridZ);
    }

    private int gridCoord(int blockCoord) {
        return Math.floorDiv(blockCoord, GRID_SIZE);
    }

    /**
     * Fails every record whose cell was blocked by the legacy sweep. It sets only the status and
     * reason; the claim flag and building id are left as they are.
     */
    private void pruneLegacyBlockedRecords(PlacedBuildingRegistry registry) {
        if (registry == null || records.isEmpty()) {
            return;
        }

        boolean updated = false;
        for (StructureRecord record : records.values()) {
            if (registry.isLegacyGridBlocked(record.gridKey) && record.status != Status.FAILED) {
                record.status = Status.FAILED;
                record.failureReason = "Skipped because chunk existed before mod installation";
                updated = true;
            }
        }

        if (updated) {
            setDirty();
        }
    }

    /**
     * Must run before any ticks. It clears all runtime fields and rebuilds `activeTasks`. Only
     * TASK_CREATED records are checked against the task manager: unknown or finished tasks
     * complete the record, failed ones fail it, and live ones are tracked again.
     */
    private void restoreRuntimeState(ServerLevel level) {
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        activeTasks.clear();

        for (StructureRecord record : records.values()) {
            record.chunkPositions = null;
            record.chunkPreloadDurationMs = -1L;
            record.taskCreationStartNanos = -1L;
            record.taskCreationDurationMs = -1L;
            record.taskPlacementStartNanos = -1L;
            record.placementLogged = false;
            record.immediateChunkCache = null;
            record.anchorPos = new BlockPos(record.worldX, record.worldY, record.worldZ);

            if (record.status == Status.TASK_CREATED) {
                if (record.taskId != null) {
                    BuildingTaskManager.BuildingTaskStatus status = taskManager.getTaskStatus(record.taskId);
                    if (status == null || status.completed) {
                        record.status = Status.COMPLETED;
                        record.taskId = null;
                        setDirty();
                    } else if (status.failed) {
                        recordFailure(record, status.failureReason != null ? status.failureReason : "Task failed");
                        record.taskId = null;
                    } else {
                        activeTasks.put(record.taskId, record.gridKey);
                        record.taskPlacementStartNanos = System.nanoTime();
                    }
                } else {
                    record.status = Status.COMPLETED;
                    setDirty();
                }
            }
        }
    }

    /**
     * Falls back to the cached level when none is given.
     */
    private void releaseAllTickets(ServerLevel level) {
        ServerLevel effectiveLevel = level != null ? level : cachedLevel;
        if (effectiveLevel == null) {
            return;
        }
        for (StructureRecord record : records.values()) {
            if (record.chunkPositions != null) {
                // `releaseChunkTickets` reads `cachedLevel`, so that field is set to the level in
                // use before each release.
                cachedLevel = effectiveLevel;
                releaseChunkTickets(record);
            }
        }
    }

    /**
     * Each level has its own instance. The factory loads it with the tag constructor or creates it
     * with the no-arg constructor.
     */
    public static InstGenManager get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        return storage.computeIfAbsent(new SavedData.Factory<>(InstGenManager::new, InstGenManager::new, null), DATA_NAME);
    }

    /**
     * Always uses the overworld's instance, whatever level the caller is in.
     */
    public static InstGenManager get(MinecraftServer server) {
        return get(server.overworld());
    }
}
