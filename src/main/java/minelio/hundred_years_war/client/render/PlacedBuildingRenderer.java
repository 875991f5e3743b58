/*
 * Keeps a client-side cache of building boxes synced from the server, keyed by building UUID, with
 * side maps for completion progress, status and a chunk-to-building index, and draws each box as a
 * line outline. addBuilding and removeBuilding keep the chunk index in step with the building map,
 * and removal also drops progress, status and the selection for that id. renderBuildings draws
 * only while the player holds a BuildingToolItem in either hand or freecam is on with build mode
 * enabled, then filters each building by distance and loaded chunk. The lookup helpers by point,
 * ray, area or id read the stored buildings, and the selected id changes only the outline colour.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.main.item.BuildingToolItem;
import minelio.hundred_years_war.main.network.packets.BuildingStatusSyncPacket;
import minelio.hundred_years_war.main.network.packets.PlacedBuildingSyncPacket;

/**
 * 放置建筑渲染器
 * 负责渲染服务器同步的建筑边框
 *
 * 1. 区块索引：按区块记录建筑所覆盖的区块
 * 2. 只在持有建造工具（或相机替身模式下开启建造模式）时才渲染建筑轮廓
 */
public class PlacedBuildingRenderer {
    /**
     * Created once at class load; with the private constructor, getInstance always hands back this
     * one object.
     */
    private static final PlacedBuildingRenderer INSTANCE = new PlacedBuildingRenderer();

    /** 建筑渲染距离上限（格） */
    private static final int MAX_BUILDING_RENDER_DISTANCE = 256;

    /** 已同步的建筑数据 */
    private final Map<UUID, PlacedBuildingSyncPacket.BuildingData> buildings = new ConcurrentHashMap<>();

    /** 区块建筑索引：区块坐标 -> 建筑UUID集合 */
    private final Map<ChunkPos, Set<UUID>> chunkToBuildingsMap = new ConcurrentHashMap<>();

    /** 建筑完成进度缓存 */
    private final Map<UUID, Float> buildingCompletion = new ConcurrentHashMap<>();

    /** 建筑状态缓存 */
    private final Map<UUID, BuildingStatusSyncPacket.Status> buildingStatus = new ConcurrentHashMap<>();

    /** 上一次渲染状态 */
    private boolean lastRenderState = false;

    /** 最后一次更新时间 */
    private long lastUpdateTime = 0L;

    /** 更新间隔 */
    private static final long UPDATE_INTERVAL = 500L;

    /** 当前选中的建筑ID（用于高亮显示） */
    private UUID selectedBuildingId = null;

    private PlacedBuildingRenderer() {
    }

    public static PlacedBuildingRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * 添加建筑
     */
    public void addBuilding(PlacedBuildingSyncPacket.BuildingData building) {
        // 如果已存在，先移除旧索引
        PlacedBuildingSyncPacket.BuildingData oldBuilding = this.buildings.get(building.buildingId);
        // When the same id is sent again, the old bounds' chunk entries are removed first, or
        // chunks the building no longer covers would keep pointing at its id.
        if (oldBuilding != null) {
            removeFromChunkMappings(oldBuilding);
        }

        this.buildings.put(building.buildingId, building);
        // Completion and status entries are left alone, so a resent building keeps its earlier
        // progress and status.
        updateChunkMappings(building);
    }

    /**
     * 移除建筑
     */
    public void removeBuilding(UUID buildingId) {
        // buildingId must be non-null because ConcurrentHashMap.remove throws on a null key; an
        // unknown id skips the chunk cleanup but still clears the progress, status and selection
        // caches below.
        PlacedBuildingSyncPacket.BuildingData building = this.buildings.remove(buildingId);
        if (building != null) {
            removeFromChunkMappings(building);
        }
        // 同时清理完成进度缓存
        this.buildingCompletion.remove(buildingId);
        // 清理建筑状态缓存
        this.buildingStatus.remove(buildingId);
        // 如果删除的是当前选中的建筑，清除选中
        if (buildingId != null && buildingId.equals(this.selectedBuildingId)) {
            this.selectedBuildingId = null;
        }
    }

    /**
     * 清空所有建筑
     */
    public void clear() {
        // Returns every map and flag to the state the constructor leaves them in, including the
        // selection.
        this.buildings.clear();
        this.chunkToBuildingsMap.clear();
        this.buildingCompletion.clear();
        this.buildingStatus.clear();
        this.lastRenderState = false;
        this.lastUpdateTime = 0L;
        this.selectedBuildingId = null;
    }

    /**
     * 强制刷新
     */
    public void forceRefresh() {
        this.lastUpdateTime = 0L; // 重置时间强制下次更新
    }

