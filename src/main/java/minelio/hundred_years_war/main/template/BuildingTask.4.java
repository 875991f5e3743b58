package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.chunk.HywChunkManager;

/**
 * 建造任务：方块放置管理类
 */
public class BuildingTask {
    // ==================== 核心数据成员 ====================
    private final BlockPos position;
    private final int rotation;
    private final float currentPlayerYaw;
    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    private final boolean preserveAllPlaceholders;

    // ==================== 建筑规则成员 ====================
    private final TemplatePlacementRules placementRules;

    // ==================== 模板数据成员 ====================
    private HywStructureTemplate template;

    // ==================== 放置队列成员 ====================
    private List<BlockPlacement> pendingPlacements;
    private PreparedPlacementData preparedPlacementData;
    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList();
    private int currentEntityIndex = 0;
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();
    private int connectionLayerBaseY;

    // ==================== 边界追踪成员 ====================
    private BlockPos minPos = null;
    private BlockPos maxPos = null;

    // ==================== 区块加载成员 ====================
    private List<ChunkPos> requiredChunksForBuilding = Collections.emptyList();
    private long[] requiredSnapshotSections = new long[0];

    // ==================== 区块票据成员 ====================
    private boolean chunkTicketsHeld = false;
    private int chunkTicketRequestIndex = 0;
    private int chunkLoadCheckIndex = 0;
    private int chunkTicketReleaseIndex = 0;
    private long requiredChunksWaitStartedAtNanos = -1L;
    private boolean requiredChunksReadyLogged = false;

    // ==================== 内部类定义 ====================

    /**
     * 方块放置信息
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;  // 方块实体数据（可选）
        final boolean isConnectionLayer;
        final boolean isPlaceholderClear;

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData,
                       boolean isConnectionLayer, boolean isPlaceholderClear) {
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
        final short[] relativePositions;
        final BlockState[] states;
        final CompoundTag[] tileData;
        final BitSet placeholderClears;
        int writeIndex;

        PreparedPlacementSection(long sectionKey, int size, boolean hasTileData) {
            this.sectionKey = sectionKey;
            this.relativePositions = new short[size];
            this.states = new BlockState[size];
            this.tileData = hasTileData ? new CompoundTag[size] : null;
            this.placeholderClears = new BitSet(size);
        }

        int size() {
            return relativePositions.length;
        }

    }

    // ==================== 核心方法：准备阶段 ====================

    /**
     * 准备阶段：将模板数据转换为待放置的方块列表
     */
    private void preparePlacements(ServerLevel level) {
        if (template == null) return;

        pendingPlacements = new ArrayList<>();
        terrainTransitionFootprintColumns = new LongOpenHashSet();
        placeholderClearPositions = new LongOpenHashSet();
        minPos = null;
        maxPos = null;

        // 计算旋转角度
        float savedYaw = template.getPlayerYaw();
        // The rotation is the difference between the yaw saved with the template and the player's
        // current yaw, snapped to the nearest multiple of 90. The fixed rotation is then added,
        // and the sum is normalized again so it stays within one turn.
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0f) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        int totalRotation = normalizeRotation(this.rotation + relativeRotation);

