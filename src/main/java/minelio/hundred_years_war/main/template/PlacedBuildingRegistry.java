/*
 * Keeps the saved record of placed buildings as Minecraft SavedData. It holds one primary map from
 * building id to PlacedBuilding and two derived indexes, chunk to ids and placer name to ids,
 * which registerBuildingInternal and removeBuilding keep in step. Placement goes through
 * registerBuilding: checkCollisions gathers candidates from the chunk index, then tests each by
 * box intersection, and only a building with no overlap is indexed. It also keeps a set of packed
 * structure-grid keys, filled once by scanning the dimension's region files. Mutators call
 * setDirty after they change something, so the level's data storage writes save() back out.
 */
package minelio.hundred_years_war.main.template;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

import minelio.hundred_years_war.main.generation.StructureLocationGenerator;

/**
 * 已放置建筑注册表
 * 管理所有已放置建筑的数据，支持快速碰撞检测和空间查询
 */
public class PlacedBuildingRegistry extends SavedData {
    /**
     * Key under which get() loads and stores this data in the level's DimensionDataStorage; a
     * different key would leave existing saved buildings unread.
     */
    private static final String DATA_NAME = "hundred_years_war_placed_buildings";

    // 所有已放置建筑（按ID索引）
    private final Map<UUID, PlacedBuilding> buildings = new ConcurrentHashMap<>();

    // 区块索引（用于快速碰撞检测）
    private final Map<ChunkPos, Set<UUID>> chunkToBuildingsMap = new ConcurrentHashMap<>();

    // 玩家索引（用于查询玩家建造的所有建筑）
    private final Map<String, Set<UUID>> playerBuildingsMap = new ConcurrentHashMap<>();

    // 模组安装前已存在区块所在的结构网格（不再生成结构）
    private final Set<Long> legacyBlockedGrids = ConcurrentHashMap.newKeySet();
    /**
     * Persisted, so the sweep runs once per saved world; a save without this key reads back false,
     * because CompoundTag.getBoolean returns false for a missing key, and the sweep then runs.
     */
    private boolean legacySweepDone = false;

    /**
     * 构造函数（用于持久化反序列化）
     */
    public PlacedBuildingRegistry() {
        super();
    }

    /**
     * 从NBT加载（持久化反序列化）
     */
    public PlacedBuildingRegistry(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the primary list is stored; a missing key yields an empty list, and each entry is
        // re-indexed through registerBuildingInternal, which rebuilds the chunk and player maps.
        ListTag buildingsList = tag.getList("buildings", Tag.TAG_COMPOUND);
        for (int i = 0; i < buildingsList.size(); i++) {
            PlacedBuilding building = new PlacedBuilding(buildingsList.getCompound(i));
            registerBuildingInternal(building);
        }
        legacySweepDone = tag.getBoolean("legacySweepDone");
        // A missing key yields an empty array, so older saves start with no blocked grids.
        for (long gridKey : tag.getLongArray("legacyBlockedGrids")) {
            legacyBlockedGrids.add(gridKey);
        }
    }

    /**
     * 保存到NBT（持久化序列化）
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the primary map is written; the chunk and player indexes are derived and are
        // rebuilt by the loading constructor.
        ListTag buildingsList = new ListTag();
        for (PlacedBuilding building : buildings.values()) {
            buildingsList.add(building.save());
        }
        tag.put("buildings", buildingsList);
        tag.putBoolean("legacySweepDone", legacySweepDone);
        tag.putLongArray("legacyBlockedGrids", new ArrayList<>(legacyBlockedGrids));
        return tag;
    }

    // ========== 核心功能 ==========

    /**
     * 注册新建筑
     * @param templateId 模板ID
     * @param templateName 模板名称
     * @param minPos 最小位置
     * @param maxPos 最大位置
     * @param entrancePos 建筑入口方块世界坐标
     * @param placedBy 放置者
     * @param placedTime 放置时间
     * @return 建筑ID，如果碰撞则返回null
     */
    public UUID registerBuilding(String templateId, String templateName,
                                 BlockPos minPos, BlockPos maxPos, BlockPos entrancePos,
                                 String placedBy, long placedTime, int rotation, float currentPlayerYaw) {
        // 创建建筑实例
        UUID buildingId = UUID.randomUUID();
        // The id is a fresh random UUID. The instance is built before the collision test and is
        // simply discarded when a conflict is found.
        PlacedBuilding building = new PlacedBuilding(
                buildingId, templateId, templateName, minPos, maxPos, entrancePos, placedBy, placedTime, rotation, currentPlayerYaw
        );

        // 检查碰撞
        List<PlacedBuilding> conflicts = checkCollisions(minPos, maxPos);
        // A single overlapping building rejects the whole placement; nothing is indexed and the
        // data is not marked dirty.
        if (!conflicts.isEmpty()) {
            return null; // 存在碰撞，拒绝注册
        }

        // 注册建筑
        registerBuildingInternal(building);

        // 标记为已修改，触发保存
        setDirty();
        return buildingId;
    }

