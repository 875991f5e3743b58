package minelio.hundred_years_war.client.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_14;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import minelio.hundred_years_war.main.entity.pathing.PathSurfaceSupport;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * 世界空间单位组路径调试渲染器。
 */
@Environment(EnvType.CLIENT)
public class GroupPathDebugRenderer {

    /**
     * Half of a block edge, so each node box spans exactly one block around its center.
     */
    private static final float BOX_HALF_SIZE = 0.5f;

    private static final float COLOR_R = 1.0f;
    private static final float COLOR_G = 0.55f;
    private static final float COLOR_B = 0.2f;
    private static final float COLOR_A = 1.0f;

    /**
     * Both fields are replaced whole by updateNodes and only read in render, so a render never
     * sees a list half-built.
     */
    private static boolean enabled = false;
    private static List<class_2338> nodes = Collections.emptyList();

    public static void register() {
        WorldRenderEvents.AFTER_TRANSLUCENT.register(context ->
            render(context.matrixStack(), context.consumers())
        );
    }


    /**
     * The enabled flag is stored even when the list is empty; render then draws nothing until
     * nodes arrive. The list is copied so later changes by the caller do not show up on screen.
     */
    public static void updateNodes(boolean enabled, List<class_2338> newNodes) {
        GroupPathDebugRenderer.enabled = enabled;
        if (newNodes == null || newNodes.isEmpty()) {
            nodes = Collections.emptyList();
        } else {
            nodes = new ArrayList<>(newNodes);
        }
    }

    private static void render(class_4587 poseStack, class_4597 bufferSource) {
        // Nothing is drawn while disabled or with no nodes, so the render hook costs almost
        // nothing when idle.
        if (!enabled || nodes.isEmpty()) {
            return;
        }

        class_310 minecraft = class_310.method_1551();
        // Without a local player or a loaded world there is nothing to project onto, and later
        // world lookups would fail.
        if (minecraft.field_1724 == null || minecraft.field_1687 == null) {
            return;
        }

        // 以世界空间线框方块绘制每个路径节点
        class_243 cameraPos = minecraft.field_1773.method_19418().method_19326();
        class_4588 consumer = bufferSource.getBuffer(class_1921.method_23594());

        for (class_2338 pos : nodes) {
            double centerX = pos.method_10263() + 0.5;
            // The vertical center follows the surface the unit stands on rather than the block's
            // integer Y. For a slab at Y 64 with floor 64.5, the center becomes 65.0.
            double centerY = resolveFloorLevel(pos) + 0.5;
            double centerZ = pos.method_10260() + 0.5;
            renderProjectedLineBox(poseStack, consumer, cameraPos,
                centerX - BOX_HALF_SIZE, centerY - BOX_HALF_SIZE, centerZ - BOX_HALF_SIZE,
                centerX + BOX_HALF_SIZE, centerY + BOX_HALF_SIZE, centerZ + BOX_HALF_SIZE);
        }

    }

    /**
     * Fallback order is the path surface support value, then the vanilla floor lookup, then the
     * raw block Y. A null position gives 0.0.
     */
    private static double resolveFloorLevel(class_2338 pos) {
        class_310 minecraft = class_310.method_1551();
        if (minecraft.field_1687 == null || pos == null) {
            return pos == null ? 0.0 : pos.method_10264();
        }

        double supportedFloor = PathSurfaceSupport.getSupportedFloorLevel(minecraft.field_1687, pos);
        // NaN means the support helper found no floor, so the next source is tried.
        if (!Double.isNaN(supportedFloor)) {
            return supportedFloor;
        }

        // A failure in the vanilla lookup must not break the frame, so any runtime or linkage
        // error falls back to the block Y.
        try {
            return class_14.method_60(minecraft.field_1687, pos);
        } catch (RuntimeException | LinkageError ignored) {
            return pos.method_10264();
        }
    }

    /**
     * 使用 Sable 投影后的方框八个角点绘制线框。
     */
    private static void renderProjectedLineBox(class_4587 poseStack,
                                                class_4588 consumer,
                                                class_243 cameraPos,
                                                double minX, double minY, double minZ,
                                                double maxX, double maxY, double maxZ) {
        // Each corner is projected on its own so a box on a rotated structure comes out tilted
        // rather than axis-aligned. Indices 0 to 3 form the bottom face and 4 to 7 the top, in the
        // same winding order.
        class_243[] corners = new class_243[]{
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
     * Projection happens in world space first and only then is the camera position subtracted,
     * because the vertex matrix expects camera-relative coordinates.
     */
    private static class_243 projectBoxCorner(double x, double y, double z, class_243 cameraPos) {
        class_310 minecraft = class_310.method_1551();
        class_243 corner = new class_243(x, y, z);
        if (minecraft.field_1687 != null) {
            corner = SableEntityRotationCompat.projectToWorld(
                minecraft.field_1687,
                corner,
                SableEntityRotationCompat.getClientPartialTick()
            );
        }
        return corner.method_1020(cameraPos);
    }

    private static void drawLine(class_4587 poseStack, class_4588 consumer,
                                 class_243 from, class_243 to) {
        // Line render types need a normal on every vertex. A fixed upward normal is used because
        // the line widths do not depend on direction here.
        consumer.method_22918(poseStack.method_23760().method_23761(), (float) from.field_1352, (float) from.field_1351, (float) from.field_1350)
            .method_22915(COLOR_R, COLOR_G, COLOR_B, COLOR_A)
            .method_60831(poseStack.method_23760(), 0f, 1f, 0f);
        consumer.method_22918(poseStack.method_23760().method_23761(), (float) to.field_1352, (float) to.field_1351, (float) to.field_1350)
            .method_22915(COLOR_R, COLOR_G, COLOR_B, COLOR_A)
            .method_60831(poseStack.method_23760(), 0f, 1f, 0f);
    }
}
