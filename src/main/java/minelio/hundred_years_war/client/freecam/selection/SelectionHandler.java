/*
 * Client-side unit selection for a free camera view: a drag box on screen picks combat entities,
 * and the selection is kept, widened to whole formations, stored as a snapshot and sent to the
 * server as UUID lists. A single shared instance holds the box corners, the selected list and
 * per-entity maps of move, attack and follow targets, patrol points, and bombard and unload
 * positions. Box tests project each entity's bounding box into screen pixels through a view matrix
 * built from the camera and the game's projection matrix. Box drags run startSelection,
 * updateSelection on each move, then endSelection, which widens the selection by formation and
 * sends it. Most methods read the client level and return early while it is null.
 */
package minelio.hundred_years_war.client.freecam.selection;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.mixins.GameRendererAccessor;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.utils.ClientCreativeModeSettings;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * Holds the selection state shared by input handling, rendering and packet handling, reached
 * through getInstance.
 */
public class SelectionHandler {
    private static SelectionHandler instance;  // 单例实例
    /**
     * True only between startSelection and endSelection (or an external setSelecting);
     * updateSelectedEntities and renderSelectionBox do nothing while it is false.
     */
    private boolean isSelecting = false;  // 标记是否正在进行选择
    /**
     * Screen pixel coordinates; selectAllControllableEntities and collectEntitiesOfSameType
     * overwrite all four for a while and put them back in a finally block.
     */
    private double startX, startY;        // 鼠标选择框的起点
    private double endX, endY;            // 鼠标选择框的终点
    /**
     * Package-visible and replaceable through setSelectedEntities, so callers may hold the live
     * list; entities are compared by equals, and several paths also dedupe by UUID.
     */
    List<Entity> selectedEntities = new ArrayList<>();     // 当前选中的实体
    /**
     * Only ever cleared or handed out in the shown code; selections that replace the entity list
     * clear it as well.
     */
    List<BlockEntity> selectedBlockEntities = new ArrayList<>();
    /**
     * Each entity maps to a set of TargetInfo records whose type string ("target", "formTarget",
     * "attackTarget", "formAttackTarget", "entityTarget", "followTarget") selects which getter or
     * clear method sees them.
     */
    private final Map<Entity, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = new ConcurrentHashMap<>();
    // 存储巡逻点
    private final Map<Entity, CopyOnWriteArrayList<BlockPos>> patrolPointsMap = new ConcurrentHashMap<>();

    // 存储轰炸目标 - 单一目标模式
    private final Map<Entity, BlockPos> bombardTargetMap = new ConcurrentHashMap<>();

    // 存储卸载目标 - 单一目标模式
    private final Map<Entity, BlockPos> unloadTargetMap = new ConcurrentHashMap<>();

    // 存储当前选择信息
    private final List<UUID> savedSelection = new ArrayList<>();

    private SelectionHandler() {
        // 私有构造函数，防止外部实例化
    }

    /**
     * 获取 SelectionHandler 的单例实例
     */
    public static SelectionHandler getInstance() {
        // Created lazily on first call; every later call returns the same object.
        if (instance == null) {
            instance = new SelectionHandler();
        }
        return instance;
    }

    /**
     * 开始选择框
     */
    public void startSelection(double x, double y) {
        // End equals start at first, so the box is a zero-size point until the mouse moves.
        startX = x;
        startY = y;
        endX = x;
        endY = y;
        isSelecting = true;
        // Runs an entity pass at once, so a click with no drag can still pick an entity whose
        // screen box overlaps the point.
        updateSelection(x, y);
    }

    /**
     * 更新选择框
     */
    public void updateSelection(double x, double y) {
        // The entity pass runs before the new corner is stored, so it tests the box as it stood at
        // the previous mouse position; the new position is used on the next call.
        updateSelectedEntities();  // 只更新选择框内的实体
        endX = x;
        endY = y;
    }

    /**
     * 判断是否有选中的实体
     */
    public boolean hasSelectedEntities() {
        return !selectedEntities.isEmpty();
    }

