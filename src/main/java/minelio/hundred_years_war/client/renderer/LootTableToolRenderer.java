/*
 * While the local player holds a loot table tool in either hand, draws an orange outline around
 * every block in a shared map and a label with that block's loot table id. The map changes only
 * through updateRenderTargets, which receives results after render sends a request with radius 24
 * at most once every 10 game ticks. The map is emptied whenever there is no player or level, or
 * the tool is not held. Labels are drawn with depth testing off. If an optional text-rendering
 * class is found by name, its vanilla pipeline is switched on around the labels through reflection
 * and reset afterwards.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.item.LootTableToolItem;

@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT)
public final class LootTableToolRenderer {
    /**
     * Sent unchanged with every request; the shown code does not use it anywhere else.
     */
    private static final int SCAN_RADIUS = 24;
    /**
     * At the normal 20 ticks per second this allows about two requests a second.
     */
    private static final int SCAN_INTERVAL_TICKS = 10;
    /**
     * Looked up once when the class loads, and null if the optional class or method is missing.
     */
    private static final Method USE_VANILLA_TEXT_PIPELINE = findTextPipelineMethod("useVanillaPipeline");
    private static final Method RESET_TEXT_PIPELINE = findTextPipelineMethod("resetPipeline");
    /**
     * Keyed by block position, so each block gets at most one label. Insertion order keeps the
     * drawing order the same as the order of the received map.
     */
    private static final Map<BlockPos, ResourceLocation> VISIBLE_LOOT_TABLES = new LinkedHashMap<>();
    /**
     * Starts at 0, so the first frame with the tool held sends a request at once. The field is
     * static and survives world changes, which is why the scan check also accepts a next tick far
     * in the future.
     */
    private static long nextScanTick;

    private LootTableToolRenderer() {
    }

    /**
     * This replaces the whole set instead of merging, so an empty map hides every outline and
     * label.
     */
    public static void updateRenderTargets(Map<BlockPos, ResourceLocation> renderTargets) {
        VISIBLE_LOOT_TABLES.clear();
        VISIBLE_LOOT_TABLES.putAll(renderTargets);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires for several stages each frame; without this filter everything would be
        // drawn more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        render(event.getPoseStack());
    }

    private static void render(PoseStack poseStack) {
        Minecraft minecraft = Minecraft.getInstance();
        // Clearing here stops positions from a previous world being drawn when a new one loads.
        if (minecraft.player == null || minecraft.level == null) {
            VISIBLE_LOOT_TABLES.clear();
            return;
        }

        // Once the tool is put away the set is dropped. nextScanTick is not reset, so picking the
        // tool up again shows nothing until a new reply arrives, which can take up to 10 ticks.
        if (!isHoldingLootTableTool(minecraft.player.getMainHandItem(), minecraft.player.getOffhandItem())) {
            VISIBLE_LOOT_TABLES.clear();
            return;
        }

        long gameTime = minecraft.level.getGameTime();
        // At tick 100 a request is sent and the next one waits until tick 110. Results arrive
        // later through updateRenderTargets, so this frame still draws the previous set. A next
        // tick more than one interval ahead, left from a world with a later game time, is not
        // waited for.
        if (gameTime >= nextScanTick || nextScanTick - gameTime > SCAN_INTERVAL_TICKS) {
            nextScanTick = gameTime + SCAN_INTERVAL_TICKS;
            ClientPacketHandler.sendLootTableToolRenderRequest(SCAN_RADIUS);
        }

        // Returning early leaves the buffers and the depth state untouched when there is nothing
        // to draw.
        if (VISIBLE_LOOT_TABLES.isEmpty()) {
            return;
        }

        Vec3 cameraPos = minecraft.gameRenderer.getMainCamera().getPosition();
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();

        for (BlockPos pos : VISIBLE_LOOT_TABLES.keySet()) {
            renderBlockOutline(poseStack, bufferSource, pos, cameraPos);
        }
        // The outlines are flushed here while the depth test is still on, so the boxes stay hidden
        // behind terrain and only the labels below show through.
        bufferSource.endBatch(RenderType.lines());

        // True only when both methods were found and the switch call succeeded, and only then is
        // the reset run in finally.
        boolean restoreTextPipeline = useVanillaTextPipeline();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            for (Map.Entry<BlockPos, ResourceLocation> entry : VISIBLE_LOOT_TABLES.entrySet()) {
                renderLootTableId(poseStack, bufferSource, entry.getKey(), entry.getValue().toString(), cameraPos);
            }
            // Flushes every remaining buffered type, the text included, while depth testing is
            // off.
            bufferSource.endBatch();
        } finally {
            // Running in finally restores the depth state even if a label throws; otherwise the
            // rest of the frame would draw without depth.
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            if (restoreTextPipeline) {
                invokeTextPipelineMethod(RESET_TEXT_PIPELINE);
            }
        }
    }

    private static boolean isHoldingLootTableTool(ItemStack mainHand, ItemStack offHand) {
        return mainHand.getItem() instanceof LootTableToolItem || offHand.getItem() instanceof LootTableToolItem;
    }

    private static void renderBlockOutline(PoseStack poseStack, MultiBufferSource bufferSource, BlockPos pos, Vec3 cameraPos) {
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        poseStack.pushPose();
        // The event pose is relative to the camera, so subtracting the camera position lets
        // renderLineBox take world coordinates.
        poseStack.translate(-cameraPos.x, -cameraPos.y, -cameraPos.z);
        // The unit block box grows by 0.002 on every side, so a block at (3,64,5) spans 2.998 to
        // 4.002 on x and the lines sit just outside its faces.
        AABB box = new AABB(pos).inflate(0.002D);
        // The RGBA values give an opaque orange.
        LevelRenderer.renderLineBox(poseStack, consumer, box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, 1.0F, 0.72F, 0.15F, 1.0F);
        poseStack.popPose();
    }

    private static void renderLootTableId(PoseStack poseStack, MultiBufferSource bufferSource, BlockPos pos, String text, Vec3 cameraPos) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        poseStack.pushPose();
        // The label sits at the block's center relative to the camera; block x 10 with the camera
        // at 8.3 gives 2.2.
        double x = pos.getX() + 0.5D - cameraPos.x;
        double y = pos.getY() + 0.5D - cameraPos.y;
        double z = pos.getZ() + 0.5D - cameraPos.z;
        poseStack.translate(x, y, z);
        // Applying the camera rotation turns the text to face the viewer.
        poseStack.mulPose(minecraft.gameRenderer.getMainCamera().rotation());

        float scale = 0.025F;
        // Each font pixel becomes 0.025 blocks, so a 9-pixel line is about 0.225 blocks tall; the
        // negative Y flips the font's downward y axis upright.
        poseStack.scale(scale, -scale, scale);

        Matrix4f matrix = poseStack.last().pose();
        // Half the width and half the line height are shifted back, which centers the text; a
        // 40-pixel string starts at x -20.
        float textX = -font.width(text) / 2.0F;
        float textY = -font.lineHeight / 2.0F;
        // Full brightness keeps the label readable whatever the light level at the block.
        int light = LightTexture.FULL_BRIGHT;

        // Pale opaque ARGB text with no shadow, drawn in see-through mode on a translucent black
        // background.
        font.drawInBatch(
                text,
                textX,
                textY,
                0xFFFFE0A6,
                false,
                matrix,
                bufferSource,
                Font.DisplayMode.SEE_THROUGH,
                0x60000000,
                light
        );

        poseStack.popPose();
    }

    private static Method findTextPipelineMethod(String methodName) {
        try {
            // The class is looked up by name. If it is absent, the exception is caught and the
            // method reference stays null.
            Class<?> controller = Class.forName("com.github.argon4w.acceleratedrendering.features.text.AcceleratedTextRenderingFeature");
            return controller.getMethod(methodName);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }

    private static boolean useVanillaTextPipeline() {
        return USE_VANILLA_TEXT_PIPELINE != null
                && RESET_TEXT_PIPELINE != null
                && invokeTextPipelineMethod(USE_VANILLA_TEXT_PIPELINE);
    }

    private static boolean invokeTextPipelineMethod(Method method) {
        try {
            // Both methods are static with no arguments, hence the null receiver; any reflective
            // failure returns false.
            method.invoke(null);
            return true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }
}
