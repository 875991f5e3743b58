/*
 * Marks the command staff's move and attack-move targets in the world while the player holds a
 * CommandStaffItem in the main hand and freecam is off. Each frame onRenderLevelStage refreshes
 * the CommandStaffHandler singleton from the player. Then renderTargetPositions reads both block
 * positions and draws a flat pair of nested squares for each, green for move and red for
 * attack-move, before flushing the line batch.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Camera;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.LevelRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * 指挥棒目标位置渲染器
 * 在世界空间渲染指挥棒选择的移动和攻击目标位置
 */
@EventBusSubscriber(modid = "hundred_years_war", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class CommandStaffTargetRenderer {
    
    /**
     * Left empty, since the event bus annotation does the subscribing.
     */
    public static void register() {
    }

    /**
     * The handler is updated from the player only once a staff is confirmed in the main hand, and
     * always before renderTargetPositions reads its targets.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
            // Drawn once per frame, after translucent blocks.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                return;
            }
            // 只在非 freecam 模式下渲染
            if (Freecam.isEnabled()) {
                return;
            }
            
            // 检查玩家是否存在
            Minecraft client = Minecraft.getInstance();
            Player player = client.player;
            if (player == null) {
                return;
            }
            
            // 检查主手是否持有指挥棒
            ItemStack mainHand = player.getMainHandItem();
            // The empty stack is rejected before its item is checked; only the main hand counts,
            // so a staff in the off hand shows no markers.
            if (mainHand.isEmpty() || !(mainHand.getItem() instanceof CommandStaffItem)) {
                return;
            }
            
            // 获取 CommandStaffHandler 中的目标位置
            CommandStaffHandler handler = CommandStaffHandler.getInstance();
            handler.updateCurrentCommandStaff(player);
            
            PoseStack poseStack = event.getPoseStack();
            Camera camera = event.getCamera();
            
            // 渲染移动目标位置（绿色）和攻击目标位置（红色）
            renderTargetPositions(poseStack, camera, handler, client);
    }
    
    /**
     * 渲染目标位置
     */
    private static void renderTargetPositions(PoseStack poseStack, Camera camera, 
                                               CommandStaffHandler handler, Minecraft client) {
        Vec3 cameraPos = camera.getPosition();
        
        // 获取 Immediate buffer source
        MultiBufferSource.BufferSource bufferSource = client.renderBuffers().bufferSource();
        // Both markers share one lines buffer that is flushed once at the end; the flush runs even
        // when neither target is set, and then draws nothing.
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.lines());
        
        // 渲染移动目标位置（绿色）
        BlockPos movePos = handler.getTargetBlockPos();
        if (movePos != null) {
            renderTargetBox(poseStack, vertexConsumer, movePos, cameraPos, 0.0f, 1.0f, 0.0f);
        }
        
        // 渲染攻击目标位置（红色）
        BlockPos attackMovePos = handler.getAttackMoveBlockPos();
        if (attackMovePos != null) {
            renderTargetBox(poseStack, vertexConsumer, attackMovePos, cameraPos, 1.0f, 0.0f, 0.0f);
        }
        
        // 提交渲染
        bufferSource.endBatch(RenderType.lines());
    }
    
    /**
     * 渲染单个目标框
     */
    private static void renderTargetBox(PoseStack poseStack, VertexConsumer vertexConsumer,
                                         BlockPos pos, Vec3 cameraPos,
                                         float r, float g, float b) {
        Minecraft client = Minecraft.getInstance();

        // 在世界空间计算位置 → 投影 → 转到相机相对
        Vec3 worldPos = new Vec3(pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5);
        // The anchor is the block's horizontal centre 1.1 above its base: pos (4, 70, 8) gives
        // (4.5, 71.1, 8.5), 0.1 above the top face; only this one point is projected, so the
        // squares built around it stay axis-aligned.
        if (client.level != null) {
            worldPos = SableEntityRotationCompat.projectToWorld(
                client.level, worldPos, SableEntityRotationCompat.getClientPartialTick());
        }
        // Made camera-relative before the squares are built, so every box coordinate below is
        // already in the pose stack's space.
        Vec3 boxCenter = worldPos.subtract(cameraPos);

        // The outer square spans 2 × 0.5 = 1.0 block and the inner uses 0.6 of the half-size, 0.3,
        // so it spans 0.6 block; for the example anchor x runs 4.0 to 5.0 outside and 4.2 to 4.8
        // inside, before the camera offset.
        double boxSize = 0.5;
        // Only X and Z get extents while min and max Y both stay at the anchor height, so
        // renderLineBox draws each box as a flat square whose top and bottom outlines coincide.
        double outerMinX = boxCenter.x - boxSize;
        double outerMinZ = boxCenter.z - boxSize;
        double outerMaxX = boxCenter.x + boxSize;
        double outerMaxZ = boxCenter.z + boxSize;

        double innerMinX = boxCenter.x - boxSize * 0.6;
        double innerMinZ = boxCenter.z - boxSize * 0.6;
        double innerMaxX = boxCenter.x + boxSize * 0.6;
        double innerMaxZ = boxCenter.z + boxSize * 0.6;

        // 外框（正方形）
        AABB outerBox = new AABB(
            outerMinX, boxCenter.y, outerMinZ,
            outerMaxX, boxCenter.y, outerMaxZ
        );

        // 内框（正方形）
        AABB innerBox = new AABB(
            innerMinX, boxCenter.y, innerMinZ,
            innerMaxX, boxCenter.y, innerMaxZ
        );

        // 渲染外框和内框
        LevelRenderer.renderLineBox(poseStack, vertexConsumer, outerBox.minX, outerBox.minY, outerBox.minZ,
                outerBox.maxX, outerBox.maxY, outerBox.maxZ, r, g, b, 1.0f);
        LevelRenderer.renderLineBox(poseStack, vertexConsumer, innerBox.minX, innerBox.minY, innerBox.minZ,
                innerBox.maxX, innerBox.maxY, innerBox.maxZ, r, g, b, 1.0f);
    }
}
