package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlocks;

/**
 * 建筑任务类，支持分阶段执行和序列化
 */
public class BuildingTask {

    // 建筑任务的唯一标识符
    private final UUID taskId;
    // 建筑模板的标识符
    private final String templateId;
    // 建筑的起始放置位置
    private final BlockPos position;
    // 建筑的旋转方向
    private final int rotation;
    // 玩家放置建筑时的视角 yaw
    private final float currentPlayerYaw;
    // 构建所需的总时间（游戏刻）
    private long totalBuildTime;
    // 发起建筑任务的玩家名称
    private final String playerName;
    // 是否生成连接层
    private final boolean generateConnectionLayer;
    // 是否执行地形检查
    private final boolean terrainCheck;
    // 是否暂停所有 spawn_point
    private final boolean pauseAllSpawnPoints;
    // 是否保留模板中的占位符
    private final boolean preserveAllPlaceholders;
    // 是否需要为此建筑生成道路
    private final boolean generateRoads;
    // 该任务是否使用建造耗时
    private final boolean useBuildTime;
    // 是否走异步放置准备流程
    private final boolean asyncWorldBuild;
    private final TemplatePlacementRules placementRules;
    
    // 建筑模板对象，包含结构的方块信息
    private HywStructureTemplate template;
    // 待放置的方块位置
    private List<BlockPlacement> pendingPlacements;
    // 异步准备后的分段放置数据。
    private PreparedPlacementData preparedPlacementData;
    private int retainedPlacementCount = -1;
    // 当前执行到的放置方块索引
    private int currentIndex = 0;
    // 当前执行到的实体索引
    private int currentEntityIndex = 0;
    // 建筑任务开始时间
    private long startTime = -1;
    // 建筑任务已用时间
    private long elapsedTime = 0;
    // 标识建筑任务是否已完成
    private boolean completed = false;
    // 标识建筑任务是否失败
    private boolean failed = false;
    // 失败原因
    private String failureReason = null;
    // 标识是否已执行预清理
    private boolean preCleaned = false;
    // 是否已应用地形过渡
    private boolean terrainTransitionApplied = false;
    
    // 异步准备相关字段
    private volatile boolean preparing = false;
    private volatile boolean prepareCompleted = false;

    // 统计字段：放置成功的方块数
    private int placedBlocks = 0;
    // 统计字段：放置失败的方块数
    private int failedBlocks = 0;

    // 快速通道标志
    private boolean fastTrack = false;
    
    // 连接层阶段是否就绪
    private boolean connectionLayerReady = true;
    
    // 记录地形过渡需要覆盖的平面 XZ 坐标
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    
    // 记录占位符位置（后续清除）
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();
    
    // 日志控制
    private boolean startLogged = false;
    private boolean finishLogged = false;
    private boolean failureLogged = false;

    private int connectionLayerBaseY;

    // 水面验证状态
    private final boolean templateRequestsWaterSurfaceValidation;
    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationInitialized = false;

    // 浸水验证配置
    private final double minBurialRate;
    private final double maxBurialRate;

    // 记录所有方块放置位置的范围
    private BlockPos minPos = null;
    private BlockPos maxPos = null;

