/*
 * Holds road nodes pushed in through updateNodes and outlines each one as a one-block cyan
 * wireframe every frame. The static enabled flag and node list are the only state. updateNodes
 * writes them, while the getters and the render listener read them. Nothing is drawn until
 * updateNodes has been called with true and a non-empty list.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Debug overlay that draws a cyan wireframe around each road node sent by the server, the same
 * way the structure attempt overlay draws its boxes.
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class RoadDebugRenderer {
    private static boolean enabled;
    /**
     * Starts as an empty list, so the render check never meets null.
     */
    private static List<BlockPos> nodes = List.of();

    private RoadDebugRenderer() {
    }

    public static void register() {
    }

    public static void updateNodes(boolean enabled, List<BlockPos> nodes) {
        RoadDebugRenderer.enabled = enabled;
        // A null list becomes empty, and any other list is copied into an unmodifiable one, so
        // later changes to the caller's list do not show up here.
        RoadDebugRenderer.nodes = nodes == null ? List.of() : List.copyOf(nodes);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static List<BlockPos> getNodes() {
        return nodes;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Draws once per frame, at this single stage of the level render.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Skips the loop and the batch flush when there is nothing to draw or no world is loaded.
        if (!enabled || nodes.isEmpty() || minecraft.level == null) {
            return;
        }

        // Box corners are world positions minus the camera position. For example, a node at (10,
        // 64, -5) seen from (10.5, 65.6, -4.5) spans (-0.5, -1.6, -0.5) to (0.5, -0.6, 0.5).
        Vec3 cameraPos = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(RenderType.lines());
        PoseStack poseStack = event.getPoseStack();
        for (BlockPos node : nodes) {
            // The colour arguments are red 0, green 1, blue 1 and alpha 1.
            LevelRenderer.renderLineBox(
                    poseStack,
                    consumer,
                    node.getX() - cameraPos.x,
                    node.getY() - cameraPos.y,
                    node.getZ() - cameraPos.z,
                    node.getX() + 1 - cameraPos.x,
                    node.getY() + 1 - cameraPos.y,
                    node.getZ() + 1 - cameraPos.z,
                    0.0F,
                    1.0F,
                    1.0F,
                    1.0F);
        }
        // Flushes the lines now, while the pose is still the one they were built with.
        buffers.endBatch(RenderType.lines());
    }
}
