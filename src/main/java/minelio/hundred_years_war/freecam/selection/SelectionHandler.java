/*
 * Tracks a screen-space drag rectangle and turns it into a list of selected BaseCombatEntity
 * instances, including those riding a class_1496. It also keeps per-entity command data on the
 * client: typed targets, ordered patrol points and bombard positions. A drag runs startSelection,
 * then repeated updateSelection calls, then endSelection, which sends the UUIDs of controllable
 * selected entities through ClientPacketHandler. Hit testing projects each bounding box through a
 * view matrix built from the camera and the game projection, then compares the projected corners,
 * corner rays and box edges with the rectangle. The clear methods act only on entities in the
 * current selection, and all state lives on one lazily created instance.
 */
package minelio.hundred_years_war.freecam.selection;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1496;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.freecam.mixins.GameRendererAccessor;
import minelio.hundred_years_war.network.ClientPacketHandler;
import minelio.hundred_years_war.utils.ClientRelationHelper;
import minelio.hundred_years_war.utils.RelationSystem;

/**
 * Drag coordinates are in the pixel space of method_4480 and method_4507, the same space
 * worldToScreen produces, so projected points and the rectangle can be compared directly.
 */
@Environment(EnvType.CLIENT)
public class SelectionHandler {
    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static SelectionHandler instance;
    private boolean isSelecting = false;
    /**
     * Start is the press point and end the latest stored drag point; they may be in any order,
     * because the hit test sorts them into min and max before use.
     */
    private double startX, startY, endX, endY;
    /**
     * Package-private and replaceable through setSelectedEntities; the getter hands out this live
     * list, so outside edits change the selection directly.
     */
    List<class_1297> selectedEntities = new ArrayList<>();
    List<class_2586> selectedBlockEntities = new ArrayList<>();

    /**
     * Each entity maps to a set of TargetInfo tagged by a type string ("target", "formTarget",
     * "attackTarget", "formAttackTarget", "entityTarget", "followTarget"); the clear methods drop
     * the key once its set is empty.
     */
    private final Map<class_1297, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = new ConcurrentHashMap<>();
    /**
     * Patrol points keep insertion order and allow repeats; whether a key is present also decides
     * whether points get requested from the server for that entity.
     */
    private final Map<class_1297, CopyOnWriteArrayList<class_2338>> patrolPointsMap = new ConcurrentHashMap<>();

    /**
     * One position per bombard unit; a new target overwrites the previous one.
     */
    private final Map<class_1297, class_2338> bombardTargetMap = new ConcurrentHashMap<>();

    private SelectionHandler() {
    }

    /**
     * The first call creates the instance and later calls return the same one.
     */
    public static SelectionHandler getInstance() {
        if (instance == null) {
            instance = new SelectionHandler();
        }
        return instance;
    }

    /**
     * Both corners start at the press point, so the first hit test uses a zero-size rectangle,
     * which can still select an entity whose box is hit by the corner ray through that point.
     */
    public void startSelection(double x, double y) {
        this.startX = x;
        this.startY = y;
        this.endX = x;
        this.endY = y;
        this.isSelecting = true;
        updateSelection(x, y);
    }

    public void updateSelection(double x, double y) {
        // The hit test runs before the new point is stored, so each call selects against the
        // rectangle from the previous point; e.g. after startSelection(100,100),
        // updateSelection(300,300) still tests the 100..100 rectangle, and only the next update
        // uses 300.
        updateSelectedEntities();

        this.endX = x;
        this.endY = y;
    }

    public boolean hasSelectedEntities(){
        return !selectedEntities.isEmpty();
    }