        // 计算偏移量
        BlockPos entrance = template.getEntrance();
        if (entrance == null) entrance = BlockPos.ZERO;
        // The entrance is rotated the same way as every block, so subtracting it from the target
        // position makes the rotated entrance land exactly on the target position.
        BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);
        BlockPos offset = position.subtract(transformedEntrance);
        boolean buildTransitionFootprint = placementRules != null
                && placementRules.getTerrainTransitionRadius() > 0;
        int entranceSourceY = entrance.getY();
        boolean hasBlocksAtEntranceLayer = false;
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
                        BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);

                        // 计算世界坐标
                        BlockPos worldPos = offset.offset(transformedPos);

                        // Placeholders never count toward the entrance row or the footprint, even
                        // when they are kept, so a template filled only with placeholders leaves
                        // both empty.
                        boolean isPlaceholder = state.is(ModBlocks.PLACEHOLDER_BLOCK.get());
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
                        boolean removePlaceholder = isPlaceholder && !preserveAllPlaceholders;
                        if (removePlaceholder) {
                            transformedState = Blocks.AIR.defaultBlockState();
                            // Cleared placeholder positions are tracked so that later steps can
                            // tell intentional air apart from plain template air, which is skipped
                            // earlier and never queued.
                            placeholderClearPositions.add(worldPos.asLong());
                        } else {
                            // Each distinct state is rotated only once per preparation and reused
                            // for every copy.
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

        // If the entrance row has no non-placeholder blocks, the foundation falls back to the row
        // above, and the connection layer base is raised by one block to match.
        int foundationSourceY = hasBlocksAtEntranceLayer ? entranceSourceY : entranceSourceY + 1;
        connectionLayerBaseY = position.getY() + foundationSourceY - entranceSourceY;
        if (buildTransitionFootprint) {
            // The transition footprint always comes from the same row as the foundation, so both
            // fallbacks stay in step.
            terrainTransitionFootprintColumns = hasBlocksAtEntranceLayer
                    ? entranceLayerFootprint
                    : aboveEntranceLayerFootprint;
            fillClosedTransitionFootprintHoles(terrainTransitionFootprintColumns);
        }

        // 排序：按Y值从小到大排序
        sortPendingPlacements();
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
        // Fewer than 4 columns cannot enclose a hole. Bounds narrower than 3 in either axis have
        // no interior cell, and a full rectangle has no free cell, so all of these return early.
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

        long widthLong = (long) maxX - minX + 1L;
        long depthLong = (long) maxZ - minZ + 1L;
        long cellCountLong = widthLong * depthLong;
        if (widthLong < 3L || depthLong < 3L || cellCountLong <= footprint.size()) {
            return;
        }
        // The BitSet index is an int, so a bounding area above Integer.MAX_VALUE cells is skipped
        // rather than truncated.
        if (cellCountLong > Integer.MAX_VALUE) {
            logWarn("Terrain transition footprint is too large to fill closed holes: width={}, depth={}",
                    widthLong, depthLong);
            return;
        }

        int width = (int) widthLong;
        int depth = (int) depthLong;
        int cellCount = (int) cellCountLong;
        BitSet occupied = new BitSet(cellCount);
        iterator = footprint.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            int localX = BlockPos.getX(key) - minX;
            int localZ = BlockPos.getZ(key) - minZ;
            // Cells are stored row-major with Z as the row: in a width-5 box, local (x=2, z=3)
            // maps to index 3*5+2 = 17.
            occupied.set(localZ * width + localX);
        }

        // 从边界开始泛洪，标记所有与外部连通的空格
        BitSet exterior = new BitSet(cellCount);
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        // Seeds the flood fill with every free cell on the outer border, the top and bottom rows
        // first and then the left and right columns. The column loop skips the corner cells the
        // row loop already covered.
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
            int localX = index % width;
            // Checks the X neighbours against the row edges so the fill never wraps from the end
            // of one row to the start of the next.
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

        // Any free cell the fill did not reach is fully enclosed and is added at Y 0, matching the
        // column keys used by the footprint.
        for (int index = 0; index < cellCount; index++) {
            if (!occupied.get(index) && !exterior.get(index)) {
                int worldX = minX + index % width;
                int worldZ = minZ + index / width;
                footprint.add(BlockPos.asLong(worldX, 0, worldZ));
            }
        }
    }

    private static void enqueueExteriorFootprintCell(int index, BitSet occupied, BitSet exterior,
                                                     IntArrayFIFOQueue queue) {
        // A cell is queued at most once, because it is marked exterior before it is enqueued.
        if (occupied.get(index) || exterior.get(index)) {
            return;
        }
        exterior.set(index);
        queue.enqueue(index);
    }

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
        // The index is clamped so that resuming after a re-preparation with fewer entities cannot
        // run past the end of the list.
        currentEntityIndex = Mth.clamp(currentEntityIndex, 0, pendingEntities.size());
    }

    /**
     * 根据建筑边界预先计算需要加载的区块
     */
    private void calculateRequiredChunks() {
        if (minPos == null || maxPos == null) {
            requiredChunksForBuilding = Collections.emptyList();
            return;
        }

        int terrainChunkPadding = placementRules != null
                ? placementRules.getTerrainTransitionChunkPadding()
                : 0;
        // floorDiv keeps negative coordinates in the right chunk: x = -1 lies in chunk -1, not
        // chunk 0.
        int minChunkX = Math.floorDiv(minPos.getX() - terrainChunkPadding, 16);
        int maxChunkX = Math.floorDiv(maxPos.getX() + terrainChunkPadding, 16);
        int minChunkZ = Math.floorDiv(minPos.getZ() - terrainChunkPadding, 16);
        int maxChunkZ = Math.floorDiv(maxPos.getZ() + terrainChunkPadding, 16);

        // Chunks are listed X-major then Z, and releases later walk the same list by index, so
        // this order must not change while tickets are held.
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
        if (preparedPlacementData == null || preparedPlacementData.isEmpty()) {
            requiredChunksForBuilding = Collections.emptyList();
            requiredSnapshotSections = new long[0];
            return;
        }

        LongOpenHashSet touchedChunks = new LongOpenHashSet();
        LongOpenHashSet snapshotSections = new LongOpenHashSet();
        // When neither connection layer nor terrain check is enabled the depth is 0, so only the
        // section itself and the ones directly above and below are snapshotted. Otherwise the
        // depth is at least 1, and 10 is used when there is no template.
        int connectionDepth = (generateConnectionLayer || terrainCheck)
                ? Math.max(1, template != null ? template.getConnectionLayerDepth() : 10)
                : 0;
        // Sections of snapshot padding below each touched section, rounded up to cover the
        // connection depth: a depth of 10 gives (10 + 15) >> 4 = 1, and 17 gives 2. The loop below
        // adds that many extra sections beneath the one directly under.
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
        // Padding in blocks is rounded up to whole chunks, so a padding of 1 to 16 blocks adds a
        // ring of one chunk around every touched chunk, and 0 adds none.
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
        // Sorted so the request and release indexes walk a stable, repeatable order whatever the
        // hash-set iteration gives.
        chunks.sort(Comparator.comparingInt((ChunkPos pos) -> pos.x).thenComparingInt(pos -> pos.z));
        requiredChunksForBuilding = chunks;
        requiredSnapshotSections = snapshotSections.toLongArray();
        Arrays.sort(requiredSnapshotSections);
    }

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
        // Template chunks are visited bottom-up by Y, then X, then Z, so placements come out in a
        // repeatable order.
        entries.sort(Comparator
                .comparingInt((Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry) -> entry.getKey().y)
                .thenComparingInt(entry -> entry.getKey().x)
                .thenComparingInt(entry -> entry.getKey().z));

        return entries;
    }

    private boolean ensureRequiredChunksLoaded(ServerLevel level, BuildingWorkBudget workBudget) {
        if (level == null) {
            return false;
        }
        // The wait start is recorded only once, on the first call, so the "ready" timing log
        // covers the whole wait across ticks.
        if (requiredChunksWaitStartedAtNanos < 0L) {
            requiredChunksWaitStartedAtNanos = System.nanoTime();
        }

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
        // At most 24 tickets are requested per call, and the work budget can stop the loop
        // earlier. Loading is not checked until every chunk has been requested.
        while (chunkTicketRequestIndex < chunks.size()
                && requestedThisTick < 24
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos pos = chunks.get(chunkTicketRequestIndex++);
            chunkManager.requestPersistentChunk(pos.x, pos.z);
            chunkTicketsHeld = true;
            requestedThisTick++;
        }
        if (chunkTicketRequestIndex < chunks.size()) {
            return false;
        }

        while (chunkLoadCheckIndex < chunks.size()
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos pos = chunks.get(chunkLoadCheckIndex++);
            if (level.getChunkSource().getChunkNow(pos.x, pos.z) == null) {
                // A single unloaded chunk restarts the check from the first chunk on a later call,
                // so "ready" means all chunks were seen loaded in one pass.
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

    private void logRequiredChunksReady() {
        if (!requiredChunksReadyLogged && requiredChunksWaitStartedAtNanos >= 0L) {
            requiredChunksReadyLogged = true;
            int chunkCount = requiredChunksForBuilding == null ? 0 : requiredChunksForBuilding.size();
            logNaturalGenerationPhase("required_chunks_ready", requiredChunksWaitStartedAtNanos,
                    "required_chunks=" + chunkCount);
        }
    }

    void releaseChunkTickets(ServerLevel level) {
        if (level == null || requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            resetChunkTicketProgress();
            return;
        }

        HywChunkManager chunkManager = HywChunkManager.get(level);
        // Only chunks that were actually requested get released. The release index carries on from
        // where releaseChunkTicketsStep stopped, so no ticket is released twice.
        int requestedCount = Math.min(chunkTicketRequestIndex, requiredChunksForBuilding.size());
        while (chunkTicketReleaseIndex < requestedCount) {
            ChunkPos pos = requiredChunksForBuilding.get(chunkTicketReleaseIndex++);
            chunkManager.releasePersistentChunk(pos.x, pos.z);
        }
        resetChunkTicketProgress();
    }

    private boolean releaseChunkTicketsStep(ServerLevel level, BuildingWorkBudget workBudget) {
        if (level == null || requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            resetChunkTicketProgress();
            return true;
        }

        HywChunkManager chunkManager = HywChunkManager.get(level);
        int requestedCount = Math.min(chunkTicketRequestIndex, requiredChunksForBuilding.size());
        int releasedThisTick = 0;
        // This is the incremental form of releaseChunkTickets, limited to 24 per call and by the
        // budget. It returns false until every requested ticket has been released, and only then
        // resets the progress.
        while (chunkTicketReleaseIndex < requestedCount
                && releasedThisTick < 24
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

}
