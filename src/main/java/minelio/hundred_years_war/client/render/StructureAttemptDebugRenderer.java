/*
 * Keeps the latest enabled flag, dimension and list of block bounds given to update, and draws
 * them after translucent blocks each frame as opaque yellow line boxes. Drawing happens only while
 * enabled, the list is non-empty and the client level's dimension matches the stored one. update
 * and the event handler share this static state.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import minelio.hundred_years_war.main.network.packets.StructureAttemptDebugPacket;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class StructureAttemptDebugRenderer {
    private static boolean enabled;
    private static ResourceLocation dimension;
    private static List<StructureAttemptDebugPacket.AttemptBounds> attempts = List.of();

    private StructureAttemptDebugRenderer() {
    }

    /**
     * Does nothing; events arrive through the EventBusSubscriber annotation on the class.
     */
    public static void register() {
    }

    public static void update(boolean enabled, ResourceLocation dimension,
            List<StructureAttemptDebugPacket.AttemptBounds> attempts) {
        StructureAttemptDebugRenderer.enabled = enabled;
        StructureAttemptDebugRenderer.dimension = dimension;
        // Stores an immutable copy so later changes to the caller's list cannot affect rendering;
        // null becomes an empty list, which turns drawing off.
        StructureAttemptDebugRenderer.attempts = attempts == null ? List.of() : List.copyOf(attempts);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!enabled || attempts.isEmpty() || minecraft.level == null || dimension == null
                || !dimension.equals(minecraft.level.dimension().location())) {
            return;
        }

        // Line positions are made camera-relative by subtracting the camera position from each
        // corner.
        Vec3 cameraPos = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        VertexConsumer consumer = buffers.getBuffer(RenderType.lines());
        PoseStack poseStack = event.getPoseStack();
        for (StructureAttemptDebugPacket.AttemptBounds bounds : attempts) {
            // Bounds are inclusive block coordinates, so 1 is added to each max to cover the last
            // block; blocks 10..12 draw from 10 to 13.
            LevelRenderer.renderLineBox(
                    poseStack,
                    consumer,
                    bounds.minX() - cameraPos.x,
                    bounds.minY() - cameraPos.y,
                    bounds.minZ() - cameraPos.z,
                    bounds.maxX() + 1 - cameraPos.x,
                    bounds.maxY() + 1 - cameraPos.y,
                    bounds.maxZ() + 1 - cameraPos.z,
                    1.0F,
                    1.0F,
                    0.0F,
                    1.0F);
        }
        // Flushes the line batch right away so the boxes are drawn during this stage.
        buffers.endBatch(RenderType.lines());
    }
}
