/*
 * Draws freecam command markers after translucent blocks each frame: lines from selected combat
 * units to their targets, boxes on target blocks, patrol routes, and bombard and unload zones.
 * onRenderLevelStage checks the stage, a loaded level, and whether freecam or a command effect is
 * active. It then runs the formation preview and renderEntityTargets. That method reads target,
 * patrol, bombard and unload data from SelectionHandler, hands each unit to the matching draw
 * method, and flushes the shared lines buffer at the end. Every point goes through
 * SableEntityRotationCompat.projectToWorld and is then made relative to the camera position before
 * its vertex is written.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.freecam.selection.TargetInfo;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * 自由相机目标渲染器，用于渲染实体之间的目标线
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class FreecamTargetRenderer {

    /**
     * Has an empty body; onRenderLevelStage is hooked up through the EventBusSubscriber annotation
     * on the class, not through this method.
     */
    public static void register() {
    }


    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per render stage, so this check makes the markers draw once per
        // frame instead of once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // 当自由相机启用时，或者有激活的命令效果时渲染目标线
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();

        if (!shouldRender) return;

        // The formation preview is drawn before the target lines, using the same pose stack and
        // main camera.
        FormationPreviewRenderer.render(event.getPoseStack(), mc.gameRenderer.getMainCamera());
        renderEntityTargets(event.getPoseStack(), mc.gameRenderer.getMainCamera(), mc);
    }

    /**
     * 渲染所有实体之间的目标线（编队线集中显示）
     */
    private static void renderEntityTargets(PoseStack poseStack, Camera camera, Minecraft mc) {
        // 渲染所有实体的目标线
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        // 首先收集所有编队任务并按类型分组
        Map<String, List<Entity>> formationMap = new HashMap<>();
        // First pass: formTarget and formAttackTarget entries are grouped by type plus block
        // position. Two units sent to formTarget at (10, 64, -3) share the key "formTarget_10, 64,
        // -3". A unit with several formation targets joins several groups.
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof BaseCombatEntity && shouldRenderEntityTargetLines(entity)) {
                var targets = SelectionHandler.getInstance().getCombinedTargetMap().get(entity);
                if (targets != null) {
                    for (TargetInfo target : targets) {
                        String type = target.getType();
                        if ("formTarget".equals(type) || "formAttackTarget".equals(type)) {
                            BlockPos targetPos = target.getPosition();
                            // 使用编队类型和位置作为键来分组
                            String formationKey = type + "_" + targetPos.toShortString();
                            formationMap.computeIfAbsent(formationKey, k -> new ArrayList<>()).add(entity);
                        }
                    }
                }
            }
        }

        // 记录已经渲染过的编队目标位置，避免重复渲染
        Set<BlockPos> renderedPositions = new HashSet<>();

        // 渲染编队线集
        for (var entry : formationMap.entrySet()) {
            // formationCenter is the mean position of the group's members. Each member then draws
            // its whole target chain, so a unit in two groups has its lines drawn twice.
            List<Entity> formationEntities = entry.getValue();
            // 计算编队中心位置
            Vec3 formationCenter = calculateCenterPosition(formationEntities);

            // 对每个编队实体渲染
            for (Entity entity : formationEntities) {
                var targets = SelectionHandler.getInstance().getCombinedTargetMap().get(entity);
                if (targets != null) {
                    // renderedPositions is shared by every call in this frame. A block targeted by
                    // many units gets its boxes once, while each unit still draws its own line to
                    // it.
                    renderTargetPositions(poseStack, entity, targets, formationCenter, renderedPositions, formationEntities);
                }
            }
        }

        // 渲染非编队实体的目标线，以及巡逻、轰炸和卸载标记
        for (Entity entity : level.entitiesForRendering()) {
            // Second pass over the same entities. Units already drawn as group members are skipped
            // for target lines, but every eligible unit is still checked for patrol, bombard and
            // unload markers.
            if (entity instanceof BaseCombatEntity && shouldRenderEntityTargetLines(entity)) {
                // 检查该实体是否在编队中
                boolean inFormation = formationMap.values().stream()
                        .anyMatch(list -> list.contains(entity));

                // Membership is found by scanning every group list, so each eligible entity costs
                // a pass over all grouped units.
                if (!inFormation) {
                    // 非编队实体，正常渲染
                    var targets = SelectionHandler.getInstance().getCombinedTargetMap().get(entity);
                    if (targets != null) {
                        List<Entity> singleEntityList = Collections.singletonList(entity);
                        // An ungrouped unit is passed as a one-element group, with its own
                        // position as the center.
                        renderTargetPositions(poseStack, entity, targets, entity.position(), renderedPositions, singleEntityList);
                    }
                }

                // 渲染巡逻位置（所有实体都可以显示）
                SelectionHandler selectionHandler = SelectionHandler.getInstance();
                // Any unit with an entry in the patrol map is handed over here;
                // renderPatrolPositions still returns early unless the unit is selected.
                if (selectionHandler.getPatrolPointsMap().containsKey(entity)) {
                    var patrolPoints = selectionHandler.getPatrolPointsMap().get(entity);
                    renderPatrolPositions(poseStack, entity, patrolPoints);
                }
                // 渲染定向轰炸目标
                if (entity instanceof PositionAttackable) {
                    // Bombard and unload markers need the unit to implement the matching
                    // interface, be selected, and have a non-null stored target.
                    if (selectionHandler.getSelectedEntities().contains(entity)) {
                        BlockPos bombardTarget = selectionHandler.getBombardTarget(entity);
                        if (bombardTarget != null) {
                            renderBombardTarget(poseStack, entity, bombardTarget);
                        }
                    }
                }
                if (entity instanceof UnloadPassengerable) {
                    if (selectionHandler.getSelectedEntities().contains(entity)) {
                        BlockPos unloadTarget = selectionHandler.getUnloadTarget(entity);
                        if (unloadTarget != null) {
                            renderUnloadTarget(poseStack, entity, unloadTarget);
                        }
                    }
                }
            }
        }

        // 批量渲染结束
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        // All the draw methods write into the lines buffer of the same buffer source. Ending that
        // batch here submits the queued lines during this render stage.
        bufferSource.endBatch(RenderType.lines());
    }

    /**
     * 渲染目标位置
     */
    private static void renderTargetPositions(PoseStack poseStack, Entity entity,
                                              CopyOnWriteArraySet<TargetInfo> targets,
                                              Vec3 formationCenter, Set<BlockPos> renderedPositions,
                                              List<Entity> formationEntities) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        VertexConsumer vertexConsumer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());
        // Both cursors start at the unit's projected position relative to the camera. Targets are
        // walked as a chain in the set's insertion order, and each segment starts where the
        // previous target ended.
        AtomicReference<Vec3> entityPreviousPos = new AtomicReference<>(projectEntityPosition(entity).subtract(cameraPos)); // 记录实体的位置
        AtomicReference<Vec3> previousPos = new AtomicReference<>(projectEntityPosition(entity).subtract(cameraPos)); // 记录目标的位置
        var selectionHandler = SelectionHandler.getInstance();
        List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();

        // 检查实体是否被选中且需要渲染
        if (!selectedEntities.contains(entity) || !shouldRender) {
            // Unselected units draw nothing, even when renderEntityTargets put them in a formation
            // group.
            return;
        }

        for (TargetInfo target : targets) {
            BlockPos pos = target.getPosition();
            String type = target.getType();
            // Entity targets get a line to the target's projected position: red for entityTarget,
            // green for followTarget. A dead target is skipped and leaves both cursors where they
            // were.
            if (Objects.equals(type, "entityTarget") || Objects.equals(type, "followTarget")) {
                Entity targetEntity = target.getHywTarget();
                if (!targetEntity.isAlive()) {
                    continue;
                }
                Vec3 entityPos = projectEntityPosition(targetEntity).subtract(cameraPos);
                float r, g, b;
                if (Objects.equals(type, "entityTarget")) {
                    r = 1.0f;
                    g = 0.0f;
                    b = 0.0f;
                } else if (Objects.equals(type, "followTarget")){
                    r = 0.0f;
                    g = 1.0f;
                    b = 0.0f;
                } else {
                    r = 0.0f;
                    g = 1.0f;
                    b = 0.0f;
                }

                if (entityPreviousPos.get() != null) {
                    drawLine(poseStack, vertexConsumer, entityPreviousPos.get(), entityPos, r, g, b);
                }
                // After the segment, both cursors move to the target entity, so the next target's
                // line starts there.
                entityPreviousPos.set(entityPos); // 记录目标实体的位置
                previousPos.set(projectEntityPosition(targetEntity).subtract(cameraPos)); // 记录目标的位置
            } else {
                float r, g, b;
                // Block targets are green for target and formTarget, and red for every other type,
                // such as formAttackTarget.
                if (Objects.equals(type, "target") || Objects.equals(type, "formTarget")) {
                    r = 0.0f;
                    g = 1.0f;
                    b = 0.0f;
                } else {
                    r = 1.0f;
                    g = 0.0f;
                    b = 0.0f;
                }
                // A block that already has boxes this frame gets none again, but the connecting
                // line below is still drawn.
                if (!renderedPositions.contains(pos)) {
                    // A vertical radius of 0.0 flattens each box into a square 1.1 above the
                    // block's base. Block (3, 64, 7) gets an outer 1 by 1 square at y 65.1,
                    // spanning x 3.0 to 4.0 and z 7.0 to 8.0; the inner square uses half-width
                    // 0.3.
                    renderProjectedLineBox(poseStack, vertexConsumer, pos,  1.1, 0.5,  0.0, cameraPos, r, g, b); // 外框
                    renderProjectedLineBox(poseStack, vertexConsumer, pos,  1.1, 0.3,  0.0, cameraPos, r, g, b); // 内框
                    renderedPositions.add(pos);
                }

                // 目标方块中心的投影位置
                var center = projectTargetPosition(pos,  1.1).subtract(cameraPos);

                if (previousPos != null && previousPos.get() != null) {
                    // The line ends at the point 1.1 above the block's horizontal center, inside
                    // both squares. Both cursors then move to that point.
                    drawLine(poseStack, vertexConsumer, previousPos.get(), center, r, g, b); // 上一位置到目标中心的线
                }

                previousPos.set(center); // 目标中心的位置
                entityPreviousPos.set(center);
            }
        }
    }

    /**
     * True for a combat unit that rides nothing, or that is the controlling passenger of its
     * vehicle. False for other passengers and for non-combat entities. Both passes in
     * renderEntityTargets use this to pick which units draw.
     */
    private static boolean shouldRenderEntityTargetLines(Entity entity) {
        if (entity instanceof BaseCombatEntity combatEntity) {
            Entity vehicle = combatEntity.getVehicle();
            return vehicle == null || vehicle.getControllingPassenger() == combatEntity;
        }
        return false;
    }

    // 渲染巡逻点
    private static void renderPatrolPositions(PoseStack poseStack, Entity entity, CopyOnWriteArrayList<BlockPos> patrolPoints) {
        var selectionHandler = SelectionHandler.getInstance();
        List<Entity> selectedEntities = selectionHandler.getSelectedEntities();
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();

        // 检查实体是否被选中且需要渲染
        if (!selectedEntities.contains(entity) || !shouldRender) {
            return;
        }

        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        VertexConsumer vertexConsumer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());
        Vec3 previousPos = null;
        // Each patrol point gets the same two flat squares as a block target, in blue. Consecutive
        // points are joined in list order. No line runs from the unit to the first point, or from
        // the last point back to the first.
        for (BlockPos patrolPoint : patrolPoints) {
            float r = 0.0f, g = 0.0f, b = 1.0f; // 巡逻点使用蓝色
            renderProjectedLineBox(poseStack, vertexConsumer, patrolPoint,  1.1, 0.5,  0.0, cameraPos, r, g, b); // 蓝色框
            renderProjectedLineBox(poseStack, vertexConsumer, patrolPoint,  1.1, 0.3,  0.0, cameraPos, r, g, b); // 蓝色框 2
            var center = projectTargetPosition(patrolPoint,  1.1).subtract(cameraPos);
            if (previousPos != null) {
                drawLine(poseStack, vertexConsumer, previousPos, center, r, g, b); // 相邻巡逻点之间的线
            }
            previousPos = center;
        }
    }

    //渲染卸载区域
    private static void renderUnloadTarget(PoseStack poseStack, Entity entity, BlockPos unloadTarget) {
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();

        if (!SelectionHandler.getInstance().getSelectedEntities().contains(entity) || !shouldRender) {
            return;
        }

        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        VertexConsumer vertexConsumer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());

        // Rendering with two concentric boxes
        float innerSize = 0.5f;    // Size of inner box
        // Both boxes are centered 0.5 above the block's base. The inner box has half-size 0.5 on
        // every axis, so it outlines exactly the target block: (3, 64, 7) gives x 3 to 4, y 64 to
        // 65, z 7 to 8. The outer box is three blocks wide on x and z and one block high.
        float outerSizeXZ = 1.5f;    // Size of outer marker box XZ
        float outerSizeY = 0.5f;    // Size of outer marker box Y
        // Yellow for unloading
        float r = 1.0f, g = 1.0f, b = 0.0f;
        float alpha = 1.0f;

        // Render inner box (smaller)
        renderProjectedLineBox(poseStack, vertexConsumer, unloadTarget,  0.5, innerSize, innerSize, cameraPos, r, g, b);

        // Render outer marker box (larger, more visible)
        renderProjectedLineBox(poseStack, vertexConsumer, unloadTarget,  0.5, outerSizeXZ, outerSizeY, cameraPos, r, g, b);
    }

    //渲染定向轰炸目标 (Render directional bombard target)
    private static void renderBombardTarget(PoseStack poseStack, Entity entity, BlockPos bombardTarget) {
        boolean shouldRender = Freecam.isEnabled() || CommandWheelHandler.getInstance().shouldRenderCommandEffect();

        if (!SelectionHandler.getInstance().getSelectedEntities().contains(entity) || !shouldRender) {
            return;
        }

        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        Vec3 cameraPos = camera.getPosition();
        VertexConsumer vertexConsumer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());

        // Rendering with two concentric boxes
        float smallSize = 0.5f;    // Size of inner box
        // With half-size 1.5 on every axis, the outer red box is a 3 by 3 by 3 cube centered on
        // the target block. It surrounds the inner one-block outline.
        float largeSize = 1.5f;    // Size of outer marker box
        // Red for bombard target
        float r = 1.0f, g = 0.0f, b = 0.0f;
        float alpha = 1.0f;

        // Render inner box (smaller)
        renderProjectedLineBox(poseStack, vertexConsumer, bombardTarget,  0.5, smallSize, smallSize, cameraPos, r, g, b);

        // Render outer marker box (larger, more visible)
        renderProjectedLineBox(poseStack, vertexConsumer, bombardTarget,  0.5, largeSize, largeSize, cameraPos, r, g, b);
    }

    /**
     * 计算实体列表的中心位置
     */
    private static Vec3 calculateCenterPosition(List<Entity> selectedEntities) {
        // An empty list returns Vec3.ZERO instead of dividing by zero. Otherwise each axis is
        // averaged: (0, 64, 0) and (4, 64, 2) give (2, 64, 1).
        if (selectedEntities.isEmpty()) return Vec3.ZERO;

        double sumX = 0, sumY = 0, sumZ = 0;
        for (Entity entity : selectedEntities) {
            Vec3 entityPos = entity.position();
            sumX += entityPos.x;
            sumY += entityPos.y;
            sumZ += entityPos.z;
        }

        double centerX = sumX / selectedEntities.size();
        double centerY = sumY / selectedEntities.size();
        double centerZ = sumZ / selectedEntities.size();

        return new Vec3(centerX, centerY, centerZ);
    }

    private static void renderProjectedLineBox(PoseStack poseStack, VertexConsumer vertexConsumer,
                                               BlockPos pos, double yOffset, double horizontalRadius,
                                               double verticalRadius, Vec3 cameraPos, float r, float g, float b) {
        // The box is centered on the block horizontally and yOffset above its base.
        // horizontalRadius and verticalRadius are half-extents.
        Vec3 center = new Vec3(pos.getX() + 0.5, pos.getY() + yOffset, pos.getZ() + 0.5);
        double minX = center.x - horizontalRadius;
        double minY = center.y - verticalRadius;
        double minZ = center.z - horizontalRadius;
        double maxX = center.x + horizontalRadius;
        double maxY = center.y + verticalRadius;
        double maxZ = center.z + horizontalRadius;

        // Corners 0 to 3 form the bottom ring and 4 to 7 the top ring, in the same order, so
        // corner i sits directly below corner i+4. Each corner is projected on its own.
        Vec3[] corners = new Vec3[]{
                projectBoxCorner(minX, minY, minZ, cameraPos),
                projectBoxCorner(maxX, minY, minZ, cameraPos),
                projectBoxCorner(maxX, minY, maxZ, cameraPos),
                projectBoxCorner(minX, minY, maxZ, cameraPos),
                projectBoxCorner(minX, maxY, minZ, cameraPos),
                projectBoxCorner(maxX, maxY, minZ, cameraPos),
                projectBoxCorner(maxX, maxY, maxZ, cameraPos),
                projectBoxCorner(minX, maxY, maxZ, cameraPos)
        };

        drawLine(poseStack, vertexConsumer, corners[0], corners[1], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[1], corners[2], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[2], corners[3], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[3], corners[0], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[4], corners[5], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[5], corners[6], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[6], corners[7], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[7], corners[4], r, g, b);
        // Vertical edges join corner i to corner i+4; with a zero vertical radius their two ends
        // coincide.
        drawLine(poseStack, vertexConsumer, corners[0], corners[4], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[1], corners[5], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[2], corners[6], r, g, b);
        drawLine(poseStack, vertexConsumer, corners[3], corners[7], r, g, b);
    }

    private static Vec3 projectBoxCorner(double x, double y, double z, Vec3 cameraPos) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 corner = new Vec3(x, y, z);
        // With no level loaded, the corner is only made camera-relative. Otherwise it is first
        // passed through projectToWorld at the client partial tick.
        if (minecraft.level != null) {
            corner = SableEntityRotationCompat.projectToWorld(
                    minecraft.level,
                    corner,
                    SableEntityRotationCompat.getClientPartialTick()
            );
        }
        return corner.subtract(cameraPos);
    }

    private static void drawLine(PoseStack poseStack, VertexConsumer vertexConsumer, Vec3 from, Vec3 to,
                                 float r, float g, float b) {
        // The lines render type needs a normal on every vertex. The line shader reads it as the
        // line direction, so both vertices carry the normalized direction from start to end.
        Vec3 dir = to.subtract(from).normalize();
        // When from equals to, as on the vertical edges of a flat box, Vec3.normalize returns the
        // zero vector, so both normals are zero.
        vertexConsumer.addVertex(poseStack.last().pose(), (float) from.x, (float) from.y, (float) from.z)
                .setColor(r, g, b, 1f)
                .setNormal(poseStack.last(), (float) dir.x, (float) dir.y, (float) dir.z);
        vertexConsumer.addVertex(poseStack.last().pose(), (float) to.x, (float) to.y, (float) to.z)
                .setColor(r, g, b, 1f)
                .setNormal(poseStack.last(), (float) dir.x, (float) dir.y, (float) dir.z);
    }

    private static Vec3 projectTargetPosition(BlockPos pos, double yOffset) {
        Minecraft minecraft = Minecraft.getInstance();
        // The point is the block's horizontal center, yOffset above its base. It is returned
        // unprojected when no level is loaded.
        Vec3 targetPos = new Vec3(pos.getX() + 0.5, pos.getY() + yOffset, pos.getZ() + 0.5);
        if (minecraft.level == null) {
            return targetPos;
        }
        return SableEntityRotationCompat.projectToWorld(
                minecraft.level,
                targetPos,
                SableEntityRotationCompat.getClientPartialTick()
        );
    }

    private static Vec3 projectEntityPosition(Entity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        // entity.position() is the entity's feet position, so lines meet units at their base
        // rather than at eye height.
        Vec3 position = entity.position();
        if (minecraft.level == null) {
            return position;
        }
        return SableEntityRotationCompat.projectToWorld(
                minecraft.level,
                position,
                SableEntityRotationCompat.getClientPartialTick()
        );
    }

}
