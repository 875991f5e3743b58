/*
 * Hooks the start of level rendering to draw ground markers for a held command staff when freecam
 * is off. Each frame it checks the main-hand item and refreshes the command staff handler with the
 * player. It then asks the handler for a move target and an attack-move target, and draws each one
 * that is set as two nested flat squares hovering just above that block. Coordinates are made
 * relative to the camera before drawing.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.main.item.CommandStaffItem;

@Mixin(LevelRenderer.class)
public class CommandStaffLevelRenderMixin {
    
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void onRenderLevel(DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera,
                               GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f frustumMatrix,
                               Matrix4f projectionMatrix, CallbackInfo ci) {
        // Markers are drawn only in normal view; in freecam this injection does nothing.
        if (Freecam.isEnabled()) return;
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        
        ItemStack mainHandItem = player.getMainHandItem();
        if (mainHandItem.isEmpty() || !(mainHandItem.getItem() instanceof CommandStaffItem)) return;
        
        CommandStaffHandler handler = CommandStaffHandler.getInstance();
        // The handler is updated with the player before its positions are read, so the markers
        // reflect the state after this call.
        handler.updateCurrentCommandStaff(player);
        
        // Render target position indicators
        // renderLevel takes no pose stack; the boxes are drawn with the view rotation.
        PoseStack poseStack = new PoseStack();
        poseStack.mulPose(frustumMatrix);
        renderTargetPositions(poseStack, camera, handler);
    }
    
    @Unique
    private void renderTargetPositions(PoseStack poseStack, Camera camera, CommandStaffHandler handler) {
        Vec3 cameraPos = camera.getPosition();
        // Both markers write into the same lines buffer, taken from the main buffer source.
        VertexConsumer vertexConsumer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.lines());
        
        // Render target position (green for move position)
        BlockPos targetPos = handler.getTargetBlockPos();
        // A null position means no target of that kind is set, and its marker is left out.
        if (targetPos != null) {
            renderTargetBox(poseStack, vertexConsumer, targetPos, cameraPos, 0.0f, 1.0f, 0.0f);
        }
        
        // Render attack move position (red for attack move position)
        BlockPos attackMovePos = handler.getAttackMoveBlockPos();
        if (attackMovePos != null) {
            renderTargetBox(poseStack, vertexConsumer, attackMovePos, cameraPos, 1.0f, 0.0f, 0.0f);
        }
    }
    
    @Unique
    private void renderTargetBox(PoseStack poseStack, VertexConsumer vertexConsumer, BlockPos pos, 
                                Vec3 cameraPos, float red, float green, float blue) {
        // Create a box slightly above the target position
        Vec3 targetVec = new Vec3(pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5).subtract(cameraPos);
        
        // Create a small box around the target position
        double size = 0.5;
        // These are half-widths, so the outer square is 1.0 block across and the inner one 0.6.
        double innerSize = 0.3;
        
        // Outer box edges
        double minX = targetVec.x - size;
        // minY and maxY are the same height, so both boxes are flat squares with no vertical
        // extent.
        double minY = targetVec.y;
        double minZ = targetVec.z - size;
        double maxX = targetVec.x + size;
        double maxY = targetVec.y;
        double maxZ = targetVec.z + size;
        
        // Inner box edges
        double innerMinX = targetVec.x - innerSize;
        double innerMinZ = targetVec.z - innerSize;
        double innerMaxX = targetVec.x + innerSize;
        double innerMaxZ = targetVec.z + innerSize;
        
        // The AABBs only hold the corners; their fields are passed straight to renderLineBox.
        AABB outerBox = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        AABB innerBox = new AABB(innerMinX, minY, innerMinZ, innerMaxX, maxY, innerMaxZ);
        
        // Draw outer box
        LevelRenderer.renderLineBox(poseStack, vertexConsumer, outerBox.minX, outerBox.minY, outerBox.minZ, 
                                  outerBox.maxX, outerBox.maxY, outerBox.maxZ, red, green, blue, 1.0f);
        
        // Draw inner box
        LevelRenderer.renderLineBox(poseStack, vertexConsumer, innerBox.minX, innerBox.minY, innerBox.minZ, 
                                  innerBox.maxX, innerBox.maxY, innerBox.maxZ, red, green, blue, 1.0f);
    }
}
