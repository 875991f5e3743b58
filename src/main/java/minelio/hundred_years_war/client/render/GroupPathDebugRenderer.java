/*
 * Draws a list of block positions as wireframe cubes in the world, one per position, to show a
 * unit group's path. Callers set the positions and an on/off flag through updateNodes, which
 * replaces the shared static state. Each frame onRenderLevelStage calls render, which centres each
 * cube on the node's resolved floor height. Render then projects the cube's eight corners through
 * SableEntityRotationCompat, makes them camera-relative and emits its twelve edges as line
 * vertices, which onRenderLevelStage flushes.
 */
package minelio.hundred_years_war.client.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;

import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * 世界空间单位组路径调试渲染器。
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class GroupPathDebugRenderer {

    /**
     * Half the cube's edge, so each marker is a full one-block cube: a node at x = 10 has centre
     * 10.5 and spans 10.0 to 11.0.
     */
    private static final float BOX_HALF_SIZE = 0.5f;

    private static final float COLOR_R = 1.0f;
    private static final float COLOR_G = 0.55f;
    private static final float COLOR_B = 0.2f;
    private static final float COLOR_A = 1.0f;

    /**
     * Read by render together with nodes; nothing is drawn unless this is true and the node list
     * is non-empty.
     */
    private static boolean enabled = false;
    /**
     * Starts as the immutable empty list; updateNodes swaps in a new list rather than editing the
     * current one.
     */
    private static List<BlockPos> nodes = Collections.emptyList();

    /**
     * Left empty, since the event bus annotation does the subscribing.
     */
    public static void register() {
    }

    /**
     * Draws after translucent blocks, once per frame, and flushes the lines while the pose is
     * still the one they were built with.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
        render(event.getPoseStack(), bufferSource);
        bufferSource.endBatch(RenderType.lines());
    }


    /**
     * Stores the flag even when the list is null or empty, in which case the nodes reset to the
     * empty list; any other list is copied, so later changes to newNodes do not reach the
     * renderer.
     */
    public static void updateNodes(boolean enabled, List<BlockPos> newNodes) {
        GroupPathDebugRenderer.enabled = enabled;
        if (newNodes == null || newNodes.isEmpty()) {
            nodes = Collections.emptyList();
        } else {
            nodes = new ArrayList<>(newNodes);
        }
    }

    private static void render(PoseStack poseStack, MultiBufferSource bufferSource) {
        // Returns before any buffer is requested, so a disabled renderer adds no vertices to the
        // frame.
        if (!enabled || nodes.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }

        // 以世界空间线框方块绘制每个路径节点
        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());

        for (BlockPos pos : nodes) {
            double centerX = pos.getX() + 0.5;
            // Only Y follows the floor: a node at (10, 64, -3) with floor 64.0 gets centre (10.5,
            // 64.5, -2.5), so the cube rests on the floor; a floor of 64.5 lifts it to span 64.5
            // to 65.5.
            double centerY = resolveFloorLevel(pos) + 0.5;
            double centerZ = pos.getZ() + 0.5;
            renderProjectedLineBox(poseStack, consumer, cameraPos,
                centerX - BOX_HALF_SIZE, centerY - BOX_HALF_SIZE, centerZ - BOX_HALF_SIZE,
                centerX + BOX_HALF_SIZE, centerY + BOX_HALF_SIZE, centerZ + BOX_HALF_SIZE);
        }

    }

    /**
     * Tries PathSurfaceSupport first, treating NaN as no answer, then the vanilla walk evaluator's
     * floor level, and finally the block's own Y if that call throws; with no level it returns the
     * block Y, and with a null position 0.0.
     */
    private static double resolveFloorLevel(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || pos == null) {
            return pos == null ? 0.0 : pos.getY();
        }

        double supportedFloor = PathSurfaceSupport.getSupportedFloorLevel(minecraft.level, pos);
        if (!Double.isNaN(supportedFloor)) {
            return supportedFloor;
        }

        // Failures of the vanilla lookup, linkage errors included, fall back to the block Y so one
        // node cannot abort the frame's drawing.
        try {
            return WalkNodeEvaluator.getFloorLevel(minecraft.level, pos);
        } catch (RuntimeException | LinkageError ignored) {
            return pos.getY();
        }
    }

    /**
     * 使用 Sable 投影后的方框八个角点绘制线框。
     */
    private static void renderProjectedLineBox(PoseStack poseStack,
                                                VertexConsumer consumer,
                                                Vec3 cameraPos,
                                                double minX, double minY, double minZ,
                                                double maxX, double maxY, double maxZ) {
        // Bottom corners (0 to 3) and top corners (4 to 7) follow the same order, so corners i and
        // i + 4 share a vertical edge; each is projected on its own and the lines join the
        // projected points.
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

        // 底面
        drawLine(poseStack, consumer, corners[0], corners[1]);
        drawLine(poseStack, consumer, corners[1], corners[2]);
        drawLine(poseStack, consumer, corners[2], corners[3]);
        drawLine(poseStack, consumer, corners[3], corners[0]);
        // 顶面
        drawLine(poseStack, consumer, corners[4], corners[5]);
        drawLine(poseStack, consumer, corners[5], corners[6]);
        drawLine(poseStack, consumer, corners[6], corners[7]);
        drawLine(poseStack, consumer, corners[7], corners[4]);
        // 竖边
        drawLine(poseStack, consumer, corners[0], corners[4]);
        drawLine(poseStack, consumer, corners[1], corners[5]);
        drawLine(poseStack, consumer, corners[2], corners[6]);
        drawLine(poseStack, consumer, corners[3], corners[7]);
    }

    /**
     * Passes the client partial tick to the projection; without a level the corner keeps its
     * unprojected world position.
     */
    private static Vec3 projectBoxCorner(double x, double y, double z, Vec3 cameraPos) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 corner = new Vec3(x, y, z);
        if (minecraft.level != null) {
            corner = SableEntityRotationCompat.projectToWorld(
                minecraft.level,
                corner,
                SableEntityRotationCompat.getClientPartialTick()
            );
        }
        // Puts the vertex in the camera-relative space of the event's pose stack; without it the
        // cube would be offset by the camera's world coordinates.
        return corner.subtract(cameraPos);
    }

    private static void drawLine(PoseStack poseStack, VertexConsumer consumer,
                                 Vec3 from, Vec3 to) {
        // Line render types need a normal on every vertex. The line shader reads it as the line
        // direction, so both vertices carry the normalized direction from start to end.
        Vec3 dir = to.subtract(from).normalize();
        consumer.addVertex(poseStack.last().pose(), (float) from.x, (float) from.y, (float) from.z)
            .setColor(COLOR_R, COLOR_G, COLOR_B, COLOR_A)
            .setNormal(poseStack.last(), (float) dir.x, (float) dir.y, (float) dir.z);
        consumer.addVertex(poseStack.last().pose(), (float) to.x, (float) to.y, (float) to.z)
            .setColor(COLOR_R, COLOR_G, COLOR_B, COLOR_A)
            .setNormal(poseStack.last(), (float) dir.x, (float) dir.y, (float) dir.z);
    }
}
