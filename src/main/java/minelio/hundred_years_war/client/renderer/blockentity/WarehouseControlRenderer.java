/*
 * Outlines a warehouse control block's work area as a single white wireframe box, only while the
 * block entity's show-range flag is set and its work area is not null; there is no grid, and the
 * box is drawn at long range and outside the view frustum so a large area stays visible.
 */
package minelio.hundred_years_war.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;

public class WarehouseControlRenderer implements BlockEntityRenderer<WarehouseControlBlockEntity> {
    
    public WarehouseControlRenderer(BlockEntityRendererProvider.Context context) {
    }
    
    @Override
    public void render(WarehouseControlBlockEntity entity, float partialTicks, PoseStack poseStack, 
                      MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // 仅在需要时渲染工作范围
        if (entity.isShowRange()) {
            AABB workArea = entity.getWorkArea();
            if (workArea != null) {
                float r = 1.0f, g = 1.0f, b = 1.0f, a = 1.0f; // 白色
                
                // 相对实体位置转换
                BlockPos entityPos = entity.getBlockPos();
                // Shifting by minus the block position turns the world-space area into pose-local
                // coordinates; the box is not inflated, so its edges lie exactly on the area
                // bounds.
                AABB relativeAABB = workArea.move(-entityPos.getX(), -entityPos.getY(), -entityPos.getZ());
                
                // 渲染白色线框边界
                LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()), 
                    relativeAABB.minX, relativeAABB.minY, relativeAABB.minZ, 
                    relativeAABB.maxX, relativeAABB.maxY, relativeAABB.maxZ, 
                    r, g, b, a, r, g, b);
            }
        }
    }
    
    public int getViewDistance() {
        // 设置较大的可视距离
        return 256;
    }
    
    @Override
    public boolean shouldRenderOffScreen(WarehouseControlBlockEntity pBlockEntity) {
        // True keeps the outline drawn even when the block itself is outside the view frustum, as
        // the work area can reach far beyond it.
        return true;
    }
}