    /**
     * Drag-time pass: drops entities that left the box (unless queue mode keeps them) and adds
     * newly covered, controllable, unobstructed combat units, including riders found through their
     * horse.
     */
    public void updateSelectedEntities() {
        // Returns with no change once the drag has ended, so a selection made by other means is
        // not pruned here.
        if (!isSelecting || Minecraft.getInstance().level == null) return;

        Minecraft mc = Minecraft.getInstance();
        List<Entity> entitiesToRemove = new ArrayList<>();

        // 检查已选中的实体是否仍然满足选择条件
        for (Entity entity : new ArrayList<>(selectedEntities)) {
            // In queue mode nothing is removed, so a drag only adds to the existing selection.
            if (!isEntityInSelectionBox(entity, mc) && !HotKeyManager.getQueueMode()) {
                entitiesToRemove.add(entity);
            }
        }
        // 移除不满足条件的实体
        selectedEntities.removeAll(entitiesToRemove);

        // Iterates over a copy taken earlier, so removing entries above cannot disturb it; this
        // loop adds to selectedEntities directly.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity instanceof BaseCombatEntity combatEntity && !selectedEntities.contains(entity)) {
                // Units seated in a multi-seat vehicle are never picked on their own here.
                if (combatEntity.getVehicle() instanceof MultiSeatVehicle) continue;
                if (isEntityInSelectionBox(entity, mc)) {
                    if (hasControl(combatEntity) && !isEntityObstructed(combatEntity, mc) && !selectedEntities.contains(combatEntity)) {
                        selectedEntities.add(combatEntity);
                        // Patrol points are requested only once per entity; a key already present
                        // in the map, even with an empty list, suppresses the request.
                        if (!getInstance().getPatrolPointsMap().containsKey(entity)) {
                            ClientPacketHandler.sendPatrolPointsRequestPacket(entity);
                        }
                    }
                }
            } else if (entity instanceof AbstractHorse horseEntity) {
                // Only the first passenger counts, and the horse's bounding box, not the rider's,
                // is tested against the screen box, while control and line of sight are checked on
                // the rider.
                Entity passenger = horseEntity.getFirstPassenger();
                if (passenger instanceof BaseCombatEntity baseCombatEntity) {
                    if (selectedEntities.contains(baseCombatEntity)) continue;
                    if (passenger.getVehicle() instanceof MultiSeatVehicle) continue;
                    if (isEntityInSelectionBox(horseEntity, mc)) {
                        if (hasControl(baseCombatEntity) && !isEntityObstructed(baseCombatEntity, mc) && !selectedEntities.contains(baseCombatEntity)) {
                            selectedEntities.add(baseCombatEntity);
                            if (!getInstance().getPatrolPointsMap().containsKey(baseCombatEntity)) {
                                ClientPacketHandler.sendPatrolPointsRequestPacket(baseCombatEntity);
                            }
                        }
                    }
                }
            }
        }

        // 在完成所有选择处理后，检查是否需要恢复傀儡选择
        ClientPuppetStateHandler.checkAndRestorePuppetSelection();
    }

    /**
     * An entity counts as inside when all eight box corners project into the rectangle, when a ray
     * through any rectangle corner hits the box, or when a projected box edge crosses a rectangle
     * edge; any corner behind the camera rejects it.
     */
    private boolean isEntityInSelectionBox(Entity entity, Minecraft mc) {
        AABB boundingBox = entity.getBoundingBox();

        // 定义包围盒的8个顶点
        Vec3[] vertices = new Vec3[] {
                new Vec3(boundingBox.minX, boundingBox.minY, boundingBox.minZ),
                new Vec3(boundingBox.maxX, boundingBox.minY, boundingBox.minZ),
                new Vec3(boundingBox.maxX, boundingBox.maxY, boundingBox.minZ),
                new Vec3(boundingBox.minX, boundingBox.maxY, boundingBox.minZ),
                new Vec3(boundingBox.minX, boundingBox.minY, boundingBox.maxZ),
                new Vec3(boundingBox.maxX, boundingBox.minY, boundingBox.maxZ),
                new Vec3(boundingBox.maxX, boundingBox.maxY, boundingBox.maxZ),
                new Vec3(boundingBox.minX, boundingBox.maxY, boundingBox.maxZ)
        };

        // 构建视图矩阵
        Matrix4f viewMat = buildViewMatrix(mc.gameRenderer.getMainCamera());

        // 首先检查是否有任一顶点在摄像机后方（这种情况下不应该选择）
        for (int i = 0; i < vertices.length; i++) {
            // Only the view transform is applied here; in view space the camera looks down
            // negative Z.
            Vector4f vPos = new Vector4f((float)vertices[i].x, (float)vertices[i].y, (float)vertices[i].z, 1.0f);
            vPos.mul(viewMat);

            // A corner with positive view Z is behind the camera; its projection would flip across
            // the screen, so the whole entity is rejected even if partly in front.
            if (vPos.z > 0) {
                return false;
            }
        }

        // 将3D坐标转换为屏幕坐标
        double[][] screenCoords = new double[vertices.length][2];
        for (int i = 0; i < vertices.length; i++) {
            // Each call rebuilds the projection and view matrices, so the eight corners cost eight
            // matrix builds.
            screenCoords[i] = worldToScreen(vertices[i].x, vertices[i].y, vertices[i].z, mc);
        }

        // 情况1: 检查原始包围盒的8个顶点是否全部在选择框内
        double minX = Math.min(startX, endX);
        // Taking min and max lets the box be dragged in any direction; start (500,300) and end
        // (100,100) give x from 100 to 500 and y from 100 to 300.
        double maxX = Math.max(startX, endX);
        double minY = Math.min(startY, endY);
        double maxY = Math.max(startY, endY);

        // Covers the case where the entity lies wholly inside the box, where no edge crosses the
        // rectangle.
        boolean allVerticesInSelection = true;
        for (double[] coord : screenCoords) {
            if (coord[0] < minX || coord[0] > maxX || coord[1] < minY || coord[1] > maxY) {
                allVerticesInSelection = false;
                break;
            }
        }

        // Checked first because it needs no rays and is the common case for a box drawn around a
        // unit.
        if (allVerticesInSelection) {
            return true;
        }

        // 情况2: 检查是否有部分包围盒相交
        // 首先检查选择框的4个角是否在包围盒内
        // screenToWorld returns a unit direction from the camera, so each corner's ray from the
        // camera, long enough to pass the farthest box corner, is tested against the box.
        Vec3 cameraPos = mc.gameRenderer.getMainCamera().getPosition();
        // The longest camera-to-corner distance makes each corner ray long enough to reach through
        // the far side of the box; a corner 12 blocks away gives a 12-block ray.
        double reach = 0.0;
        for (Vec3 vertex : vertices) {
            reach = Math.max(reach, cameraPos.distanceTo(vertex));
        }
        // Covers a rectangle smaller than the entity on screen, where no box edge crosses it and
        // no box corner lies inside it.
        for (double[] corner : new double[][]{{minX, minY}, {maxX, minY}, {maxX, maxY}, {minX, maxY}}) {
            Vec3 direction = screenToWorld(corner[0], corner[1], mc);
            // clip returns a hit point when the segment passes through the axis-aligned box,
            // including when it starts inside.
            if (boundingBox.clip(cameraPos, cameraPos.add(direction.scale(reach))).isPresent()) {
                return true;
            }
        }

        // 检查包围盒的边是否与选择框相交
        int[][] edges = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4}, {0, 4}, {1, 5}, {2, 6}, {3, 7}};

        // The twelve pairs index the corner array: four bottom-face edges (minZ), four top-face
        // edges (maxZ) and four edges joining them.
        for (int[] edge : edges) {
            double[] p1 = screenCoords[edge[0]];
            double[] p2 = screenCoords[edge[1]];

            // 检查这条边是否与选择框的边相交
            if (lineIntersectsRect(p1[0], p1[1], p2[0], p2[1], minX, minY, maxX, maxY)) {
                // Any one crossing edge is enough; the entity is then partly covered by the box.
                return true;
            }
        }
        return false;
    }

    /**
     * 检查线段是否与矩形相交
     */
    private boolean lineIntersectsRect(double x1, double y1, double x2, double y2, double minX, double minY, double maxX, double maxY) {
        // 检查线段是否与矩形的4条边相交
        return lineIntersectsLine(x1, y1, x2, y2, minX, minY, maxX, minY) || // 上边
                lineIntersectsLine(x1, y1, x2, y2, maxX, minY, maxX, maxY) || // 右边
                lineIntersectsLine(x1, y1, x2, y2, maxX, maxY, minX, maxY) || // 下边
                lineIntersectsLine(x1, y1, x2, y2, minX, maxY, minX, minY);   // 左边
    }

    /**
     * 检查两条线段是否相交
     */
    private boolean lineIntersectsLine(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        // Each pair of determinants gives the sides of one segment on which the other segment's
        // two ends lie.
        double det1 = det(x1, y1, x2, y2, x3, y3);
        double det2 = det(x1, y1, x2, y2, x4, y4);
        double det3 = det(x3, y3, x4, y4, x1, y1);
        double det4 = det(x3, y3, x4, y4, x2, y2);

        // Both products must be strictly negative, so segments that only touch at an end, or lie
        // on one line, count as not crossing.
        return (det1 * det2 < 0) && (det3 * det4 < 0);
    }

    /**
     * 计算行列式值
     */
    private double det(double x1, double y1, double x2, double y2, double x3, double y3) {
        // Cross product of (p1-p3) and (p2-p3); its sign tells on which side of line p1-p2 the
        // point p3 lies. With p1=(0,0), p2=(2,0): p3=(1,1) gives 2 and p3=(1,-1) gives -2.
        return (x1 - x3) * (y2 - y3) - (y1 - y3) * (x2 - x3);
    }

    // 将世界坐标转换为屏幕坐标
    private double[] worldToScreen(double x, double y, double z, Minecraft mc) {
        // 获取摄像机
        Camera camera = mc.gameRenderer.getMainCamera();

        // 获取当前视场角(FOV)
        GameRendererAccessor accessor = (GameRendererAccessor) Minecraft.getInstance().gameRenderer;
        // 计算投影矩阵
        double fov = accessor.invokeGetFov(camera, 1.0F, true);
        // Field of view is read with partial tick 1.0 and the flag set to true, so the projection
        // follows the same field of view the game uses when drawing the world.
        Matrix4f projMat = mc.gameRenderer.getProjectionMatrix(fov);

        // 计算视图矩阵
        Matrix4f viewMat = buildViewMatrix(camera);

        // 1. 世界坐标转视图坐标
        Vector4f worldPos = new Vector4f((float)x, (float)y, (float)z, 1.0f);
        // Vector4f.mul(Matrix4f) multiplies the matrix by the vector in place, so worldPos becomes
        // the view-space position.
        worldPos.mul(viewMat);

        // 2. 视图坐标转裁剪坐标
        worldPos.mul(projMat);

        // 3. 透视除法 - 进行透视除法，将裁剪空间坐标归一化到标准化设备坐标(NDC)
        if (worldPos.w() != 0) {
            // Dividing by w turns clip coordinates into normalized device coordinates from -1 to 1
            // on screen; a w of zero is left alone to avoid dividing by zero.
            worldPos.mul(1.0f / worldPos.w());
        }

        // 4. NDC坐标转屏幕坐标
        // NDC的x,y范围都是[-1,1]，需要转换到屏幕坐标
        int width = mc.getWindow().getScreenWidth();
        int height = mc.getWindow().getScreenHeight();

        // Maps x from [-1,1] to [0,width]: with width 1920, NDC x 0.5 gives (1.5/2)*1920 = 1440.
        double screenX = (worldPos.x() + 1.0) / 2.0 * width;
        // Screen y grows downward, so NDC y 1 maps to 0 (top) and -1 maps to height.
        double screenY = (1.0 - worldPos.y()) / 2.0 * height; // OpenGL的y轴是向上的

        return new double[] { screenX, screenY };
    }

    // 构建视图矩阵
    private static Matrix4f buildViewMatrix(Camera camera) {
        // A fresh matrix each call, so callers may invert or change the result.
        Matrix4f viewMatrix = new Matrix4f().identity();

        // 首先旋转
        viewMatrix.rotateX((float) Math.toRadians(camera.getXRot()));
        // JOML applies these calls right to left to a vector, so a point is first translated by
        // minus the camera position, then turned by yaw, then by pitch; the extra 180 degrees
        // turns the camera's forward +Z into view-space -Z.
        viewMatrix.rotateY((float) Math.toRadians(camera.getYRot() + 180.0f));

        // 然后平移
        viewMatrix.translate((float) -camera.getPosition().x,
                (float) -camera.getPosition().y,
                (float) -camera.getPosition().z);

        // World to view only; the projection is applied separately by callers that need it.
        return viewMatrix;
    }

    // 将屏幕坐标转换为世界坐标
    public Vec3 screenToWorld(double screenX, double screenY, Minecraft mc) {
        // 获取屏幕尺寸
        int width = mc.getWindow().getScreenWidth();
        // These must be the same dimensions worldToScreen uses, so the box corners and the
        // projected points share one pixel space.
        int height = mc.getWindow().getScreenHeight();

        // 将屏幕坐标归一化到 NDC 空间，范围是 [-1, 1]
        double ndcX = 2.0 * screenX / width - 1.0;
        // Inverse of worldToScreen's mapping: pixel (960,0) on a 1920-wide screen gives NDC (0,1).
        double ndcY = 1.0 - 2.0 * screenY / height; // 反转 Y 轴（OpenGL 的坐标系）

        // 获取投影矩阵并反转
        Matrix4f projMat = mc.gameRenderer.getProjectionMatrix((float)((GameRendererAccessor) mc.gameRenderer)
                .invokeGetFov(mc.gameRenderer.getMainCamera(), 1.0f, true));
        // The inverse projection carries an NDC point back into view space.
        projMat.invert();

        // 计算裁剪空间坐标
        Vector4f clipCoords = new Vector4f((float)ndcX, (float)ndcY, -1.0F, 1.0F);
        // A point on the near plane (NDC z -1) is unprojected; only its x and y are kept, as a
        // view-space direction scale.
        clipCoords.mul(projMat);

        // 转换到观察空间
        Vector4f worldCoords = new Vector4f(clipCoords.x, clipCoords.y, -1.0F, 0.0F);
        // A fourth component of 0 makes the inverse view matrix apply only its rotation, so the
        // result is a direction, not a position.
        Matrix4f viewMat = buildViewMatrix(mc.gameRenderer.getMainCamera());
        viewMat.invert();
        // The result is a normalized world-space ray direction from the camera, not a world
        // position; callers add it to the camera position.
        worldCoords.mul(viewMat);

        // 将返回的坐标转化为光线方向（从摄像机位置出发）
        return new Vec3(worldCoords.x, worldCoords.y, worldCoords.z).normalize();
    }

    /**
     * 结束选择框
     */
    public void endSelection() {
        // Clearing the flag first stops further drag updates from changing the list while it is
        // widened and sent.
        isSelecting = false;
        // Pulls in the remaining members of any formation touched by the box before the list is
        // sent.
        expandSelectionByFormation();

        // 收集所有已选中且可控制的实体 ID，发送到服务端
        List<UUID> selectedEntityIds = selectedEntities.stream()
                .filter(this::hasControl)
                .map(Entity::getUUID)
                .collect(Collectors.toList());

        // The server receives only UUIDs of entities the player still controls, filtered again in
        // case control changed during the drag.
        ClientPacketHandler.sendSelectionPacket(selectedEntityIds);  // 发送选中实体到服务器端
    }

    /**
     * Single-click path: adds the clicked unit and then widens the whole selection by formation,
     * which also covers formations of entities already selected.
     */
    public void addEntityWithFormation(BaseCombatEntity entity) {
        if (entity == null) return;

        // 添加被点击的实体
        if (!selectedEntities.contains(entity)) {
            selectedEntities.add(entity);
        }

        // 展开选择：处理阵型
        expandSelectionByFormation();
    }

    /**
     * Returns a new list without touching selectedEntities: the controllable, living seed units
     * first, then the other members of their formations found in the level, each UUID once in
     * first-seen order.
     */
    public List<Entity> collectSelectionExpandedByFormation(Collection<? extends Entity> seedEntities) {
        Minecraft mc = Minecraft.getInstance();
        // Empty or null seeds and a missing level all give an empty list.
        if (mc.level == null || seedEntities == null || seedEntities.isEmpty()) {
            return new ArrayList<>();
        }

        // Keyed by UUID so a unit reached both as a seed and as a formation member appears once,
        // in insertion order.
        LinkedHashMap<UUID, Entity> expandedSelection = new LinkedHashMap<>();
        Set<UUID> formationIds = new LinkedHashSet<>();
        Set<UUID> combinedFormationIds = new LinkedHashSet<>();

        for (Entity seedEntity : seedEntities) {
            // Seeds that are not combat units, are dead, are not controlled or sit in a multi-seat
            // vehicle add nothing and do not widen the result.
            if (!(seedEntity instanceof BaseCombatEntity combatEntity) || !combatEntity.isAlive()) {
                continue;
            }
            if (!hasControl(combatEntity) || combatEntity.getVehicle() instanceof MultiSeatVehicle) {
                continue;
            }

            expandedSelection.putIfAbsent(combatEntity.getUUID(), combatEntity);

            // A combined formation id takes priority: a unit that has one is grouped only by it
            // and its plain formation group id is ignored.
            UUID combinedFormationId = combatEntity.getCombinedFormationId();
            UUID formationGroupId = combatEntity.getFormationGroupId();
            if (combinedFormationId != null) {
                combinedFormationIds.add(combinedFormationId);
            } else if (formationGroupId != null) {
                formationIds.add(formationGroupId);
            }
        }

        // With no formation ids the level scan is skipped and only the filtered seeds are
        // returned.
        if (formationIds.isEmpty() && combinedFormationIds.isEmpty()) {
            return new ArrayList<>(expandedSelection.values());
        }

        // Every rendered entity is checked against the collected ids, so formation members off
        // screen but loaded still join.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof BaseCombatEntity combatEntity) || !combatEntity.isAlive()) {
                continue;
            }

            UUID combinedFormationId = combatEntity.getCombinedFormationId();
            UUID formationGroupId = combatEntity.getFormationGroupId();
            boolean selectedByCombinedFormation = combinedFormationId != null && combinedFormationIds.contains(combinedFormationId);
            // Matches by group id only for units outside any combined formation, mirroring the
            // priority used for the seeds.
            boolean selectedByFormation = combinedFormationId == null && formationGroupId != null && formationIds.contains(formationGroupId);
            if (!selectedByCombinedFormation && !selectedByFormation) {
                continue;
            }
            if (!hasControl(combatEntity) || combatEntity.getVehicle() instanceof MultiSeatVehicle) {
                continue;
            }
            expandedSelection.putIfAbsent(combatEntity.getUUID(), combatEntity);
        }

        // A copy of the map's values, so changing the returned list does not affect internal
        // state.
        return new ArrayList<>(expandedSelection.values());
    }

    /**
     * Deselects a unit together with its formation: all units sharing its combined formation id,
     * otherwise all sharing its group id, otherwise just the unit.
     */
    public void removeEntityWithFormation(BaseCombatEntity entity) {
        if (entity == null) return;

        // The combined id is checked first and returns early, so its group id is not used for such
        // a unit.
        UUID combinedFormationId = entity.getCombinedFormationId();
        if (combinedFormationId != null) {
            selectedEntities.removeIf(selected -> selected instanceof BaseCombatEntity combatEntity
                    && combinedFormationId.equals(combatEntity.getCombinedFormationId()));
            return;
        }

        UUID formationGroupId = entity.getFormationGroupId();
        // No group id means the unit stands alone and is removed by equality.
        if (formationGroupId == null) {
            // 没有阵型，只移除当前实体
            selectedEntities.remove(entity);
        } else {
            // 移除整个阵型
            selectedEntities.removeIf(selected ->
                    selected instanceof BaseCombatEntity combatEntity
                            && formationGroupId.equals(combatEntity.getFormationGroupId())
            );
        }
    }

    /**
     * 选择阵型
     */
    private void expandSelectionByFormation() {
        // Same widening as collectSelectionExpandedByFormation but applied in place to
        // selectedEntities, without the alive checks.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || selectedEntities.isEmpty()) return;

        Set<UUID> formationIds = new LinkedHashSet<>();
        Set<UUID> combinedFormationIds = new LinkedHashSet<>();
        // Ids are collected from a copy because the second loop appends to selectedEntities.
        for (Entity entity : new ArrayList<>(selectedEntities)) {
            if (!(entity instanceof BaseCombatEntity combatEntity)) {
                continue;
            }
            UUID combinedFormationId = combatEntity.getCombinedFormationId();
            UUID formationGroupId = combatEntity.getFormationGroupId();
            // Combined formation id wins over group id, as in the other formation methods.
            if (combinedFormationId != null) {
                combinedFormationIds.add(combinedFormationId);
            } else if (formationGroupId != null) {
                formationIds.add(formationGroupId);
            }
        }
        if (formationIds.isEmpty() && combinedFormationIds.isEmpty()) {
            return;
        }

        // Entities already listed are skipped further down, so calling this twice adds nothing
        // more.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof BaseCombatEntity combatEntity)) {
                continue;
            }
            UUID combinedFormationId = combatEntity.getCombinedFormationId();
            UUID formationGroupId = combatEntity.getFormationGroupId();
            boolean selectedByCombinedFormation = combinedFormationId != null && combinedFormationIds.contains(combinedFormationId);
            // A unit with a combined id never joins through its group id, even if that group id
            // was collected.
            boolean selectedByFormation = combinedFormationId == null && formationGroupId != null && formationIds.contains(formationGroupId);
            if (!selectedByCombinedFormation && !selectedByFormation) {
                continue;
            }
            // Control and multi-seat rules match the box selection, so widening never adds a unit
            // the player cannot command.
            if (!hasControl(combatEntity) || combatEntity.getVehicle() instanceof MultiSeatVehicle) {
                continue;
            }
            if (selectedEntities.contains(combatEntity)) {
                continue;
            }

            // Newly added members also get a patrol point request if none are cached yet.
            selectedEntities.add(combatEntity);
            if (!patrolPointsMap.containsKey(combatEntity)) {
                ClientPacketHandler.sendPatrolPointsRequestPacket(combatEntity);
            }
        }
    }


    /**
     * 判断当前玩家是否有权限控制指定实体。
     *
     * 创造模式下开启"控制所有单位"时可控制一切实体，否则有以下两种控制权限：
     * 1. 玩家是该实体的直接拥有者（通过 UUID 对比判断）。
     * 2. 该实体有拥有者，且与当前玩家的关系为 CONTROL。
     */
    public boolean hasControl(Entity entity) {
        // Assumes a local player exists; callers run while a level is loaded.
        Player player = Minecraft.getInstance().player;

        // Creative mode with the "control all units" setting grants control of any entity, even
        // one that is not a combat unit.
        if(player.isCreative() && ClientCreativeModeSettings.canControlAllUnits()) {
            return true;
        }

        // Outside that override only combat units can be controlled.
        if(!(entity instanceof BaseCombatEntity combatEntity)) {
            return false;
        }

        // 规则 1：玩家是实体的直接拥有者
        UUID entityOwnerUUID = combatEntity.getOwnerUUID();
        // Ownership is compared by UUID, so it holds even when the owner's entity is not loaded.
        if (entityOwnerUUID != null && entityOwnerUUID.equals(player.getUUID())) {
            return true;
        }

        // 规则 2：与玩家的关系为 CONTROL
        // 获取客户端关系助手实例（管理联盟）
        ClientRelationHelper relationHelper = ClientRelationHelper.getInstance();

        // Entities with no owner are never controlled through a relation, whatever the relation
        // helper returns for them.
        if (entityOwnerUUID != null && relationHelper.getRelationWithPlayer(entity) == RelationSystem.RelationType.CONTROL) {
            return true;
        }

        // Reached for unowned units and for owned units whose relation is not CONTROL.
        return false;
    }

    // 判断是否正在选择
    public boolean isSelecting() {
        return isSelecting;
    }

    /**
     * Lets other code end or start the drag state without the endSelection widening and send
     * steps.
     */
    public void setSelecting(boolean isSelecting) {
        this.isSelecting = isSelecting;
    }


    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public double getEndX() {
        return endX;
    }

    public double getEndY() {
        return endY;
    }

    /**
     * Draws the drag rectangle as four screen-space lines while a selection is active; it reads
     * its corners from the start point and the live mouse position, not from endX and endY.
     */
    public void renderSelectionBox() {
        // Reads the shared instance rather than this, which is the same object under the
        // singleton.
        if (SelectionHandler.getInstance().isSelecting()) {
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            // DEBUG_LINES joins vertices in pairs, so the eight vertices below make four separate
            // segments.
            BufferBuilder bufferBuilder = Tesselator.getInstance().begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);

            // 获取 Minecraft 窗口尺寸
            int screenWidth = Freecam.MC.getWindow().getScreenWidth();
            // Both pixel sizes and GUI-scaled sizes are read because the mouse and the stored
            // corners are in pixels while this drawing uses GUI units.
            int screenHeight = Freecam.MC.getWindow().getScreenHeight();
            int guiScreenWidth = Freecam.MC.getWindow().getGuiScaledWidth();
            int guiScreenHeight = Freecam.MC.getWindow().getGuiScaledHeight();

            // 计算缩放比例
            double startX = SelectionHandler.getInstance().getStartX() / ((double) screenWidth / guiScreenWidth);
            // Dividing by pixels per GUI unit converts coordinates: a 1920-pixel screen scaled to
            // 960 GUI units gives a ratio of 2, so a start x of 400 becomes 200.
            double startY = SelectionHandler.getInstance().getStartY() / ((double) screenHeight / guiScreenHeight);
            // The end corner follows the mouse directly, so the drawn box can be one move ahead of
            // the box used for selection.
            double endX = Freecam.MC.mouseHandler.xpos() / ((double) screenWidth / guiScreenWidth);
            double endY = Freecam.MC.mouseHandler.ypos() / ((double) screenHeight / guiScreenHeight);

            // 设置颜色 (RGBA)
            float r = 1.0F, g = 1.0F, b = 1.0F, a = 1.0F;

            // 绘制选择框
            addLineVertex(bufferBuilder, startX, startY, r, g, b, a);  // 左上角
            // Each corner is repeated once so it closes one segment and opens the next.
            addLineVertex(bufferBuilder, endX, startY, r, g, b, a);    // 右上角
            addLineVertex(bufferBuilder, endX, startY, r, g, b, a);    // 右上角
            addLineVertex(bufferBuilder, endX, endY, r, g, b, a);      // 右下角
            addLineVertex(bufferBuilder, endX, endY, r, g, b, a);      // 右下角
            addLineVertex(bufferBuilder, startX, endY, r, g, b, a);    // 左下角
            addLineVertex(bufferBuilder, startX, endY, r, g, b, a);    // 左下角
            addLineVertex(bufferBuilder, startX, startY, r, g, b, a);  // 回到左上角

            // buildOrThrow ends the buffer and the draw uses the shader set above; blending is
            // turned off again afterwards.
            BufferUploader.drawWithShader(bufferBuilder.buildOrThrow());
            RenderSystem.disableBlend();
        }
    }

    /**
     * 添加一条线的顶点。
     */
    private static void addLineVertex(BufferBuilder bufferBuilder, double x, double y, float r, float g, float b, float a) {
        // Z is 0 because the box is drawn flat in screen space.
        bufferBuilder.addVertex((float) x, (float) y, 0).setColor(r, g, b, a);
    }

    public List<BlockEntity> getSelectedBlockEntities() {
        return selectedBlockEntities;
    }

    /**
     * Returns the live list, so callers that change it change the selection.
     */
    public List<Entity> getSelectedEntities() {
        return selectedEntities;
    }

    /**
     * Replaces the list reference itself; later changes made through either reference are shared.
     */
    public void setSelectedEntities(List<Entity> selectedEntities) {
        this.selectedEntities = selectedEntities;
    }

    /**
     * 归一化当前选中列表：骑乘在 BaseCombatEntity 载具上的实体替换为该载具，
     * 并去除已移除或重复的实体；列表有变化时同步到服务端。
     */
    public void normalizeMountedVehicleSelection() {
        // Nothing happens without a level or a selection, and no packet is sent.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || selectedEntities.isEmpty()) {
            return;
        }

        List<Entity> normalizedSelection = new ArrayList<>();
        Set<UUID> selectedIds = new LinkedHashSet<>();
        boolean changed = false;

        // Iterates over a copy because selectedEntities is cleared and refilled after the loop.
        for (Entity selectedEntity : new ArrayList<>(selectedEntities)) {
            if (selectedEntity == null || selectedEntity.isRemoved()) {
                changed = true;
                continue;
            }

            // A rider on a combat-unit vehicle is replaced by that vehicle, so commands go to the
            // vehicle.
            Entity resolvedEntity = resolveSelectedVehicleEntity(selectedEntity);
            if (resolvedEntity == null || resolvedEntity.isRemoved()) {
                changed = true;
                continue;
            }

            // When a rider is swapped for its vehicle, the rider's targets, patrol points and
            // bombard or unload positions move to the vehicle.
            if (resolvedEntity != selectedEntity) {
                changed = true;
                transferSelectionMetadata(selectedEntity, resolvedEntity);
            }

            // Two riders of one vehicle resolve to the same UUID; only the first is kept and the
            // change is still sent.
            if (!selectedIds.add(resolvedEntity.getUUID())) {
                changed = true;
                continue;
            }

            normalizedSelection.add(resolvedEntity);
            if (resolvedEntity instanceof BaseCombatEntity baseCombatEntity
                    && !patrolPointsMap.containsKey(baseCombatEntity)) {
                ClientPacketHandler.sendPatrolPointsRequestPacket(baseCombatEntity);
            }
        }

        // The server hears about the selection only when an entity was dropped, swapped or
        // deduplicated.
        if (!changed) {
            return;
        }

        // Cleared and refilled in place, so holders of the list reference see the new contents.
        selectedEntities.clear();
        selectedEntities.addAll(normalizedSelection);
        selectedBlockEntities.clear();
        // Unlike endSelection, this send does not filter by control.
        ClientPacketHandler.sendSelectionPacket(selectedEntities.stream()
                .map(Entity::getUUID)
                .collect(Collectors.toList()));
    }

    /**
     * Resolves only one step: the entity's direct vehicle, and only when it is a combat unit.
     */
    private Entity resolveSelectedVehicleEntity(Entity entity) {
        if (entity == null) {
            return null;
        }
        Entity vehicle = entity.getVehicle();
        if (vehicle instanceof BaseCombatEntity) {
            return vehicle;
        }
        return entity;
    }

    /**
     * Merges target sets and patrol point lists into whatever the vehicle already has; bombard and
     * unload positions, being single values, replace the vehicle's.
     */
    private void transferSelectionMetadata(Entity from, Entity to) {
        if (from == null || to == null || from == to) {
            return;
        }

        // remove takes the data away from the rider, so it lives only on the vehicle afterwards.
        CopyOnWriteArraySet<TargetInfo> targetInfos = combinedTargetMap.remove(from);
        if (targetInfos != null && !targetInfos.isEmpty()) {
            combinedTargetMap.computeIfAbsent(to, key -> new CopyOnWriteArraySet<>()).addAll(targetInfos);
        }

        CopyOnWriteArrayList<BlockPos> patrolPoints = patrolPointsMap.remove(from);
        if (patrolPoints != null && !patrolPoints.isEmpty()) {
            patrolPointsMap.computeIfAbsent(to, key -> new CopyOnWriteArrayList<>()).addAll(patrolPoints);
        }

        BlockPos bombardTarget = bombardTargetMap.remove(from);
        if (bombardTarget != null) {
            bombardTargetMap.put(to, bombardTarget);
        }

        BlockPos unloadTarget = unloadTargetMap.remove(from);
        if (unloadTarget != null) {
            unloadTargetMap.put(to, unloadTarget);
        }
    }

    // 保存当前选择快照
    public void saveSelectionSnapshot() {
        // Cleared even when the selection is empty, so saving an empty selection wipes the
        // previous snapshot.
        savedSelection.clear();
        if (selectedEntities.isEmpty()) return;

        // Only combat units are kept, each UUID once, in selection order.
        Set<UUID> unique = new LinkedHashSet<>();
        for (Entity entity : selectedEntities) {
            if (entity instanceof BaseCombatEntity) {
                unique.add(entity.getUUID());
            }
        }
        savedSelection.addAll(unique);
    }

    // 恢复之前保存的选择
    public void restoreSelectionSnapshot() {
        // Returns without changing the selection when no snapshot is held.
        if (savedSelection.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        Set<UUID> restoredIds = new LinkedHashSet<>();
        List<Entity> restored = new ArrayList<>();

        for (UUID uuid : savedSelection) {
            // Entities are looked up again by UUID, so units that unloaded or died since saving
            // are skipped.
            Entity entity = ClientPacketHandler.getEntityByUUID(uuid);
            // restoredIds.add comes last in the condition, so only UUIDs that pass every other
            // check are recorded, each at most once.
            if (entity instanceof BaseCombatEntity baseCombatEntity &&
                    hasControl(baseCombatEntity) &&
                    !(baseCombatEntity.getVehicle() instanceof MultiSeatVehicle) &&
                    restoredIds.add(uuid)) {
                restored.add(baseCombatEntity);
                if (!patrolPointsMap.containsKey(baseCombatEntity)) {
                    ClientPacketHandler.sendPatrolPointsRequestPacket(baseCombatEntity);
                }
            }
        }

        // Fully replaces the current selection with the restored units.
        selectedEntities.clear();
        selectedEntities.addAll(restored);
        selectedBlockEntities.clear();
        // Widening runs after the restore, so formation members that joined since saving are
        // selected too.
        expandSelectionByFormation();
        // 同步选择到服务器，保持服务端与客户端一致
        ClientPacketHandler.sendSelectionPacket(selectedEntities.stream()
                .filter(this::hasControl)
                .map(Entity::getUUID)
                .collect(Collectors.toList()));
        // 清空已使用的快照
        savedSelection.clear();
    }

    /**
     * Adds to the entity's set instead of replacing, so several move targets can be queued.
     */
    public void updateTargetPos(Entity entity, BlockPos targetPos) {
        TargetInfo targetInfo = new TargetInfo("target", targetPos, null);
        combinedTargetMap.computeIfAbsent(entity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    public void updateFormTargetPos(Entity entity, BlockPos targetPos) {
        TargetInfo targetInfo = new TargetInfo("formTarget", targetPos, null);
        combinedTargetMap.computeIfAbsent(entity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    public void updateAttackTargetPos(Entity entity, BlockPos targetPos) {
        TargetInfo targetInfo = new TargetInfo("attackTarget", targetPos, null);
        combinedTargetMap.computeIfAbsent(entity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }
    public void updateFormAttackTargetPos(Entity entity, BlockPos targetPos) {
        TargetInfo targetInfo = new TargetInfo("formAttackTarget", targetPos, null);
        combinedTargetMap.computeIfAbsent(entity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    /**
     * Clears both move kinds; the computeIfPresent function returning null removes the map entry
     * once the set is empty.
     */
    public void clearAllTargetPos(Entity entity) {
        combinedTargetMap.computeIfPresent(entity, (k, v) -> {
            v.removeIf(info -> "target".equals(info.getType()));
            v.removeIf(info -> "formTarget".equals(info.getType()));
            return v.isEmpty() ? null : v;
        });
    }

    public void clearAllAttackTargetPos(Entity entity) {
        combinedTargetMap.computeIfPresent(entity, (k, v) -> {
            v.removeIf(info -> "attackTarget".equals(info.getType()));
            v.removeIf(info -> "formAttackTarget".equals(info.getType()));
            return v.isEmpty() ? null : v;
        });
    }

    // 获取目标位置
    public Set<BlockPos> getTargetPos(Entity entity) {
        // Returns only "target" positions, not "formTarget" ones; an entity with no entry gives an
        // empty set.
        return combinedTargetMap.getOrDefault(entity, new CopyOnWriteArraySet<>()).stream()
                .filter(info -> "target".equals(info.getType()))
                .map(TargetInfo::getPosition)
                .collect(Collectors.toSet());
    }

    public Set<BlockPos> getAttackTargetPos(Entity entity) {
        return combinedTargetMap.getOrDefault(entity, new CopyOnWriteArraySet<>()).stream()
                .filter(info -> "attackTarget".equals(info.getType()))
                .map(TargetInfo::getPosition)
                .collect(Collectors.toSet());
    }

    /**
     * Copies the list first so the loop is not affected if the selection changes while it runs.
     */
    public void clearSelectedTargetPos() {
        for (Entity selectedEntity : new ArrayList<>(selectedEntities)) {
            clearAllTargetPos(selectedEntity);
        }
    }

    public void clearSelectedAttackTargetPos() {
        for (Entity selectedEntity : new ArrayList<>(selectedEntities)) {
            clearAllAttackTargetPos(selectedEntity);
        }
    }

    public Map<Entity, CopyOnWriteArraySet<TargetInfo>> getCombinedTargetMap() {
        return combinedTargetMap;
    }

    /**
     * Entity targets carry a null position and store the target entity instead.
     */
    public void updateTarget(Entity attacker, Entity target) {
        TargetInfo targetInfo = new TargetInfo("entityTarget", null, target);
        combinedTargetMap.computeIfAbsent(attacker, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    public void updateFollowTarget(Entity follower, Entity target) {
        TargetInfo targetInfo = new TargetInfo("followTarget", null, target);
        combinedTargetMap.computeIfAbsent(follower, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    public void clearAllTargets(Entity attacker) {
        combinedTargetMap.computeIfPresent(attacker, (k, v) -> {
            v.removeIf(info -> "entityTarget".equals(info.getType()));
            return v.isEmpty() ? null : v;
        });
    }

    /**
     * Collects the stored target entities of "entityTarget" records; positions are not part of the
     * result.
     */
    public Set<Entity> getTargets(Entity attacker) {
        return combinedTargetMap.getOrDefault(attacker, new CopyOnWriteArraySet<>()).stream()
                .filter(info -> "entityTarget".equals(info.getType()))
                .map(TargetInfo::getHywTarget)
                .collect(Collectors.toSet());
    }

    public void clearSelectedTargets() {
        for (Entity selectedEntity : new ArrayList<>(selectedEntities)) {
            clearAllTargets(selectedEntity);
        }
    }

    public void clearAllFollowTargets(Entity attacker) {
        combinedTargetMap.computeIfPresent(attacker, (k, v) -> {
            v.removeIf(info -> "followTarget".equals(info.getType()));
            return v.isEmpty() ? null : v;
        });
    }

    public void clearSelectedFollowTargets() {
        for (Entity selectedEntity : new ArrayList<>(selectedEntities)) {
            clearAllFollowTargets(selectedEntity);
        }
    }

    /**
     * 非队列模式下清除所有渲染
     */
    public static void clearAllRenderingIfNotQueued() {
        // Clears markers when queue mode is off, and also whenever the free camera is off, even in
        // queue mode.
        if (!HotKeyManager.getQueueMode() || !Freecam.isEnabled()) {
            ClearAllRendering();
        }
    }

    /**
     * Affects only entities currently selected; markers of unselected units stay.
     */
    public static void ClearAllRendering() {
        SelectionHandler.getInstance().clearSelectedNonPatrolTargets();
        SelectionHandler.getInstance().clearSelectedPatrolPoints();
    }

    /**
     * Covers every target kind except patrol points, which are cleared separately.
     */
    public void clearSelectedNonPatrolTargets() {
        clearSelectedTargets();
        clearSelectedTargetPos();
        clearSelectedAttackTargetPos();
        clearSelectedFollowTargets();
        clearSelectedBombardTargets();
        clearSelectedUnloadTargets();
    }

    /**
     * Static wrapper so callers without the instance can clear patrol points of selected units.
     */
    public static void clearPatrolPoints() {
        SelectionHandler.getInstance().clearSelectedPatrolPoints();
    }

    // 更新巡逻点
    public void updatePatrolPoint(Entity entity, BlockPos patrolPoint) {
        // Appends, so points keep the order they were added in.
        patrolPointsMap.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>()).add(patrolPoint);
    }

    // 清除巡逻点
    public void clearAllPatrolPoints(Entity entity) {
        // Removes the whole entry, so a later selection of this unit requests patrol points from
        // the server again.
        patrolPointsMap.remove(entity);
    }

    // 获取巡逻点
    public List<BlockPos> getPatrolPoints(Entity entity) {
        // For an entity without points this returns a new empty list that is not stored, so adding
        // to it has no effect on the map.
        return patrolPointsMap.getOrDefault(entity, new CopyOnWriteArrayList<>());
    }

    // 清除所有选中实体的巡逻点
    public void clearSelectedPatrolPoints() {
        for (Entity selectedEntity : new ArrayList<>(selectedEntities)) {
            clearAllPatrolPoints(selectedEntity);
        }
    }

    // 获取巡逻点表
    public Map<Entity, CopyOnWriteArrayList<BlockPos>> getPatrolPointsMap() {
        return patrolPointsMap;
    }

    // 选择所有同类实体
    public void selectAllEntitiesOfSameType(Entity referenceEntity) {
        // Same as the two-argument form with requireOnScreen set to true.
        List<Entity> entitiesToAdd = collectEntitiesOfSameType(referenceEntity, true);
        if (entitiesToAdd.isEmpty()) {
            return;
        }

        selectedEntities.addAll(entitiesToAdd);
        // In queue mode no patrol point requests are sent for the added units.
        if (!HotKeyManager.getQueueMode()) {
            for (Entity entity : entitiesToAdd) {
                if (!getInstance().getPatrolPointsMap().containsKey(entity)) {
                    ClientPacketHandler.sendPatrolPointsRequestPacket(entity);
                }
            }
        }
    }

    // 带参数的选择函数，允许控制是否检查屏幕范围
    public void selectAllEntitiesOfSameType(Entity referenceEntity, boolean requireOnScreen) {
        // Appends to the existing selection without widening it by formation.
        List<Entity> entitiesToAdd = collectEntitiesOfSameType(referenceEntity, requireOnScreen);
        if (entitiesToAdd.isEmpty()) {
            return;
        }

        selectedEntities.addAll(entitiesToAdd);
        if (!HotKeyManager.getQueueMode()) {
            for (Entity entity : entitiesToAdd) {
                if (!getInstance().getPatrolPointsMap().containsKey(entity)) {
                    ClientPacketHandler.sendPatrolPointsRequestPacket(entity);
                }
            }
        }
    }

    /**
     * Finds loaded entities of exactly the reference's class, plus horse riders of that class,
     * that are not yet selected and pass the ownership rule; with requireOnScreen they must also
     * fall within the full screen.
     */
    public List<Entity> collectEntitiesOfSameType(Entity referenceEntity, boolean requireOnScreen) {
        if (Minecraft.getInstance().level == null || referenceEntity == null) {
            return new ArrayList<>();
        }

        Minecraft mc = Minecraft.getInstance();
        // The drag box fields are reused for the on-screen test, so their current values are saved
        // first.
        double previousStartX = startX;
        double previousStartY = startY;
        double previousEndX = endX;
        double previousEndY = endY;
        // Setting the box to the whole window turns isEntityInSelectionBox into an on-screen test.
        if (requireOnScreen) {
            startX = 0;
            startY = 0;
            endX = mc.getWindow().getScreenWidth();
            endY = mc.getWindow().getScreenHeight();
        }

        // Keyed by UUID to keep the first occurrence and the order in which entities were found.
        LinkedHashMap<UUID, Entity> entitiesToAdd = new LinkedHashMap<>();
        try {
            // The level was already checked above; the assert has effect only when assertions are
            // enabled.
            assert mc.level != null;
            for (Entity entity : mc.level.entitiesForRendering()) {
                // Exact class match, so subclasses of the reference's class are not treated as the
                // same type.
                if (entity.getClass() == referenceEntity.getClass() && !selectedEntities.contains(entity)) {
                    if (entity instanceof BaseCombatEntity combatEntity
                            && referenceEntity instanceof BaseCombatEntity referenceCombatEntity) {
                        // Units in multi-seat vehicles are left out, as in box selection.
                        if (entity.getVehicle() instanceof MultiSeatVehicle) {
                            continue;
                        }
                        if (requireOnScreen && !isEntityInSelectionBox(entity, mc)) {
                            continue;
                        }
                        // Control is decided by the ownership rule below, not by hasControl, and
                        // no line-of-sight check is made.
                        if (isSameTypeSelectionCandidate(referenceCombatEntity, combatEntity)) {
                            entitiesToAdd.putIfAbsent(combatEntity.getUUID(), combatEntity);
                        }
                    }
                    // Same-class entities that are not combat units are skipped without looking at
                    // them as horses.
                    continue;
                }

                if (entity instanceof AbstractHorse horseEntity) {
                    Entity passenger = horseEntity.getFirstPassenger();
                    // The rider must be of the reference's class, not yet selected, and both must
                    // be combat units.
                    if (passenger != null && passenger.getClass() == referenceEntity.getClass()
                            && !selectedEntities.contains(passenger)
                            && passenger instanceof BaseCombatEntity combatPassenger
                            && referenceEntity instanceof BaseCombatEntity referenceCombatEntity) {
                        // As in box selection, the horse's bounding box stands in for the rider's.
                        if (requireOnScreen && !isEntityInSelectionBox(horseEntity, mc)) {
                            continue;
                        }
                        if (isSameTypeSelectionCandidate(referenceCombatEntity, combatPassenger)) {
                            entitiesToAdd.putIfAbsent(combatPassenger.getUUID(), combatPassenger);
                        }
                    }
                }
            }
        } finally {
            // Restored in finally so an exception mid-scan still leaves the drag box as it was.
            if (requireOnScreen) {
                startX = previousStartX;
                startY = previousStartY;
                endX = previousEndX;
                endY = previousEndY;
            }
        }

        return new ArrayList<>(entitiesToAdd.values());
    }

    /**
     * Pairs owned with owned and unowned with unowned: an owned reference accepts candidates whose
     * relation to the player is CONTROL; an unowned reference accepts only unowned candidates.
     */
    private boolean isSameTypeSelectionCandidate(BaseCombatEntity referenceEntity, BaseCombatEntity candidateEntity) {
        UUID referenceUUID = referenceEntity.getOwnerUUID();
        UUID candidateUUID = candidateEntity.getOwnerUUID();

        // The reference's owner is not compared with the candidate's; only the candidate's
        // relation to the player decides.
        if (referenceUUID != null) {
            return ClientRelationHelper.getInstance().getRelationWithPlayer(candidateEntity) == RelationSystem.RelationType.CONTROL;
        }
        return candidateUUID == null;
    }

    // 核心过滤：摄像机到实体眼睛位置的视线被固体方块阻挡时返回true
    private boolean isEntityObstructed(Entity entity, Minecraft mc) {
        // Only combat units are tested; anything else counts as visible.
        if (!(entity instanceof BaseCombatEntity)) return false;

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        Vec3 entityPos = entity.getEyePosition(); // 使用眼睛位置进行射线检测

        // The free camera entity serves as the clip context; without one the unit counts as
        // visible.
        Entity contextEntity = Freecam.getFreeCamera();
        if (contextEntity == null) {
            return false;
        }
        // 固体阻挡检测
        return isBlockedBySolidExceptFoliage(mc, cameraPos, entityPos, contextEntity);
    }

    // 检测被固体区块阻挡，但忽略叶子和木头
    private boolean isBlockedBySolidExceptFoliage(Minecraft mc, Vec3 start, Vec3 end, Entity contextEntity) {
        // The ray runs from the camera to the unit's eye position, and its start moves forward
        // each time it passes a leaf or log block.
        Vec3 rayStart = start;
        Vec3 rayDir = end.subtract(start);

        // Caps how many leaf or log blocks the ray may pass through; after 64 of them the unit is
        // treated as visible.
        final int maxRayCasts = 64;          // 抗超厚叶子链
        final double EPS = 1e-6;

        // Each pass clips from the current start to the fixed end point, so the ray keeps its
        // first direction.
        for (int i = 0; i < maxRayCasts; i++) {
            // Collider shapes are used and fluids are ignored, so water and lava never block the
            // view.
            BlockHitResult hit = mc.level.clip(new ClipContext(
                    rayStart,
                    end,
                    ClipContext.Block.COLLIDER,  // 按方块碰撞箱检测
                    ClipContext.Fluid.NONE,      // 完全忽略液体流体
                    contextEntity
            ));

            // A miss means no block lies between the current start and the eye, so the unit is
            // visible.
            if (hit.getType() == HitResult.Type.MISS) {
                return false; // 视线到达目标，确认可见
            }

            BlockState state = mc.level.getBlockState(hit.getBlockPos());

            // Any hit block other than leaves or logs stops the search at once and counts as
            // blocked.
            if (!shouldIgnoreBlockForSelection(state)) {
                return true; // 视线被阻挡（非叶子或木头），确认不可见
            }

            // 继续推进射线
            Vec3 hitPoint = hit.getLocation();
            // Direction of the original camera-to-eye ray, used to step past the exit point.
            Vec3 dirNorm  = rayDir.normalize();
            // Each step moves the start 0.01 blocks past the point where the ray leaves the
            // ignored leaf or log block, along the original ray, so the next clip begins beyond
            // that block instead of hitting the same block again.
            Vec3 exitPoint = new AABB(hit.getBlockPos()).clip(end, hitPoint).orElse(end);
            // The ray is clipped backwards from the end to the hit point against the unit cube of
            // the hit block to find where it leaves that block, then moved 0.01 further. Entering
            // block x 10 to 11 moving +x at x=10.3 gives an exit at 11 and a new start at 11.01.
            rayStart = exitPoint.add(dirNorm.scale(0.01));

            // Squared distance under 1e-6 means the start is within 0.001 blocks of the eye, so
            // nothing is left to check.
            if (rayStart.distanceToSqr(end) < EPS) return false;
        }
        // Running out of steps is treated as visible, not blocked.
        return false;
    }

    /**
     * Uses the standard leaves and logs block tags, so any block in those tags is seen through.
     */
    private boolean shouldIgnoreBlockForSelection(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
    }

    // 获取所有轰炸目标
    public Map<Entity, BlockPos> getBombardTargetMap() {
        return bombardTargetMap;
    }

    // 更新轰炸目标 - 单一模式
    public void updateBombardTarget(Entity entity, BlockPos bombardTarget) {
        // Only entities that can attack positions take a bombard target; for others the call does
        // nothing.
        if (entity instanceof PositionAttackable) {
            bombardTargetMap.put(entity, bombardTarget);
            // 由于互斥性，清除卸载目标
            unloadTargetMap.remove(entity);
        }
    }

    // 获取轰炸目标 - 单一模式
    public BlockPos getBombardTarget(Entity entity) {
        // Null when no bombard target is set.
        return bombardTargetMap.get(entity);
    }

    // 清除特定实体的轰炸目标
    public void clearBombardTarget(Entity entity) {
        bombardTargetMap.remove(entity);
    }

    // 清除所有选中实体的轰炸目标
    public void clearSelectedBombardTargets() {
        // Only position-attacking units are checked, since only they can hold a bombard target.
        for (Entity entity : new ArrayList<>(selectedEntities)) {
            if (entity instanceof PositionAttackable) {
                clearBombardTarget(entity);
            }
        }
    }
    /**
     * 选择所有可见的、可控制的实体
     * 相当于需要选择方形覆盖整个屏幕范围
     * 计算所有实体是否在屏幕范围内，可控制的，加入选择列表
     */
    public int selectAllControllableEntities() {
        // Returns 0 with no change when there is no level or player.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return 0;
        }

        // 保存原始选择框坐标
        double previousStartX = startX;
        // The drag box is reused for the on-screen test, so its corners are saved and put back in
        // finally.
        double previousStartY = startY;
        double previousEndX = endX;
        double previousEndY = endY;

        // 设置选择框覆盖整个屏幕
        startX = 0;
        // Setting the box to the whole window makes isEntityInSelectionBox a test for being at
        // least partly on screen.
        startY = 0;
        endX = mc.getWindow().getScreenWidth();
        endY = mc.getWindow().getScreenHeight();

        Set<UUID> selectedIds = new LinkedHashSet<>();
        List<Entity> newSelection = new ArrayList<>();

        // The try ensures the box is restored even if a lookup or packet send throws.
        try {
            // 遍历所有渲染实体
            for (Entity entity : mc.level.entitiesForRendering()) {
                // Unlike box selection, no line-of-sight check is made, so units behind walls are
                // included when on screen.
                if (entity instanceof BaseCombatEntity baseCombatEntity) {
                    // 判断可控制权限
                    if (!hasControl(baseCombatEntity)) {
                        continue;
                    }

                    if (baseCombatEntity.getVehicle() instanceof MultiSeatVehicle) {
                        continue;
                    }

                    // 确保包围盒在屏幕范围内
                    if (!isEntityInSelectionBox(baseCombatEntity, mc)) {
                        continue;
                    }

                    // The UUID set keeps a unit from being added twice if it is reached both
                    // directly and as a horse rider.
                    if (selectedIds.add(baseCombatEntity.getUUID())) {
                        newSelection.add(baseCombatEntity);
                        // 需要时请求巡逻点
                        if (!patrolPointsMap.containsKey(baseCombatEntity)) {
                            ClientPacketHandler.sendPatrolPointsRequestPacket(baseCombatEntity);
                        }
                    }
                    continue;
                }

                // 检查骑乘的实体（如马匹）
                if (entity instanceof AbstractHorse horseEntity) {
                    // Riders are found through their horse and tested with the horse's bounding
                    // box, as in box selection.
                    Entity passenger = horseEntity.getFirstPassenger();
                    if (passenger instanceof BaseCombatEntity combatPassenger) {
                        if (!hasControl(combatPassenger)) {
                            continue;
                        }

                        if (passenger.getVehicle() instanceof MultiSeatVehicle) {
                            continue;
                        }

                        // 检查包围盒是否在屏幕范围内
                        if (!isEntityInSelectionBox(horseEntity, mc)) {
                            // The rider is added after its horse passes the screen test; its own
                            // bounding box is not checked.
                            continue;
                        }

                        if (selectedIds.add(combatPassenger.getUUID())) {
                            newSelection.add(combatPassenger);
                            if (!patrolPointsMap.containsKey(combatPassenger)) {
                                ClientPacketHandler.sendPatrolPointsRequestPacket(combatPassenger);
                            }
                        }
                    }
                }
            }

            // 覆盖当前选中列表
            selectedEntities.clear();
            // The whole selection is replaced, not appended to, and block entity selection is
            // dropped.
            selectedEntities.addAll(newSelection);
            selectedBlockEntities.clear();

            // Formation widening can add off-screen members after the on-screen scan.
            expandSelectionByFormation();

            // 同步到服务端
            ClientPacketHandler.sendSelectionPacket(selectedEntities.stream()
                    .filter(this::hasControl)
                    .map(Entity::getUUID)
                    .collect(Collectors.toList()));

            // The count covers only units found on screen, not members added by formation
            // widening.
            return newSelection.size();
        } finally {
            // 恢复选择框
            startX = previousStartX;
            // Put back even on the normal return path, so a drag in progress keeps its corners.
            startY = previousStartY;
            endX = previousEndX;
            endY = previousEndY;
        }
    }
    // 获取所有卸载目标
    public Map<Entity, BlockPos> getUnloadTargetMap() {
        return unloadTargetMap;
    }

    // 更新卸载目标 - 单一模式
    public void updateUnloadTarget(Entity entity, BlockPos unloadTarget) {
        // Only entities that can unload passengers take an unload target; setting one removes any
        // bombard target, as updateBombardTarget does the reverse.
        if (entity instanceof UnloadPassengerable) {
            unloadTargetMap.put(entity, unloadTarget);
            // 由于互斥性，清除轰炸目标
            bombardTargetMap.remove(entity);
        }
    }

    // 获取卸载目标 - 单一模式
    public BlockPos getUnloadTarget(Entity entity) {
        // Null when no unload target is set.
        return unloadTargetMap.get(entity);
    }

    // 清除特定实体的卸载目标
    public void clearUnloadTarget(Entity entity) {
        unloadTargetMap.remove(entity);
    }

    // 清除所有选中实体的卸载目标
    public void clearSelectedUnloadTargets() {
        // Only units that can unload passengers are checked, since only they can hold an unload
        // target.
        for (Entity entity : new ArrayList<>(selectedEntities)) {
            if (entity instanceof UnloadPassengerable) {
                clearUnloadTarget(entity);
            }
        }
    }
}