    // 已注册的建筑 ID
    private UUID registeredBuildingId = null;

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
            return this.relativePositions.length;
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
            return this.totalPlacements == 0;
        }
    }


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
        this.asyncWorldBuild = shouldUseAsyncWorldBuild(playerName);
        // 未预加载模板时从模板管理器加载
        this.template = preloadedTemplate != null ? preloadedTemplate : TemplateManager.getInstance().loadTemplate(templateId);
        this.placementRules = TemplatePlacementRules.from(this.template);
        this.generateConnectionLayer = placementRules.isConnectionLayerEnabled();
        this.terrainCheck = terrainCheck;
        this.pauseAllSpawnPoints = pauseAllSpawnPoints;
        this.preserveAllPlaceholders = preserveAllPlaceholders;
        this.generateRoads = generateRoads;

        // 解析浸水约束
        double[] burialBounds = resolveBurialConstraints(this.template);
        this.minBurialRate = burialBounds[0];
        this.maxBurialRate = burialBounds[1];
        resetBurialValidationState();

        // 模板声明水面生成时需先完成水面验证
        this.templateRequestsWaterSurfaceValidation = isTemplateAttributeEnabled(this.template, "generate_on_water_surface");
        // When the template asks for water-surface generation, both readiness flags start as
        // false, so that validation has to run before building. Otherwise both start as true and
        // validation is skipped.
        this.waterSurfaceValidationReady = !this.templateRequestsWaterSurfaceValidation;
        this.waterSurfaceValidationInitialized = !this.templateRequestsWaterSurfaceValidation;

        // A missing template fails the task at once. The preparation is skipped because every
        // preparation step needs the template.
        if (this.template == null) {
            this.failed = true;
            this.failureReason = "Template not found: " + templateId;
            logTaskFailed();
        } else if (immediatePreparation) {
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
        // Tasks saved without this key are read as order version 0. Any task that is still running
        // is re-prepared below whatever its version, and the version only decides whether a
        // warning is logged.
        int placementOrderVersion = tag.contains("placementOrderVersion") ? tag.getInt("placementOrderVersion") : 0;
        this.taskId = tag.getUUID("taskId");
        this.templateId = tag.getString("templateId");
        this.position = BlockPos.of(tag.getLong("position"));
        this.rotation = tag.getInt("rotation");
        this.currentPlayerYaw = tag.getFloat("currentPlayerYaw");
        this.totalBuildTime = tag.getLong("totalBuildTime");
        this.playerName = tag.getString("playerName");
        // Saves without this flag use build time for every player except SYSTEM.
        this.useBuildTime = tag.contains("useBuildTime")
                ? tag.getBoolean("useBuildTime")
                : !"SYSTEM".equals(this.playerName);
        this.asyncWorldBuild = shouldUseAsyncWorldBuild(this.playerName);
        // 重新从 TemplateManager 加载模板
        this.template = TemplateManager.getInstance().loadTemplate(templateId);
        this.placementRules = TemplatePlacementRules.from(this.template);
        this.generateConnectionLayer = placementRules.isConnectionLayerEnabled();
        this.terrainCheck = tag.getBoolean("terrainCheck");
        this.pauseAllSpawnPoints = tag.getBoolean("pauseAllSpawnPoints");
        this.preserveAllPlaceholders = tag.getBoolean("preserveAllPlaceholders");
        this.generateRoads = tag.getBoolean("generateRoads");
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
        // Marks these lifecycle logs as already emitted, so a reloaded task does not log its
        // start, finish or failure a second time.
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

        // A task that had already failed keeps its original reason even when the template is also
        // missing now.
        if (this.template == null && !this.failed) {
            this.failed = true;
            this.failureReason = "Template not found on reload: " + templateId;
            logTaskFailed();
        }

        // 未结束的任务重启后重新准备放置数据
        if (!this.failed && !this.completed && this.template != null) {
            if (placementOrderVersion != 1) {
                logWarn("BuildingTask | 旧版放置顺序任务将异步重建 | taskId={} templateId={} oldVersion={} -> {}",
                    this.taskId, this.templateId, placementOrderVersion, 1);
            }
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
        // Running this again after preparation, or after a failure, does nothing because preparing
        // has already been cleared.
        if (!this.preparing) {
            return;
        }

        try {
            preparePlacementsAsync();
            this.prepareCompleted = true;
            this.preparing = false;

            // The connection-layer stage is pending only when a connection layer or a terrain
            // check is requested, and it is ready immediately otherwise.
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

    private void preparePlacementsAsync() {
        if (template == null) {
            return;
        }

        // Clears the results of any earlier preparation before rebuilding, so that a repeated call
        // never merges old columns, placeholder positions or bounds with new ones.
        pendingPlacements = Collections.emptyList();
        terrainTransitionFootprintColumns = new LongOpenHashSet();
        placeholderClearPositions = new LongOpenHashSet();
        minPos = null;
        maxPos = null;

        int totalRotation = resolveTotalRotation();

        // The transformed entrance is anchored at the task's position. Every block is shifted by
        // this same offset, so the entrance lands exactly on position whatever the rotation.
        BlockPos entrance = template.getEntrance() != null ? template.getEntrance() : BlockPos.ZERO;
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

        // The first pass only counts placements per destination section and tracks the world
        // bounding box, so each section's arrays can be allocated at their exact size before the
        // second pass fills them.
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
            for (int localIndex = 0; localIndex < 4096; localIndex++) {
                BlockState state = chunk.getBlock(localIndex);
                if (state == null || state.isAir()) {
                    continue;
                }

                // Template chunks are 16x16x16 with a local index of y<<8 | z<<4 | x, so bits 0-3
                // give x, bits 4-7 give z and bits 8-11 give y. For example, index 0x1A3 is x=3,
                // z=10, y=1.
                int sourceX = (sourceSection.x << 4) + (localIndex & 0xF);
                int sourceY = (sourceSection.y << 4) + ((localIndex >>> 8) & 0xF);
                int sourceZ = (sourceSection.z << 4) + ((localIndex >>> 4) & 0xF);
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
                // The right shift floors negative coordinates correctly. For example, -1 >> 4 is
                // -1, which puts world x=-1 in section -1 rather than in section 0.
                long destinationSection = SectionPos.asLong(worldX >> 4, worldY >> 4, worldZ >> 4);
                sectionSizes.addTo(destinationSection, 1);
                // The tile-data array is only allocated for sections that receive at least one
                // block entity, which saves a CompoundTag array for sections with none.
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
        // Sections are placed bottom layer first, then by x and then by z, so lower blocks land
        // before the blocks that rest on them. Deserialization rebuilds this list and resets
        // currentIndex to 0, which makes a saved index valid only for this ordering.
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

        // The cache is keyed by identity because BlockState instances are shared per state, so
        // each distinct state is rotated only once per preparation.
        IdentityHashMap<BlockState, BlockState> rotationCache = new IdentityHashMap<>();

        // The second pass must visit the chunks and cells in exactly the same order and with the
        // same air/null skip as the first pass. The arrays were sized from the first pass's
        // counts, so any extra placement here would overrun writeIndex, and a section key that was
        // never counted would make destination null.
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

                int index = destination.writeIndex++;
                // Packs the in-section offset as x<<8 | z<<4 | y, which is a different order from
                // the source index. It fits in 12 bits, so the short never goes negative. Readers
                // of relativePositions must unpack it with this same layout.
                destination.relativePositions[index] = (short) ((worldX & 0xF) << 8
                    | (worldZ & 0xF) << 4
                    | (worldY & 0xF));

                boolean placeholder = sourceState.is(ModBlocks.PLACEHOLDER_BLOCK.get());
                // Only non-placeholder blocks in the foundation layer mark the columns that
                // terrain transition covers. Y is stored as 0 so that each XZ column appears only
                // once in the set.
                if (buildTransitionFootprint && sourceY == foundationSourceY && !placeholder) {
                    terrainTransitionFootprintColumns.add(BlockPos.asLong(worldX, 0, worldZ));
                }

                // A placeholder that is cleared becomes air and is flagged in placeholderClears.
                // It gets no rotated state and no tile data, even when the template carries some
                // for it.
                boolean placeholderClear = placeholder && !preserveAllPlaceholders;
                if (placeholderClear) {
                    destination.states[index] = Blocks.AIR.defaultBlockState();
                    destination.placeholderClears.set(index);
                } else {
                    destination.states[index] = rotationCache.computeIfAbsent(
                        sourceState,
                        state -> transformBlockState(state, totalRotation)
                    );
                    if (destination.tileData != null) {
                        destination.tileData[index] = chunk.getTileData(localIndex);
                    }
                }
            }
        }

        if (buildTransitionFootprint) {
            fillClosedTransitionFootprintHoles(terrainTransitionFootprintColumns);
        }
        preparedPlacementData = new PreparedPlacementData(sections, totalPlacements);
        retainedPlacementCount = totalPlacements;
        // The bounds stay null when the template has no non-air blocks, since the min and max
        // sentinels would otherwise form an inverted box.
        if (totalPlacements > 0) {
            minPos = new BlockPos(minX, minY, minZ);
            maxPos = new BlockPos(maxX, maxY, maxZ);
        }

        preparePendingEntities();
        calculateRequiredChunksFromPreparedData();
    }

}
