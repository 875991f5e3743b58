/*
 * Draws a white wireframe box around a mining workstation's work area when the block entity has
 * range display turned on. Every block entity passed to render is appended to a static list shared
 * by all instances, with or without a box. The list is read through getRenderedEntities and
 * emptied through clearRenderedEntities. Repeated renders add the same entity again until a clear.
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

import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;

public class MiningWorkstationRenderer implements BlockEntityRenderer<MiningWorkstationBlockEntity> {
    /**
     * Static, so every instance and both accessors work on this single list.
     */
    private static final List<MiningWorkstationBlockEntity> renderedEntities = new ArrayList<>();

    public MiningWorkstationRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(MiningWorkstationBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (blockEntity.isShowRange()) {
            AABB workArea = blockEntity.getWorkArea();
            // No area means nothing is drawn, but the entity is still recorded below.
            if (workArea != null) {
                float r = 1.0f;
                float g = 1.0f;
                float b = 1.0f;
                float a = 1.0f;

                net.minecraft.core.BlockPos blockPos = blockEntity.getBlockPos();
                // Shifts the world box by minus the block position, since drawing starts at the
                // block's corner. Example: block (0,12,0), area (-8,-20,-8)-(9,13,9) becomes
                // (-8,-32,-8)-(9,1,9).
                AABB relativeAABB = workArea.move(-blockPos.getX(), -blockPos.getY(), -blockPos.getZ());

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

        // Appended on every render call, so duplicates build up until cleared.
        renderedEntities.add(blockEntity);
    }

    @Override
    public int getViewDistance() {
        // Keeps the block entity rendered out to 256 blocks away.
        return 256;
    }

    /**
     * 获取所有已渲染的方块实体
     */
    public static List<MiningWorkstationBlockEntity> getRenderedEntities() {
        // The live static list is returned, not a copy.
        return renderedEntities;
    }

    /**
     * 清除已渲染的方块实体列表
     */
    public static void clearRenderedEntities() {
        renderedEntities.clear();
    }
}