    public void updateSelectedEntities() {
        // Does nothing when no drag is active or field_1687 is null.
        if (!isSelecting || class_310.method_1551().field_1687 == null) return;

        class_310 mc = class_310.method_1551();

        // Remove entities from selection that are no longer within the selection box
        List<class_1297> entitiesToRemove = new ArrayList<>();
        // In queue mode (HotKeyManager.getQueueMode) nothing is dropped, so a drag only adds to
        // the selection; otherwise anything whose box left the rectangle is removed. Removals are
        // collected first because removing inside the for-each loop would throw
        // ConcurrentModificationException.
        for (class_1297 entity : selectedEntities) {
            if (!isEntityInSelectionBox(entity, mc) && !HotKeyManager.getQueueMode()) {
                entitiesToRemove.add(entity);
            }
        }
        selectedEntities.removeAll(entitiesToRemove);

        // Now, handle new entities and combat system logic
        for (class_1297 entity : mc.field_1687.method_18112()) {
            // A rider is tested against its horse's bounding box and its own obstruction, but the
            // rider itself is what gets stored in the selection.
            if (entity instanceof BaseCombatEntity && !selectedEntities.contains(entity)) {
                // Handle non-mounted BaseCombatEntity
                if (isEntityInSelectionBox(entity, mc)) {
                    // Besides lying in the rectangle, a candidate must pass hasControl and have a
                    // clear ray from the camera.
                    if (hasControl(entity) && !isEntityObstructed(entity, mc) && !selectedEntities.contains(entity)) {
                        selectedEntities.add(entity);

                        // Patrol points are requested only while patrolPointsMap has no key for
                        // this entity, so re-selecting an entity does not send the request again.
                        if (!SelectionHandler.getInstance().getPatrolPointsMap().containsKey(entity)) {
                            ClientPacketHandler.sendPatrolPointsRequestPacket(entity);
                        }
                    }
                }
            } else if (entity instanceof class_1496 horseEntity) {
                // Only the passenger returned by method_31483 is considered; a class_1496 whose
                // passenger is not a BaseCombatEntity is skipped.
                class_1297 passenger = horseEntity.method_31483();
                if (passenger instanceof BaseCombatEntity combatEntity) {
                    if (!selectedEntities.contains(combatEntity)) {
                        // If the horse itself is in the selection box
                        if (isEntityInSelectionBox(horseEntity, mc)) {
                            if (hasControl(combatEntity) && !isEntityObstructed(combatEntity, mc) && !selectedEntities.contains(combatEntity)) {
                                selectedEntities.add(combatEntity);

                                if (!SelectionHandler.getInstance().getPatrolPointsMap().containsKey(combatEntity)) {
                                    ClientPacketHandler.sendPatrolPointsRequestPacket(combatEntity);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Check and restore puppet selection if necessary
        ClientPuppetStateHandler.checkAndRestorePuppetSelection();
    }



    /**
     * Rejects the box if any corner is behind the camera. Otherwise it accepts when all eight
     * projected corners are inside the rectangle, when a ray through a rectangle corner hits the
     * box, or when a projected box edge crosses a rectangle side. The ray test catches a small
     * rectangle drawn entirely inside a large on-screen box, where no box corner or edge reaches
     * the rectangle.
     */
    private boolean isEntityInSelectionBox(class_1297 entity, class_310 mc) {
        class_238 boundingBox = entity.method_5829();
        // The eight corners are every combination of the box's two x, two y and two z bounds;
        // indices 0–3 share one z bound and 4–7 the other, which the edges table below relies on.
        class_243[] vertices = new class_243[]{
                new class_243(boundingBox.field_1323, boundingBox.field_1322, boundingBox.field_1321),
                new class_243(boundingBox.field_1320, boundingBox.field_1322, boundingBox.field_1321),
                new class_243(boundingBox.field_1320, boundingBox.field_1325, boundingBox.field_1321),
                new class_243(boundingBox.field_1323, boundingBox.field_1325, boundingBox.field_1321),
                new class_243(boundingBox.field_1323, boundingBox.field_1322, boundingBox.field_1324),
                new class_243(boundingBox.field_1320, boundingBox.field_1322, boundingBox.field_1324),
                new class_243(boundingBox.field_1320, boundingBox.field_1325, boundingBox.field_1324),
                new class_243(boundingBox.field_1323, boundingBox.field_1325, boundingBox.field_1324)
        };

        Matrix4f viewMat = buildViewMatrix(mc.field_1773.method_19418());
        for (class_243 vertex : vertices) {
            Vector4f viewPos = new Vector4f((float) vertex.field_1352, (float) vertex.field_1351, (float) vertex.field_1350, 1.0f);
            viewPos.mul(viewMat);
            // The camera looks down negative z in view space, so a positive z is behind it; one
            // such corner rejects the entity, since projecting a point behind the camera would
            // mirror it across the screen.
            if (viewPos.z > 0) {
                return false;
            }
        }

        double[][] screenCoords = new double[8][2];
        for (int i = 0; i < 8; i++) {
            screenCoords[i] = worldToScreen(vertices[i].field_1352, vertices[i].field_1351, vertices[i].field_1350, mc);
        }

        // Sorting the corners lets the drag go in any direction; e.g. start (300, 200) and end
        // (100, 50) give x from 100 to 300 and y from 50 to 200.
        double minX = Math.min(startX, endX);
        double maxX = Math.max(startX, endX);
        double minY = Math.min(startY, endY);
        double maxY = Math.max(startY, endY);

        boolean allVerticesInside = true;
        for (double[] screenPos : screenCoords) {
            if (screenPos[0] < minX || screenPos[0] > maxX || screenPos[1] < minY || screenPos[1] > maxY) {
                allVerticesInside = false;
                break;
            }
        }

        // Full containment is the common case and skips the ray casts and edge tests.
        if (allVerticesInside) {
            return true;
        }

        double[][] selectionBoxCorners = new double[][]{
                {minX, minY},
                {maxX, minY},
                {maxX, maxY},
                {minX, maxY}
        };

        // screenToWorld returns a unit direction, so each corner's ray from the camera, long
        // enough to pass the farthest box corner, is tested against the box.
        class_243 cameraPos = mc.field_1773.method_19418().method_19326();
        double reach = 0.0;
        for (class_243 vertex : vertices) {
            reach = Math.max(reach, cameraPos.method_1022(vertex));
        }
        for (double[] corner : selectionBoxCorners) {
            class_243 direction = screenToWorld(corner[0], corner[1], mc);
            // method_992 gives a present result only when the segment from the camera to reach
            // times the unit direction enters the box.
            if (boundingBox.method_992(cameraPos, cameraPos.method_1019(direction.method_1021(reach))).isPresent()) {
                return true;
            }
        }

        // The first four pairs outline the face of vertices 0–3, the next four the face of 4–7,
        // and the last four join matching corners, giving all twelve box edges.
        int[][] edges = new int[][]{
                {0, 1}, {1, 2}, {2, 3}, {3, 0},
                {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}
        };

        for (int[] edge : edges) {
            double[] start = screenCoords[edge[0]];
            double[] end = screenCoords[edge[1]];

            // Catches boxes that only partly overlap the rectangle, where not every projected
            // corner is inside and no corner ray hits the box.
            if (lineIntersectsRect(start[0], start[1], end[0], end[1], minX, minY, maxX, maxY)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tests the segment against each of the rectangle's four sides in turn; a segment lying wholly
     * inside crosses none and returns false, a case the containment test above already handles.
     */
    private boolean lineIntersectsRect(double x1, double y1, double x2, double y2, double minX, double minY, double maxX, double maxY) {
        return lineIntersectsLine(x1, y1, x2, y2, minX, minY, maxX, minY) ||
                lineIntersectsLine(x1, y1, x2, y2, maxX, minY, maxX, maxY) ||
                lineIntersectsLine(x1, y1, x2, y2, maxX, maxY, minX, maxY) ||
                lineIntersectsLine(x1, y1, x2, y2, minX, maxY, minX, minY);
    }

    /**
     * Two segments cross when each one's endpoints lie on opposite sides of the other's line, so
     * both sign products must be negative; because the test is strict, touching at an endpoint or
     * overlapping collinearly counts as no crossing.
     */
    private boolean lineIntersectsLine(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        double det1 = det(x1, y1, x2, y2, x3, y3);
        double det2 = det(x1, y1, x2, y2, x4, y4);
        double det3 = det(x3, y3, x4, y4, x1, y1);
        double det4 = det(x3, y3, x4, y4, x2, y2);

        return (det1 * det2 < 0) && (det3 * det4 < 0);
    }

    /**
     * Twice the signed area of the triangle of the three points; its sign tells which side of the
     * line through the first two points the third lies on. E.g. with (0,0) and (2,0), the point
     * (1,1) gives 2 and (1,-1) gives -2, so a segment between those points crosses the line.
     */
    private double det(double x1, double y1, double x2, double y2, double x3, double y3) {
        return (x1 - x3) * (y2 - y3) - (y1 - y3) * (x2 - x3);
    }

    private double[] worldToScreen(double worldX, double worldY, double worldZ, class_310 mc) {
        class_4184 camera = mc.field_1773.method_19418();
        GameRendererAccessor accessor = (GameRendererAccessor) class_310.method_1551().field_1773;
        // The field of view is obtained through GameRendererAccessor with 1.0f and true, and is
        // passed to method_22973 to build the projection matrix.
        double fov = accessor.invokeGetFov(camera, 1.0f, true);
        Matrix4f projMat = mc.field_1773.method_22973(fov);
        Matrix4f viewMat = buildViewMatrix(camera);

        Vector4f worldCoords = new Vector4f((float) worldX, (float) worldY, (float) worldZ, 1.0f);
        // View first, then projection: JOML's Vector4f.mul(Matrix4f) replaces the vector with the
        // matrix times the vector, so this order yields projection times view times point.
        worldCoords.mul(viewMat);
        worldCoords.mul(projMat);

        // Dividing by w gives normalized device coordinates in -1..1 for visible points; a zero w
        // is left undivided to avoid infinities.
        if (worldCoords.w() != 0.0f) {
            worldCoords.mul(1.0f / worldCoords.w()); // Perspective divide
        }

        int width = mc.method_22683().method_4480();
        int height = mc.method_22683().method_4507();
        // Maps NDC to pixels with y flipped, since screen y grows downward; e.g. with a width of
        // 1920, NDC x 0.5 gives (1.5 / 2) * 1920 = 1440, and NDC y 1 gives screen y 0.
        double screenX = (worldCoords.x() + 1.0) / 2.0 * width;
        double screenY = (1.0 - worldCoords.y()) / 2.0 * height;

        return new double[]{screenX, screenY};
    }

    /**
     * Built afresh from the camera on each call. JOML's rotate and translate multiply on the
     * right, so a point is first shifted by minus the camera position, then turned by the yaw,
     * then by the pitch.
     */
    private static Matrix4f buildViewMatrix(class_4184 camera) {
        Matrix4f viewMatrix = new Matrix4f().identity();

        // Rotate using pitch and yaw
        viewMatrix.rotateX((float) Math.toRadians(camera.method_19329()));
        viewMatrix.rotateY((float) Math.toRadians(camera.method_19330() + 180.0f));

        // Translate to camera position
        viewMatrix.translate((float) -camera.method_19326().field_1352, (float) -camera.method_19326().field_1351, (float) -camera.method_19326().field_1350);

        return viewMatrix;
    }

    /**
     * Builds the unit direction of the ray from the camera through a pixel, reversing
     * worldToScreen: pixel to NDC, then the inverse projection, then the inverse view with w set
     * to 0 so the camera translation drops out.
     */
    public class_243 screenToWorld(double screenX, double screenY, class_310 mc) {
        // 获取屏幕宽度和高度
        int width = mc.method_22683().method_4480();
        int height = mc.method_22683().method_4507();

        // 将屏幕坐标转换为NDC坐标（归一化设备坐标，范围从-1到1）
        double normX = (2.0 * screenX / width) - 1.0;
        // E.g. the centre of a 1920 by 1080 window gives normX = 2*960/1920 - 1 = 0 and normY = 1
        // - 2*540/1080 = 0, so the ray runs straight along the view direction.
        double normY = 1.0 - (2.0 * screenY / height);

        // 获取当前相机的投影矩阵
        Matrix4f projMat = mc.field_1773.method_22973((float) ((GameRendererAccessor) mc.field_1773).invokeGetFov(mc.field_1773.method_19418(), 1.0f, true));
        projMat.invert();

        // 将NDC坐标转换为裁剪空间坐标
        Vector4f clipCoords = new Vector4f((float) normX, (float) normY, -1.0f, 1.0f);
        // NDC z of -1 is the near plane in the OpenGL convention, so the unprojected point lies on
        // that plane.
        clipCoords.mul(projMat);

        // 将裁剪空间坐标转换为视图空间坐标
        Vector4f worldCoords = new Vector4f(clipCoords.x, clipCoords.y, -1.0f, 0.0f); // z为-1表示向相机方向

        // 获取相机的视图矩阵
        Matrix4f viewMat = buildViewMatrix(mc.field_1773.method_19418());
        // With w at 0, the inverted view matrix applies only its rotation, turning the view-space
        // direction into a world-space one.
        viewMat.invert();

        // 将视图空间坐标转换为世界坐标
        worldCoords.mul(viewMat);

        // 计算方向向量
        class_243 directionVector = new class_243(worldCoords.x, worldCoords.y, worldCoords.z).method_1029();

        return directionVector;
    }

    /**
     * Ends the drag but keeps selectedEntities; the list is filtered through hasControl again
     * before the method_5667 UUIDs are sent, so only entities controllable at this moment reach
     * the packet.
     */
    public void endSelection() {
        isSelecting = false;

        List<UUID> selectedEntityIds = selectedEntities.stream()
                .filter(this::hasControl)
                .map(class_1297::method_5667)
                .collect(Collectors.toList());

        ClientPacketHandler.sendSelectionPacket(selectedEntityIds);
    }

    /**
     * Grants control in three cases: the local player field_1724 returns true from method_7337,
     * the method_6139 owner UUID equals the player's method_5667, or the owner is set and
     * ClientRelationHelper reports RelationType.CONTROL. An entity with a null owner, or any
     * entity that is not a BaseCombatEntity, passes only through the first case.
     */
    public boolean hasControl(class_1297 entity) {
        class_1657 player = class_310.method_1551().field_1724;
        if (player.method_7337()) {
            return true;
        }

        if (entity instanceof BaseCombatEntity combatEntity) {
            UUID entityOwnerUUID = combatEntity.method_6139();

            if (entityOwnerUUID != null && entityOwnerUUID.equals(player.method_5667())) {
                return true;
            }

            ClientRelationHelper relationHelper = ClientRelationHelper.getInstance();

            if (entityOwnerUUID != null && relationHelper.getRelationWithPlayer(entity) == RelationSystem.RelationType.CONTROL) {
                return true;
            }

            return false;
        }

        // Non-combat entities are not controlled by the player
        return false;
    }

    public boolean isSelecting() {
        return isSelecting;
    }

    public void setSelecting(boolean selecting) {
        isSelecting = selecting;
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

    // Method to render the selection box on 2D GUI
    public void renderSelectionBox() {
        // Draws only during a drag; the start is the stored press point, but the end is read live
        // from the cursor field_1729, not from endX and endY.
        if (getInstance().isSelecting()) {
            RenderSystem.setShader(class_757::method_34540);

            // 启用Alpha混合，以确保透明度
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();

            // 使用Tesselator和BufferBuilder绘制选择框
            class_289 tesselator = class_289.method_1348();
            class_287 bufferBuilder = tesselator.method_1349();
            bufferBuilder.method_1328(class_293.class_5596.field_29344, class_290.field_1576);

            int screenWidth = Freecam.MC.method_22683().method_4480();
            int screenHeight = Freecam.MC.method_22683().method_4507();

            int guiScreenWidth = Freecam.MC.method_22683().method_4486();
            int guiScreenHeight = Freecam.MC.method_22683().method_4502();

            // Converts pixel positions to GUI coordinates by dividing by the pixel-to-GUI ratio;
            // e.g. a 1920-wide window with a 960-wide GUI has a ratio of 2, so a press at x 400 is
            // drawn at 200. These locals shadow the fields of the same name.
            double startX = getInstance().getStartX() / ((double) screenWidth / guiScreenWidth);
            double startY = getInstance().getStartY() / ((double) screenHeight / guiScreenHeight);

            double endX = Freecam.MC.field_1729.method_1603() / ((double) screenWidth / guiScreenWidth);
            double endY = Freecam.MC.field_1729.method_1604() / ((double) screenHeight / guiScreenHeight);

            // All four components at 1.0 give an opaque white outline. Vertices are emitted in
            // pairs, one pair per side, so the eight vertices below form the four separate
            // segments of the rectangle.
            float r = 1.0f; // 红色分量
            float g = 1.0f; // 绿色分量
            float b = 1.0f; // 蓝色分量
            float a = 1.0f; // Alpha分量

            // 绘制矩形的四个边
            bufferBuilder.method_22912(startX, startY, 0.0).method_22915(r, g, b, a).method_1344(); // 左上角到右上角
            bufferBuilder.method_22912(endX, startY, 0.0).method_22915(r, g, b, a).method_1344();

            bufferBuilder.method_22912(endX, startY, 0.0).method_22915(r, g, b, a).method_1344(); // 右上角到右下角
            bufferBuilder.method_22912(endX, endY, 0.0).method_22915(r, g, b, a).method_1344();

            bufferBuilder.method_22912(endX, endY, 0.0).method_22915(r, g, b, a).method_1344(); // 右下角到左下角
            bufferBuilder.method_22912(startX, endY, 0.0).method_22915(r, g, b, a).method_1344();

            bufferBuilder.method_22912(startX, endY, 0.0).method_22915(r, g, b, a).method_1344(); // 左下角到左上角
            bufferBuilder.method_22912(startX, startY, 0.0).method_22915(r, g, b, a).method_1344();

            // Blending is enabled only around this draw and is disabled right after it, so later
            // drawing is not affected.
            tesselator.method_1350();

            // 禁用混合模式，恢复默认渲染状态
            RenderSystem.disableBlend();
        }
    }

    public List<class_2586> getSelectedBlockEntities() {
        return selectedBlockEntities;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<class_1297> getSelectedEntities() {
        return selectedEntities;
    }

    /**
     * Replaces the list reference; later updates and the clear loops act on the list passed in.
     */
    public void setSelectedEntities(List<class_1297> selectedEntities) {
        this.selectedEntities = selectedEntities;
    }

    /**
     * The four position updates differ only in their type tag; entries accumulate in the set
     * rather than replace one another, so an entity can hold several positions of one type until a
     * clear method removes them.
     */
    public void updateTargetPos(class_1297 hywEntity, class_2338 target) {
        TargetInfo targetInfo = new TargetInfo("target", target, null);
        combinedTargetMap.computeIfAbsent(hywEntity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    public void updateFormTargetPos(class_1297 hywEntity, class_2338 target) {
        TargetInfo targetInfo = new TargetInfo("formTarget", target, null);
        combinedTargetMap.computeIfAbsent(hywEntity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    public void updateAttackTargetPos(class_1297 hywEntity, class_2338 target) {
        TargetInfo targetInfo = new TargetInfo("attackTarget", target, null);
        combinedTargetMap.computeIfAbsent(hywEntity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    public void updateFormAttackTargetPos(class_1297 hywEntity, class_2338 target) {
        TargetInfo targetInfo = new TargetInfo("formAttackTarget", target, null);
        combinedTargetMap.computeIfAbsent(hywEntity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    // 清空所有Target相关数据
    public void clearAllTargetPos(class_1297 hywEntity) {
        // Removes both "target" and "formTarget" entries; returning null from the remapping
        // function makes ConcurrentHashMap drop the key, so an entity with no entries left has no
        // key at all.
        combinedTargetMap.computeIfPresent(hywEntity, (k, v) -> {
            v.removeIf(info -> "target".equals(info.getType()));
            v.removeIf(info -> "formTarget".equals(info.getType()));
            return v.isEmpty() ? null : v;
        });
    }

    // 清空所有AttackTarget相关数据
    public void clearAllAttackTargetPos(class_1297 hywEntity) {
        // Same pattern for "attackTarget" and "formAttackTarget", leaving other types such as
        // "target" or "entityTarget" in place.
        combinedTargetMap.computeIfPresent(hywEntity, (k, v) -> {
            v.removeIf(info -> "attackTarget".equals(info.getType()));
            v.removeIf(info -> "formAttackTarget".equals(info.getType()));
            return v.isEmpty() ? null : v;
        });
    }

    // 获取Target相关数据
    public Set<class_2338> getTargetPos(class_1297 hywEntity) {
        // A missing entity yields an empty set without adding a key; only "target" entries are
        // returned, so "formTarget" positions are reachable only through getCombinedTargetMap.
        return combinedTargetMap.getOrDefault(hywEntity, new CopyOnWriteArraySet<>())
                .stream()
                .filter(info -> "target".equals(info.getType()))
                .map(TargetInfo::getPosition)
                .collect(Collectors.toSet());
    }

    // 获取AttackTarget相关数据
    public Set<class_2338> getAttackTargetPos(class_1297 hywEntity) {
        // Returns only "attackTarget" positions as a fresh set, so changing the result does not
        // touch the map.
        return combinedTargetMap.getOrDefault(hywEntity, new CopyOnWriteArraySet<>())
                .stream()
                .filter(info -> "attackTarget".equals(info.getType()))
                .map(TargetInfo::getPosition)
                .collect(Collectors.toSet());
    }

    // 清空所有选中实体的Target位置数据（普通和编队）
    public void clearSelectedTargetPos() {
        // Acts only on the current selection; the targets of unselected entities stay.
        for (class_1297 selectedEntity : selectedEntities) {
            clearAllTargetPos(selectedEntity);
        }
    }

    // 清空所有选中实体的AttackTarget位置数据（普通和编队）
    public void clearSelectedAttackTargetPos() {
        for (class_1297 selectedEntity : selectedEntities) {
            clearAllAttackTargetPos(selectedEntity);
        }
    }

    public Map<class_1297, CopyOnWriteArraySet<TargetInfo>> getCombinedTargetMap() {
        return combinedTargetMap;
    }

    /**
     * Entity targets store the target object with a null position, the reverse of the position
     * entries, so getTargets reads getHywTarget while the position getters read getPosition.
     */
    public void updateTarget(class_1297 hywEntity, class_1297 target) {
        TargetInfo targetInfo = new TargetInfo("entityTarget", null, target);
        combinedTargetMap.computeIfAbsent(hywEntity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    public void updateFollowTarget(class_1297 hywEntity, class_1297 target) {
        TargetInfo targetInfo = new TargetInfo("followTarget", null, target);
        combinedTargetMap.computeIfAbsent(hywEntity, k -> new CopyOnWriteArraySet<>()).add(targetInfo);
    }

    /**
     * Removes only "entityTarget" entries; follow targets need clearAllFollowTargets.
     */
    public void clearAllTargets(class_1297 hywEntity) {
        combinedTargetMap.computeIfPresent(hywEntity, (k, v) -> {
            v.removeIf(info -> "entityTarget".equals(info.getType()));
            return v.isEmpty() ? null : v;
        });
    }

    /**
     * Returns a fresh set of the target objects from "entityTarget" entries; "followTarget"
     * entries are not included.
     */
    public Set<class_1297> getTargets(class_1297 hywEntity) {
        return combinedTargetMap.getOrDefault(hywEntity, new CopyOnWriteArraySet<>())
                .stream()
                .filter(info -> "entityTarget".equals(info.getType()))
                .map(TargetInfo::getHywTarget)
                .collect(Collectors.toSet());
    }

    public void clearSelectedTargets() {
        for (class_1297 selectedEntity : selectedEntities) {
            clearAllTargets(selectedEntity);
        }
    }

    public void clearAllFollowTargets(class_1297 hywEntity) {
        combinedTargetMap.computeIfPresent(hywEntity, (k, v) -> {
            v.removeIf(info -> "followTarget".equals(info.getType()));
            return v.isEmpty() ? null : v;
        });
    }

    public void clearSelectedFollowTargets() {
        for (class_1297 selectedEntity : selectedEntities) {
            clearAllFollowTargets(selectedEntity);
        }
    }

    /**
     * Clearing is skipped only when queue mode is on and Freecam is enabled at the same time. In
     * every other case all six kinds of per-entity data are cleared, for the selected entities
     * only, not for the whole maps.
     */
    public static void clearAllRendering() {
        if (!HotKeyManager.getQueueMode() || !Freecam.isEnabled()) {
            getInstance().clearSelectedTargets();  // 清除实体目标
            getInstance().clearSelectedTargetPos();
            getInstance().clearSelectedAttackTargetPos();
            getInstance().clearSelectedFollowTargets();
            getInstance().clearSelectedPatrolPoints();
            getInstance().clearSelectedBombardTargets();
        }
    }

    // 更新巡逻点列表
    public void updatePatrolPoint(class_1297 entity, class_2338 patrolPoint) {
        // Appends at the end, so points keep the order in which they were added and repeats are
        // kept.
        patrolPointsMap.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>()).add(patrolPoint);
    }

    // 清空指定实体的所有巡逻点
    public void clearAllPatrolPoints(class_1297 entity) {
        // Removes the key entirely, which lets updateSelectedEntities request the points again the
        // next time the entity is selected.
        patrolPointsMap.remove(entity);
    }

    // 获取指定实体的巡逻点列表
    public List<class_2338> getPatrolPoints(class_1297 entity) {
        // The default list is not stored in the map, so adding to the list returned for an unknown
        // entity has no lasting effect.
        return patrolPointsMap.getOrDefault(entity, new CopyOnWriteArrayList<>());
    }

    // 清空所有选中实体的巡逻点数据
    public void clearSelectedPatrolPoints() {
        for (class_1297 selectedEntity : selectedEntities) {
            clearAllPatrolPoints(selectedEntity);
        }
    }

    // 获取巡逻点映射的引用
    public Map<class_1297, CopyOnWriteArrayList<class_2338>> getPatrolPointsMap() {
        return patrolPointsMap;
    }

    /**
     * Widens the rectangle to the whole window, overwriting the drag corners, then adds each
     * entity of exactly the reference's class that lies inside it; subclasses do not match. The
     * existing selection is kept and extended. If the reference has an owner, a candidate needs
     * RelationType.CONTROL; if it has none, only ownerless candidates are taken. Unlike a drag,
     * neither hasControl nor the obstruction check is applied.
     */
    public void selectAllEntitiesOfSameType(class_1297 referenceEntity) {
        if (class_310.method_1551().field_1687 == null || referenceEntity == null) return;

        class_310 mc = class_310.method_1551();

        // Set the selection box to the entire screen
        startX = 0;
        startY = 0;
        // The end is set to the window size in the same pixel space as worldToScreen, so any
        // entity in front of the camera and fully on screen passes the containment test.
        endX = mc.method_22683().method_4480();
        endY = mc.method_22683().method_4507();

        // Iterate through all entities in the level
        List<class_1297> entitiesToAdd = new ArrayList<>();
        assert mc.field_1687 != null;
        for (class_1297 entity : mc.field_1687.method_18112()) {
            // Check if the entity is of the same type as the reference entity
            if (entity.getClass() == referenceEntity.getClass() && !selectedEntities.contains(entity)) {
                if (entity instanceof BaseCombatEntity && referenceEntity instanceof BaseCombatEntity) {
                    UUID referenceUUID = ((BaseCombatEntity) referenceEntity).method_6139();
                    UUID entityUUID = ((BaseCombatEntity) entity).method_6139();

                    // Check if the entity is within the updated selection box
                    if (isEntityInSelectionBox(entity, mc)) {
                        if (referenceUUID != null) {
                            if (ClientRelationHelper.getInstance().getRelationWithPlayer(entity).equals(RelationSystem.RelationType.CONTROL)) {
                                entitiesToAdd.add(entity);
                            }
                        } else if (entityUUID == null) {
                            entitiesToAdd.add(entity);
                        }
                    }
                }
            } else if (entity instanceof class_1496 horseEntity) {
                class_1297 passenger = horseEntity.method_31483();
                // For a class_1496, its passenger must be of the reference's exact class, and the
                // box tested is the vehicle's, as in updateSelectedEntities.
                if (passenger != null && passenger.getClass() == referenceEntity.getClass() && !selectedEntities.contains(passenger)) {
                    if (passenger instanceof BaseCombatEntity combatPassenger && referenceEntity instanceof BaseCombatEntity) {
                        UUID referenceUUID = ((BaseCombatEntity) referenceEntity).method_6139();
                        UUID passengerUUID = combatPassenger.method_6139();

                        // Check if the horse (and its rider) is within the updated selection box
                        if (isEntityInSelectionBox(horseEntity, mc)) {
                            if (referenceUUID != null) {
                                if (ClientRelationHelper.getInstance().getRelationWithPlayer(combatPassenger).equals(RelationSystem.RelationType.CONTROL)) {
                                    entitiesToAdd.add(combatPassenger);
                                }
                            } else if (passengerUUID == null) {
                                entitiesToAdd.add(combatPassenger);
                            }
                        }
                    }
                }
            }
        }
        // Added in one batch after the loop, so the contains checks above compare against the
        // selection as it stood before this call.
        selectedEntities.addAll(entitiesToAdd);

        // Patrol requests go out only outside queue mode, and only for entities without a
        // patrolPointsMap key.
        if(!HotKeyManager.getQueueMode()) {
            for (class_1297 entity : entitiesToAdd) {
                if (!SelectionHandler.getInstance().getPatrolPointsMap().containsKey(entity)) {
                    ClientPacketHandler.sendPatrolPointsRequestPacket(entity);
                }
            }
        }
    }

    /**
     * Casts a single ray from the camera position to the point given by method_33571 and counts
     * any hit type other than field_1333 as obstructed. Since only this ray is tested, an entity
     * that is partly visible around an edge can still count as hidden. Inputs that are not
     * BaseCombatEntity count as unobstructed.
     */
    private boolean isEntityObstructed(class_1297 entity, class_310 mc) {
        if (!(entity instanceof BaseCombatEntity)) return false;

        class_4184 camera = mc.field_1773.method_19418();
        class_243 cameraPos = camera.method_19326();
        class_243 entityPos = entity.method_33571();
        // The free camera serves as the raycast's context entity; without one, no raycast is made
        // and the entity counts as unobstructed.
        class_1297 contextEntity = Freecam.getFreeCamera();

        if(contextEntity == null) return false;

        class_3965 blockHitResult = mc.field_1687.method_17742(new class_3959(
                cameraPos,
                entityPos,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                contextEntity
        ));

        if (blockHitResult.method_17783() != class_239.class_240.field_1333) {
            return true;
        }

        return false;
    }

    // 获取投射器目标映射的引用
    public Map<class_1297, class_2338> getBombardTargetMap() {
        return bombardTargetMap;
    }

    // 更新投射器的目标
    public void updateBombardTarget(class_1297 bombardUnit, class_2338 target) {
        // Units that are not PositionAttackable are ignored without error, so every key in the map
        // is a PositionAttackable.
        if (bombardUnit instanceof PositionAttackable) {
            bombardTargetMap.put(bombardUnit, target);
        }
    }

    // 获取投射器的目标
    public class_2338 getBombardTarget(class_1297 bombardUnit) {
        return bombardTargetMap.get(bombardUnit);
    }

    // 清除投射器的目标
    public void clearBombardTarget(class_1297 bombardUnit) {
        bombardTargetMap.remove(bombardUnit);
    }

    // 清空所有选中实体的投射器目标
    public void clearSelectedBombardTargets() {
        // Applies the same PositionAttackable check as updateBombardTarget before removing each
        // selected unit's target.
        for (class_1297 entity : selectedEntities) {
            if (entity instanceof PositionAttackable) {
                clearBombardTarget(entity);
            }
        }
    }
}
