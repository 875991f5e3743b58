/*
 * Draws a debug overlay for the client when toggled on: for each chunk in a square around the
 * player, a flat line box at a fixed height, red if the chunk is marked hidden and green if not.
 * It uses the marked query, so it still shows markings when hiding itself is turned off. The game
 * event bus delivers render-stage events. Drawing happens only after translucent blocks, and the
 * line batch is flushed right away.
 */
package minelio.hundred_years_war.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class HiddenChunkDebugRenderer {
    /**
     * A fixed world Y and a 0.01 height make each chunk outline a near-flat rectangle.
     */
    private static final double DEBUG_RENDER_Y = -60.0D;
    private static final double DEBUG_RENDER_HEIGHT = 0.01D;
    private static final float HIDDEN_R = 1.0F;
    private static final float HIDDEN_G = 0.0F;
    private static final float HIDDEN_B = 0.0F;
    private static final float VISIBLE_R = 0.0F;
    private static final float VISIBLE_G = 1.0F;
    private static final float VISIBLE_B = 0.0F;
    private static final float ALPHA = 1.0F;

    /**
     * Off by default and shared by all callers because it is static.
     */
    private static boolean enabled;

    private HiddenChunkDebugRenderer() {
    }

    public static void register() {
        // 通过 EventBusSubscriber 注册。
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        HiddenChunkDebugRenderer.enabled = enabled;
    }

    /**
     * Flips the flag and returns the new state, so callers can report it.
     */
    public static boolean toggle() {
        enabled = !enabled;
        return enabled;
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per render stage; without this filter the grid would be drawn
        // several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        MultiBufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        // Called on every matching stage; render itself returns early while the overlay is off.
        render(event.getPoseStack(), bufferSource);

        // Flushes the lines batch now so the boxes are drawn in this stage. Buffer sources that
        // are not a BufferSource are left as they are.
        if (bufferSource instanceof MultiBufferSource.BufferSource flushableBufferSource) {
            flushableBufferSource.endBatch(RenderType.lines());
        }
    }

    private static void render(PoseStack poseStack, MultiBufferSource bufferSource) {
        if (!enabled) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        // Clamped to at least 1, so the grid is at least 3×3 chunks; a radius of 8 gives 17×17 =
        // 289 boxes.
        int radius = Math.max(1, minecraft.options.getEffectiveRenderDistance());
        ChunkPos centerChunk = minecraft.player.chunkPosition();
        HiddenChunkClientState state = HiddenChunkClientState.getInstance();

        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        poseStack.pushPose();
        // Boxes use world coordinates, so the pose is shifted by the negative camera position to
        // render them relative to the camera.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);

        for (int chunkX = centerChunk.x - radius; chunkX <= centerChunk.x + radius; chunkX++) {
            for (int chunkZ = centerChunk.z - radius; chunkZ <= centerChunk.z + radius; chunkZ++) {
                long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
                boolean markedHidden = state.isChunkMarkedHidden(minecraft.level, chunkKey);
                float red = markedHidden ? HIDDEN_R : VISIBLE_R;
                float green = markedHidden ? HIDDEN_G : VISIBLE_G;
                float blue = markedHidden ? HIDDEN_B : VISIBLE_B;

                // Chunk to block coordinates: chunk -2 spans x -32 to -16.
                double minX = chunkX << 4;
                double minZ = chunkZ << 4;
                double maxX = minX + 16.0D;
                double maxZ = minZ + 16.0D;

                LevelRenderer.renderLineBox(
                        poseStack,
                        consumer,
                        minX,
                        DEBUG_RENDER_Y,
                        minZ,
                        maxX,
                        DEBUG_RENDER_Y + DEBUG_RENDER_HEIGHT,
                        maxZ,
                        red,
                        green,
                        blue,
                        ALPHA
                );
            }
        }

        // Matches the pushPose above so the translation does not leak into later rendering.
        poseStack.popPose();
    }
}
