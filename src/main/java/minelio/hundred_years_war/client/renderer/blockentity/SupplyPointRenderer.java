/*
 * Draws a yellow wireframe around a supply point's supply area while the block entity asks for its
 * range to be shown, with a faint grid every ten blocks on all six faces. The area comes from the
 * block entity in world coordinates and is shifted by the block position into pose-local space.
 * Grid positions are worked out on the world block grid first and then shifted the same way. The
 * renderer keeps no state of its own and reads the area again on every frame, so changes to it
 * show up on the next frame.
 */
package minelio.hundred_years_war.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;

public class SupplyPointRenderer implements BlockEntityRenderer<SupplyPointBlockEntity> {
    
    public SupplyPointRenderer(BlockEntityRendererProvider.Context context) {
    }
    
    @Override
    public void render(SupplyPointBlockEntity entity, float partialTicks, PoseStack poseStack, 
                      MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // 仅在需要时渲染供给范围
        if (entity.isShowRange()) {
            renderSupplyRange(entity, poseStack, bufferSource);
        }
    }
    
    /**
     * 渲染供给范围的黄色线框
     */
    private void renderSupplyRange(SupplyPointBlockEntity entity, PoseStack poseStack, MultiBufferSource bufferSource) {
        AABB supplyArea = entity.getSupplyArea();
        // A null area means there is nothing to draw, even when the range flag is set.
        if (supplyArea == null) {
            return;
        }
        
        // 从世界坐标转换为相对坐标（相对于方块）
        BlockPos blockPos = entity.getBlockPos();
        // Moving by minus the block position turns world coordinates into block-local ones, and
        // growing by 0.002 pushes the border just beyond the exact area. The grid loops take their
        // extents from this expanded box.
        AABB box = supplyArea.move(-blockPos.getX(), -blockPos.getY(), -blockPos.getZ()).inflate(0.002);

        // 渲染黄色线框
        VertexConsumer vc = bufferSource.getBuffer(RenderType.lines());
        float r = 1.0f;   // 黄
        float g = 1.0f;
        float b = 0.0f;
        float alpha = 0.75f; // 边框透明度
        // 0.75 * 0.3 = 0.225 alpha for the grid lines.
        float gridAlpha = alpha * 0.3f; // 网格更浅
        final int gridStep = 10; // 每隔10格画一条辅助网格

        // 基础包围盒边框
        LevelRenderer.renderLineBox(poseStack, vc,
                box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ,
                r, g, b, alpha);

        // 计算网格范围（按方块栅格）
        // 注意：supplyArea 是世界坐标，这里使用原始坐标计算步进
        int minBlockX = net.minecraft.util.Mth.floor(supplyArea.minX);
        // Floor and ceil widen a fractional area to whole blocks: a min x of 100.3 and a max x of
        // 131.0 give 100 and 131.
        int maxBlockX = net.minecraft.util.Mth.ceil(supplyArea.maxX);
        int minBlockY = net.minecraft.util.Mth.floor(supplyArea.minY);
        int maxBlockY = net.minecraft.util.Mth.ceil(supplyArea.maxY);
        int minBlockZ = net.minecraft.util.Mth.floor(supplyArea.minZ);
        int maxBlockZ = net.minecraft.util.Mth.ceil(supplyArea.maxZ);

        // 沿 X 方向的网格线（YZ 平面）
        for (int x = minBlockX + gridStep; x < maxBlockX; x += gridStep) {
            // Lines fall every 10 blocks counted from the floored minimum, strictly inside the
            // area: for 100 to 131 that is x = 110, 120, 130, which with the block at x = 115
            // become lx = -5, 5, 15.
            double lx = x - blockPos.getX();
            // 顶/底 面的 Y-Z 网格
            LevelRenderer.renderLineBox(poseStack, vc,
                    lx, box.minY, box.minZ,
                    lx, box.minY, box.maxZ,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    lx, box.maxY, box.minZ,
                    lx, box.maxY, box.maxZ,
                    r, g, b, gridAlpha);
            // 前/后 面的 Y-X 网格
            LevelRenderer.renderLineBox(poseStack, vc,
                    lx, box.minY, box.minZ,
                    lx, box.maxY, box.minZ,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    lx, box.minY, box.maxZ,
                    lx, box.maxY, box.maxZ,
                    r, g, b, gridAlpha);
        }

        // 沿 Y 方向的网格线（XZ 平面）
        for (int y = minBlockY + gridStep; y < maxBlockY; y += gridStep) {
            // Each height adds a ring of four lines around the side faces; an area 10 blocks tall
            // or less gets no rings, because the first step already reaches the ceiled maximum.
            double ly = y - blockPos.getY();
            // 前/后 面的 X-Y 网格
            LevelRenderer.renderLineBox(poseStack, vc,
                    box.minX, ly, box.minZ,
                    box.maxX, ly, box.minZ,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    box.minX, ly, box.maxZ,
                    box.maxX, ly, box.maxZ,
                    r, g, b, gridAlpha);
            // 左/右 面的 Y-Z 网格
            LevelRenderer.renderLineBox(poseStack, vc,
                    box.minX, ly, box.minZ,
                    box.minX, ly, box.maxZ,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    box.maxX, ly, box.minZ,
                    box.maxX, ly, box.maxZ,
                    r, g, b, gridAlpha);
        }

        // 沿 Z 方向的网格线（XY 平面）
        for (int z = minBlockZ + gridStep; z < maxBlockZ; z += gridStep) {
            // Together with the X loop, this gives the top and bottom faces lines in both
            // directions and the left and right faces their vertical lines.
            double lz = z - blockPos.getZ();
            // 顶/底 面的 X-Z 网格
            LevelRenderer.renderLineBox(poseStack, vc,
                    box.minX, box.minY, lz,
                    box.maxX, box.minY, lz,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    box.minX, box.maxY, lz,
                    box.maxX, box.maxY, lz,
                    r, g, b, gridAlpha);
            // 左/右 面的 Z-Y 网格
            LevelRenderer.renderLineBox(poseStack, vc,
                    box.minX, box.minY, lz,
                    box.minX, box.maxY, lz,
                    r, g, b, gridAlpha);
            LevelRenderer.renderLineBox(poseStack, vc,
                    box.maxX, box.minY, lz,
                    box.maxX, box.maxY, lz,
                    r, g, b, gridAlpha);
        }
    }
    
    /**
     * 256 blocks, far beyond the spawn point renderer's 50, so wide supply areas stay drawn from a
     * distance.
     */
    public int getViewDistance() {
        // 设置较大的可视距离
        return 256;
    }
    
    @Override
    public boolean shouldRenderOffScreen(SupplyPointBlockEntity pBlockEntity) {
        // 即使在视锥体外也渲染
        return true;
    }
}
