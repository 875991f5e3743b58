/*
 * Draws a white wireframe box around a breeding workstation's work area whenever the block entity
 * asks for its range to be shown. Every block entity passed to render is appended to a static list
 * shared by all instances, whether or not a box was drawn. The list can be read through
 * getRenderedEntities and emptied through clearRenderedEntities. Because render appends on each
 * call, the same block entity shows up once per render call until the list is cleared.
 */
package minelio.hundred_years_war.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationBlockEntity;

public class BreedingWorkstationRenderer implements BlockEntityRenderer<BreedingWorkstationBlockEntity> {
    /**
     * Static, so one list serves every instance of this renderer and the static accessors; only
     * clearRenderedEntities removes entries.
     */
    private static final List<BreedingWorkstationBlockEntity> renderedEntities = new ArrayList<>();

    public BreedingWorkstationRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(BreedingWorkstationBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // 如果需要显示范围，渲染范围边框
        if (blockEntity.isShowRange()) {
            AABB workArea = blockEntity.getWorkArea();
            // With no work area nothing is drawn, but the block entity is still recorded below.
            if (workArea != null) {
                // 设置边框颜色（白色）
                float r = 1.0f;
                float g = 1.0f;
                float b = 1.0f;
                float a = 1.0f; // 完全不透明

                // 将世界坐标系的 AABB 转换为相对于渲染位置的偏移
                net.minecraft.core.BlockPos blockPos = blockEntity.getBlockPos();
                // The pose stack is already at the block's origin, so the box is shifted by minus
                // the block position. Example: block at (10,64,-5), area (5,60,-10)-(16,70,1)
                // becomes (-5,-4,-5)-(6,6,6).
                AABB relativeAABB = workArea.move(-blockPos.getX(), -blockPos.getY(), -blockPos.getZ());

                // 绘制三维线框边框
                LevelRenderer.renderLineBox(
                        poseStack,
                        bufferSource.getBuffer(RenderType.lines()),
                        relativeAABB.minX, relativeAABB.minY, relativeAABB.minZ,
                        relativeAABB.maxX, relativeAABB.maxY, relativeAABB.maxZ,
                        r, g, b, a,
                        r, g, b
                );
            }
        }

        // 将处理过的方块实体添加到列表中
        renderedEntities.add(blockEntity);
    }

    @Override
    public int getViewDistance() {
        return 256; // 在256格距离内渲染
    }

    /**
     * 获取所有已渲染的方块实体
     * @return 已渲染的方块实体列表
     */
    public static List<BreedingWorkstationBlockEntity> getRenderedEntities() {
        // The live list is returned, not a copy, so callers see later additions and any clear.
        return renderedEntities;
    }

    /**
     * 清除已渲染的方块实体列表
     */
    public static void clearRenderedEntities() {
        // Because the list is static, this empties it for every instance at once.
        renderedEntities.clear();
    }
}