    /**
     * 更新区块映射
     */
    private void updateChunkMappings(PlacedBuildingSyncPacket.BuildingData building) {
        // The shift by 4 is an arithmetic floor division by 16, so negative coordinates land in
        // the right chunk: x 31 gives chunk 1, x -1 gives chunk -1.
        int minChunkX = building.minPos.getX() >> 4;
        int maxChunkX = building.maxPos.getX() >> 4;
        int minChunkZ = building.minPos.getZ() >> 4;
        int maxChunkZ = building.maxPos.getZ() >> 4;

        // 遍历建筑覆盖的所有区块
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                ChunkPos chunkPos = new ChunkPos(cx, cz);
                // 使用并发安全的集合，避免竞态条件
                this.chunkToBuildingsMap
                    .computeIfAbsent(chunkPos, k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                    .add(building.buildingId);
            }
        }
    }

    /**
     * 从区块映射中移除
     */
    private void removeFromChunkMappings(PlacedBuildingSyncPacket.BuildingData building) {
        // Must be given the same BuildingData that was indexed, so it computes the same chunk
        // range and removes exactly the entries updateChunkMappings added.
        int minChunkX = building.minPos.getX() >> 4;
        int maxChunkX = building.maxPos.getX() >> 4;
        int minChunkZ = building.minPos.getZ() >> 4;
        int maxChunkZ = building.maxPos.getZ() >> 4;

        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                ChunkPos chunkPos = new ChunkPos(cx, cz);
                Set<UUID> chunkBuildings = this.chunkToBuildingsMap.get(chunkPos);
                if (chunkBuildings != null) {
                    chunkBuildings.remove(building.buildingId);
                    // Emptied sets are dropped so the index only holds chunks that still have at
                    // least one building.
                    if (chunkBuildings.isEmpty()) {
                        this.chunkToBuildingsMap.remove(chunkPos);
                    }
                }
            }
        }
    }

    /**
     * 渲染建筑边框（只在持有建造工具时）
     */
    public void renderBuildings(PoseStack poseStack, MultiBufferSource bufferSource, Vec3 cameraPos) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // Nothing is drawn while no local player or level is loaded.
        if (player == null || minecraft.level == null) {
            return;
        }

        // 检查主手或副手是否持有建造工具，或者处于相机替身模式且建造模式开启
        boolean shouldRender = false;
        net.minecraft.world.item.ItemStack mainHand = player.getMainHandItem();
        net.minecraft.world.item.ItemStack offHand = player.getOffhandItem();
        if (mainHand.getItem() instanceof BuildingToolItem || offHand.getItem() instanceof BuildingToolItem) {
            shouldRender = true;
        }
        // 相机替身模式下，建造模式开启时也渲染建筑
        if (Freecam.isEnabled() && HotKeyManager.isBuildModeEnabled()) {
            shouldRender = true;
        }

        if (!shouldRender) {
            this.lastRenderState = false;
            return;
        }

        this.lastRenderState = true;

        // Comparing squared distances avoids a square root per building: the limit is 256 * 256 =
        // 65536, so a center 200 blocks off on x and 200 on z (80000) is skipped.
        double maxDistanceSqr = (double) MAX_BUILDING_RENDER_DISTANCE * MAX_BUILDING_RENDER_DISTANCE;

        // One line buffer is fetched once and shared by every outline drawn in this pass.
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.lines());

        // 遍历所有建筑并渲染
        for (var entry : this.buildings.entrySet()) {
            PlacedBuildingSyncPacket.BuildingData building = entry.getValue();

            // 距离过滤：建筑中心到相机的距离平方
            double cx = (building.minPos.getX() + building.maxPos.getX()) * 0.5;
            double cy = (building.minPos.getY() + building.maxPos.getY()) * 0.5;
            double cz = (building.minPos.getZ() + building.maxPos.getZ()) * 0.5;
            // The distance uses the midpoint of the block corners, so min x 0 and max x 9 give cx
            // 4.5, while the drawn box, which runs to max + 1, is centred at 5.0.
            double distSqr = (cx - cameraPos.x) * (cx - cameraPos.x)
                           + (cy - cameraPos.y) * (cy - cameraPos.y)
                           + (cz - cameraPos.z) * (cz - cameraPos.z);
            if (distSqr > maxDistanceSqr) {
                continue;
            }

            // 快速检查：建筑所在区块是否已加载（通过中心点判断）
            int centerChunkX = ((int) cx) >> 4;
            int centerChunkZ = ((int) cz) >> 4;
            // Only the chunk holding the centre is checked, so a building whose centre chunk is
            // not loaded is skipped even if chunks under its edges are.
            if (!minecraft.level.getChunkSource().hasChunk(centerChunkX, centerChunkZ)) {
                continue;
            }

            // 渲染建筑边框（选中建筑高亮）
            renderBuildingOutline(poseStack, buffer, building, cameraPos);
        }
    }

    /**
     * 渲染单个建筑的边框
     */
    private void renderBuildingOutline(
            PoseStack poseStack,
            VertexConsumer buffer,
            PlacedBuildingSyncPacket.BuildingData building,
            Vec3 cameraPos
    ) {
        // equals returns false when nothing is selected, so a null selection leaves every outline
        // green.
        boolean isSelected = building.buildingId.equals(this.selectedBuildingId);
        // 选中建筑：黄色高亮；未选中：绿色
        float red = isSelected ? 1.0F : 0.0F;
        float green = 1.0F;
        float blue = isSelected ? 0.2F : 0.0F;
        float alpha = isSelected ? 1.0F : 0.8F;

        // Translating by minus the camera position lets world coordinates go straight to
        // renderLineBox; the matching popPose below restores the caller's matrix.
        poseStack.pushPose();
        // Adding 1.0 to the max corner makes the box enclose the whole max block, so min 0 and max
        // 9 span 0 to 10, then inflate pushes every face out by 0.002.
        poseStack.translate(
                -cameraPos.x,
                -cameraPos.y,
                -cameraPos.z
        );

        // 构建渲染边框（略微向外扩展，避免Z-Fighting）
        net.minecraft.world.phys.AABB aabb = new net.minecraft.world.phys.AABB(
                building.minPos.getX(),
                building.minPos.getY(),
                building.minPos.getZ(),
                building.maxPos.getX() + 1.0,
                building.maxPos.getY() + 1.0,
                building.maxPos.getZ() + 1.0
        ).inflate(0.002);

        // 直接调用静态方法渲染线框
        net.minecraft.client.renderer.LevelRenderer.renderLineBox(
            poseStack,
            buffer,
            aabb.minX, aabb.minY, aabb.minZ,
            aabb.maxX, aabb.maxY, aabb.maxZ,
            red,
            green,
            blue,
            alpha
        );

        poseStack.popPose();
    }

    /**
     * 获取指定位置所属的建筑
     * @param pos 方块位置
     * @return 建筑数据，如果不在任何建筑内则返回null
     */
    public PlacedBuildingSyncPacket.BuildingData getBuildingAt(BlockPos pos) {
        // Bounds are inclusive on all three axes; where buildings overlap, the first one met in
        // the map's unspecified iteration order is returned.
        for (PlacedBuildingSyncPacket.BuildingData building : this.buildings.values()) {
            if (pos.getX() >= building.minPos.getX() && pos.getX() <= building.maxPos.getX()
                && pos.getY() >= building.minPos.getY() && pos.getY() <= building.maxPos.getY()
                && pos.getZ() >= building.minPos.getZ() && pos.getZ() <= building.maxPos.getZ()) {
                return building;
            }
        }
        return null;
    }

    /**
     * 沿射线方向查找最近的建筑
     * @param eyePos 射线起点
     * @param lookVec 射线方向向量
     * @param maxDistance 最大检测距离
     * @return 射线命中的最近建筑，如果没有则返回null
     */
    public PlacedBuildingSyncPacket.BuildingData getBuildingAlongRay(Vec3 eyePos, Vec3 lookVec, double maxDistance) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        // A look vector with squared length under 1e-7 has no usable direction to normalize, so it
        // returns null, as does a non-positive distance.
        if (eyePos == null || lookVec == null || lookVec.lengthSqr() < 1.0E-7 || maxDistance <= 0) {
            return null;
        }
        Vec3 direction = lookVec.normalize();
        // The ray becomes a segment of exactly maxDistance blocks from eyePos, which clip needs as
        // its end point.
        Vec3 rayEnd = eyePos.add(direction.scale(maxDistance));

        PlacedBuildingSyncPacket.BuildingData nearestBuilding = null;
        // Starting at maxDistance squared means only hits inside the segment can become the
        // nearest.
        double nearestDistanceSqr = maxDistance * maxDistance;

        for (PlacedBuildingSyncPacket.BuildingData building : this.buildings.values()) {
            // 使用 AABB 进行射线检测
            net.minecraft.world.phys.AABB aabb = new net.minecraft.world.phys.AABB(
                building.minPos.getX(),
                building.minPos.getY(),
                building.minPos.getZ(),
                building.maxPos.getX() + 1.0,
                building.maxPos.getY() + 1.0,
                building.maxPos.getZ() + 1.0
            );

            java.util.Optional<Vec3> hit = aabb.clip(eyePos, rayEnd);
            if (hit.isEmpty()) {
                continue;
            }

            // Hits are ranked by squared distance to the entry point: hits at 4 and 9 blocks
            // compare as 16 and 81, so the nearer one wins.
            double distSqr = eyePos.distanceToSqr(hit.get());
            // The strict comparison keeps the first building met when two hits are equally far.
            if (distSqr < nearestDistanceSqr) {
                nearestDistanceSqr = distSqr;
                nearestBuilding = building;
            }
        }

        return nearestBuilding;
    }

    /**
     * 设置当前选中的建筑ID（用于高亮显示）
     * @param buildingId 建筑UUID，null表示取消选中
     */
    public void setSelectedBuildingId(UUID buildingId) {
        // The id is not checked against the stored buildings, so any UUID or null is accepted.
        this.selectedBuildingId = buildingId;
    }

    /**
     * 获取当前选中的建筑ID
     */
    public UUID getSelectedBuildingId() {
        return this.selectedBuildingId;
    }

    /**
     * 根据UUID获取建筑
     * @param buildingId 建筑UUID
     * @return 建筑数据，如果不存在则返回null
     */
    public PlacedBuildingSyncPacket.BuildingData getBuilding(UUID buildingId) {
        // The null guard is needed because ConcurrentHashMap.get throws on a null key.
        if (buildingId == null) {
            return null;
        }
        return this.buildings.get(buildingId);
    }

    /**
     * 获取指定建筑的完成进度
     * @param buildingId 建筑UUID
     * @return 完成进度(0.0-1.0)，如果不存在则返回null
     */
    public Float getBuildingCompletion(UUID buildingId) {
        // Returns null both for a null id and for a building that has never received a progress
        // update.
        if (buildingId == null) {
            return null;
        }
        return this.buildingCompletion.get(buildingId);
    }

    /**
     * 获取指定建筑的状态
     * @param buildingId 建筑UUID
     * @return 建筑状态，如果没有状态信息则返回null
     */
    public BuildingStatusSyncPacket.Status getBuildingStatus(UUID buildingId) {
        if (buildingId == null) {
            return null;
        }
        return this.buildingStatus.get(buildingId);
    }

    /**
     * 更新建筑完成进度
     * @param buildingId 建筑UUID
     * @param completion 完成进度(0.0-1.0)
     */
    public void updateBuildingCompletion(UUID buildingId, float completion) {
        // Null ids are ignored since ConcurrentHashMap rejects null keys.
        if (buildingId == null) {
            return;
        }
        // 限制在0-1范围内
        float clampedCompletion = Math.max(0.0f, Math.min(1.0f, completion));
        // Clamping stores 1.3 as 1.0 and -0.2 as 0.0; NaN passes through unchanged because
        // Math.min and Math.max return NaN for it.
        this.buildingCompletion.put(buildingId, clampedCompletion);
    }

    /**
     * 更新建筑状态，状态为null时移除
     */
    public void updateBuildingStatus(UUID buildingId, BuildingStatusSyncPacket.Status status) {
        if (buildingId == null) {
            return;
        }
        // A null status becomes a removal because ConcurrentHashMap cannot store null values.
        if (status == null) {
            this.buildingStatus.remove(buildingId);
            return;
        }
        this.buildingStatus.put(buildingId, status);
    }

    /**
     * 获取指定范围内的建筑
     * @param center 中心位置
     * @param radius 半径
     * @return 范围内的建筑列表
     */
    public List<PlacedBuildingSyncPacket.BuildingData> getBuildingsInArea(BlockPos center, int radius) {
        List<PlacedBuildingSyncPacket.BuildingData> result = new ArrayList<>();

        // The query is a cube of 2 * radius + 1 blocks per side: center 0, 64, 0 with radius 2
        // covers -2..2 on x and z and 62..66 on y.
        BlockPos minPos = center.offset(-radius, -radius, -radius);
        BlockPos maxPos = center.offset(radius, radius, radius);

        for (PlacedBuildingSyncPacket.BuildingData building : this.buildings.values()) {
            // 检查建筑是否与查询区域相交
            AABB buildingBox = AABB.encapsulatingFullBlocks(building.minPos, building.maxPos);
            AABB searchBox = AABB.encapsulatingFullBlocks(minPos, maxPos);

            // encapsulatingFullBlocks reaches the far faces of the max blocks and intersects uses
            // strict comparisons, so boxes that only touch on a face are excluded while a
            // one-block overlap is included.
            if (buildingBox.intersects(searchBox)) {
                result.add(building);
            }
        }

        // A new list is built on each call, so the caller may change it without affecting the
        // stored buildings.
        return result;
    }
}