    /**
     * 更新建筑连接层真实方块快照
     */
    public void updateConnectionLayer(UUID buildingId, List<PlacedBuilding.ConnectionBlock> connectionBlocks) {
        // An unknown id is ignored without marking dirty; the other update and take methods below
        // follow the same pattern.
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) {
            return;
        }

        building.setConnectionLayerBlocks(connectionBlocks);
        setDirty();
    }

    /**
     * 取走建筑连接层真实方块快照
     */
    void takeConnectionLayer(UUID buildingId, List<PlacedBuilding.ConnectionBlock> connectionBlocks) {
        // Package-private; it hands the list to PlacedBuilding.takeConnectionLayerBlocks and marks
        // dirty, because the stored snapshot may have changed.
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) {
            return;
        }

        building.takeConnectionLayerBlocks(connectionBlocks);
        setDirty();
    }

    /**
     * 更新建筑被底层模板遮挡的方块快照
     */
    public void updateCoveredBlocks(UUID buildingId, List<PlacedBuilding.CoveredBlock> coveredBlocks) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) {
            return;
        }

        building.setCoveredBlocks(coveredBlocks);
        setDirty();
    }

    /**
     * 取走建筑被底层模板遮挡的方块快照
     */
    void takeCoveredBlocks(UUID buildingId, List<PlacedBuilding.CoveredBlock> coveredBlocks) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) {
            return;
        }

        building.takeCoveredBlocks(coveredBlocks);
        setDirty();
    }

    /**
     * 整块取走被底层模板遮挡的方块快照
     */
    void takeCoveredBlockStorage(UUID buildingId, PlacedBuilding.CoveredBlockStorage coveredBlocks) {
        // Same as takeCoveredBlocks, but it passes a whole CoveredBlockStorage instead of a list.
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) {
            return;
        }

        building.takeCoveredBlockStorage(coveredBlocks);
        setDirty();
    }

    /**
     * 更新建筑损坏状态
     */
    public void updateDamagedStatus(UUID buildingId, boolean damaged) {
        PlacedBuilding building = buildings.get(buildingId);
        if (building == null) {
            return;
        }

        building.setDamaged(damaged);
        setDirty();
    }

    /**
     * Indexes without any collision check; used both by registerBuilding after its check and by
     * the loading constructor for saved buildings.
     */
    private void registerBuildingInternal(PlacedBuilding building) {
        // 主索引
        buildings.put(building.getBuildingId(), building);

        // 玩家索引
        playerBuildingsMap.computeIfAbsent(building.getPlacedBy(), k -> new HashSet<>())
                .add(building.getBuildingId());

        // 区块索引
        updateChunkMappings(building);
    }

    /**
     * 更新区块映射关系
     */
    private void updateChunkMappings(PlacedBuilding building) {
        // The shift by 4 is arithmetic, so it floors: x=-5 gives chunk -1 and x=20 gives chunk 1,
        // covering chunk columns -1..1. If minPos exceeds maxPos on an axis, the loops index
        // nothing.
        BlockPos minPos = building.getMinPos();
        BlockPos maxPos = building.getMaxPos();

        // 计算建筑占据的区块范围
        int minChunkX = minPos.getX() >> 4;
        int maxChunkX = maxPos.getX() >> 4;
        int minChunkZ = minPos.getZ() >> 4;
        int maxChunkZ = maxPos.getZ() >> 4;

        // 为每个占据的区块建立索引
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
                chunkToBuildingsMap.computeIfAbsent(chunkPos, k -> new HashSet<>())
                        .add(building.getBuildingId());
            }
        }
    }

    /**
     * 移除建筑
     */
    public boolean removeBuilding(UUID buildingId) {
        // The chunk cleanup below recomputes the same chunk range that updateChunkMappings used,
        // taken from the removed building's box.
        PlacedBuilding building = buildings.remove(buildingId);
        if (building != null) {
            // 移除玩家索引
            Set<UUID> playerBuildings = playerBuildingsMap.get(building.getPlacedBy());
            if (playerBuildings != null) {
                playerBuildings.remove(buildingId);
                // Empty sets are removed so that getPlayerBuildings and getBuildingsInChunk return
                // through their null path instead of keeping stale empty entries.
                if (playerBuildings.isEmpty()) {
                    playerBuildingsMap.remove(building.getPlacedBy());
                }
            }

            // 移除区块索引
            BlockPos minPos = building.getMinPos();
            BlockPos maxPos = building.getMaxPos();
            int minChunkX = minPos.getX() >> 4;
            int maxChunkX = maxPos.getX() >> 4;
            int minChunkZ = minPos.getZ() >> 4;
            int maxChunkZ = maxPos.getZ() >> 4;

            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
                    Set<UUID> chunkBuildings = chunkToBuildingsMap.get(chunkPos);
                    if (chunkBuildings != null) {
                        chunkBuildings.remove(buildingId);
                        if (chunkBuildings.isEmpty()) {
                            chunkToBuildingsMap.remove(chunkPos);
                        }
                    }
                }
            }

            // Only a successful removal marks the data dirty.
            setDirty();
            return true;
        }

        // An unknown id changes nothing.
        return false;
    }

    /**
     * 检查碰撞（核心功能）
     * @param minPos 最小位置
     * @param maxPos 最大位置
     * @return 碰撞的建筑列表
     */
    public List<PlacedBuilding> checkCollisions(BlockPos minPos, BlockPos maxPos) {
        List<PlacedBuilding> conflicts = new ArrayList<>();
        // A set, so a building that spans several of the scanned chunks is tested only once.
        Set<UUID> potentialConflicts = new HashSet<>();

        // 计算目标区域占据的区块
        int minChunkX = minPos.getX() >> 4;
        int maxChunkX = maxPos.getX() >> 4;
        int minChunkZ = minPos.getZ() >> 4;
        int maxChunkZ = maxPos.getZ() >> 4;

        // 收集所有可能碰撞的建筑
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
                Set<UUID> chunkBuildings = chunkToBuildingsMap.get(chunkPos);
                if (chunkBuildings != null) {
                    potentialConflicts.addAll(chunkBuildings);
                }
            }
        }

        // 精确检测
        for (UUID buildingId : potentialConflicts) {
            // The chunk index only narrows candidates by X/Z; PlacedBuilding.intersects makes the
            // final decision, including height. Ids missing from the primary map are skipped.
            PlacedBuilding building = buildings.get(buildingId);
            if (building != null && building.intersects(minPos, maxPos)) {
                conflicts.add(building);
            }
        }

        return conflicts;
    }

    /**
     * 获取区块内的所有建筑
     */
    public List<PlacedBuilding> getBuildingsInChunk(ChunkPos chunkPos) {
        // The empty case returns Collections.emptyList(), which is immutable; otherwise a new list
        // is built from the ids that still resolve.
        Set<UUID> buildingIds = chunkToBuildingsMap.get(chunkPos);
        if (buildingIds == null || buildingIds.isEmpty()) {
            return Collections.emptyList();
        }

        return buildingIds.stream()
                .map(buildings::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 获取指定中心点范围内的建筑
     * @param center 中心点
     * @param radius 半径（格子数）
     */
    public List<PlacedBuilding> getBuildingsInArea(BlockPos center, int radius) {
        List<PlacedBuilding> result = new ArrayList<>();
        // The query box is a cube of side 2*radius+1. For example, center x=10 with radius 8 spans
        // x 2..18, which is chunks 0..1. A negative radius makes min exceed max, so the loops run
        // zero times and the result is empty.
        BlockPos minPos = center.offset(-radius, -radius, -radius);
        BlockPos maxPos = center.offset(radius, radius, radius);

        int minChunkX = minPos.getX() >> 4;
        int maxChunkX = maxPos.getX() >> 4;
        int minChunkZ = minPos.getZ() >> 4;
        int maxChunkZ = maxPos.getZ() >> 4;

        // Prevents testing a building again when it spans several of the scanned chunks.
        Set<UUID> checked = new HashSet<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                ChunkPos chunkPos = new ChunkPos(chunkX, chunkZ);
                Set<UUID> chunkBuildings = chunkToBuildingsMap.get(chunkPos);
                if (chunkBuildings != null) {
                    for (UUID buildingId : chunkBuildings) {
                        if (!checked.contains(buildingId)) {
                            checked.add(buildingId);
                            PlacedBuilding building = buildings.get(buildingId);
                            if (building != null && building.intersects(minPos, maxPos)) {
                                result.add(building);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * 获取玩家建造的所有建筑
     */
    public List<PlacedBuilding> getPlayerBuildings(String playerName) {
        // Matches the placer name exactly as it was stored at registration.
        Set<UUID> buildingIds = playerBuildingsMap.get(playerName);
        if (buildingIds == null || buildingIds.isEmpty()) {
            return Collections.emptyList();
        }

        return buildingIds.stream()
                .map(buildings::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 获取建筑
     */
    public PlacedBuilding getBuilding(UUID buildingId) {
        // Returns null for an unknown id.
        return buildings.get(buildingId);
    }

    /**
     * 检查某个位置是否在建筑内部
     */
    public boolean isPositionInsideBuilding(BlockPos pos) {
        if (pos == null) {
            return false;
        }
        // Only the chunk holding pos is consulted, since a building covering pos in X/Z is indexed
        // under that chunk; contains then decides the exact match, including height.
        ChunkPos chunkPos = new ChunkPos(pos);
        Set<UUID> buildingIds = chunkToBuildingsMap.get(chunkPos);
        if (buildingIds == null || buildingIds.isEmpty()) {
            return false;
        }

        for (UUID buildingId : buildingIds) {
            PlacedBuilding building = buildings.get(buildingId);
            if (building != null && building.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取总建筑数量
     */
    public int getBuildingCount() {
        return buildings.size();
    }

    /**
     * 获取所有建筑ID列表
     */
    public List<UUID> getAllBuildingIds() {
        // A snapshot copy; later registrations or removals do not change it.
        return new ArrayList<>(buildings.keySet());
    }

    /**
     * Whether the structure grid (ChunkPos-packed grid coordinates) held chunks from before the
     * mod was installed.
     */
    public boolean isLegacyGridBlocked(long gridKey) {
        // The key uses the same packing that ensureLegacySweep writes: ChunkPos.asLong of grid X
        // and grid Z.
        return legacyBlockedGrids.contains(gridKey);
    }

    /**
     * Runs once per world: the chunks already saved in the dimension's region files when the
     * sweep first runs were generated before the mod, and the structure grids holding them are
     * blocked.
     */
    public void ensureLegacySweep(ServerLevel level) {
        if (legacySweepDone) {
            return;
        }
        // The flag is set before scanning, so a partial or failed scan is not retried; setDirty at
        // the end persists both the flag and the grids.
        legacySweepDone = true;
        // The grid size is in blocks, because chunk coordinates are shifted to block coordinates
        // before the division below.
        int gridSize = StructureLocationGenerator.getGridSize();
        File regionFolder = DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT))
                .resolve("region").toFile();
        // Only files named like r.X.Z.mca are kept; listFiles returns null when the folder is
        // missing or unreadable, which the loop treats as no files.
        File[] regionFiles = regionFolder.listFiles((dir, name) -> name.matches("r\\.-?\\d+\\.-?\\d+\\.mca"));
        for (File regionFile : regionFiles != null ? regionFiles : new File[0]) {
            // Splitting on dots turns r.-1.2.mca into r, -1, 2, mca, so parts 1 and 2 are the
            // region X and Z.
            String[] parts = regionFile.getName().split("\\.");
            int regionX = Integer.parseInt(parts[1]);
            int regionZ = Integer.parseInt(parts[2]);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(regionFile)))) {
                // The file opens with one location entry per chunk of its 32x32; zero means the
                // chunk was never saved.
                for (int index = 0; index < 1024; index++) {
                    if (in.readInt() != 0) {
                        // Entries are ordered x-fastest within the 32x32 region. For example,
                        // region (-1, 0) with index 33 gives local (1, 1), which is chunk (-32+1,
                        // 0+1) = (-31, 1).
                        int chunkX = (regionX << 5) + (index & 31);
                        int chunkZ = (regionZ << 5) + (index >> 5);
                        // The chunk's block coordinate is floor-divided by the grid size, rounding
                        // toward negative infinity: block x -496 with a grid size of 256 lands in
                        // grid -2. The set absorbs repeats from chunks in the same grid.
                        legacyBlockedGrids.add(ChunkPos.asLong(Math.floorDiv(chunkX << 4, gridSize), Math.floorDiv(chunkZ << 4, gridSize)));
                    }
                }
            } catch (IOException e) {
                // A short or unreadable region file adds only the chunks read before the failure.
            }
        }
        // The data is marked dirty even when no region files were found, so the done flag is
        // saved.
        setDirty();
    }

    // ========== 获取实例 ==========

    public static PlacedBuildingRegistry get(ServerLevel world) {
        // Loads the saved file under DATA_NAME, or creates an empty registry with the no-arg
        // constructor; the null data-fix type means no data fixing is applied. Each ServerLevel
        // has its own storage, so each gets its own instance.
        DimensionDataStorage storage = world.getDataStorage();
        return storage.computeIfAbsent(
                new Factory<>(PlacedBuildingRegistry::new, PlacedBuildingRegistry::new, null),
                DATA_NAME
        );
    }

    // 获取主世界实例（统一使用主世界存储所有建筑数据）
    public static PlacedBuildingRegistry get(MinecraftServer server) {
        // Routes through the overworld, so callers with only a server all share that level's
        // registry.
        return get(server.overworld());
    }
}
