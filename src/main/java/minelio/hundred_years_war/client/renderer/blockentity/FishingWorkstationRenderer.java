/*
 * Draws a white wireframe box around a fishing workstation's work area when the block entity has
 * range display enabled. Each block entity passed to render is appended to a static list shared by
 * every instance, drawn or not. Readers get that list from getRenderedEntities and empty it with
 * clearRenderedEntities. Since each render call appends, an entity appears repeatedly until a
 * clear.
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

import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;

public class FishingWorkstationRenderer implements BlockEntityRenderer<FishingWorkstationBlockEntity> {
    /**
     * Static, so all instances and both static accessors share this one list.
     */
    private static final List<FishingWorkstationBlockEntity> renderedEntities = new ArrayList<>();

    public FishingWorkstationRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(FishingWorkstationBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (blockEntity.isShowRange()) {
            AABB workArea = blockEntity.getWorkArea();
            // A missing work area means no box, but the entity is still recorded below.
            if (workArea != null) {
                float r = 1.0f;
                float g = 1.0f;
                float b = 1.0f;
                float a = 1.0f;

                net.minecraft.core.BlockPos blockPos = blockEntity.getBlockPos();
                // Converts the world-space area to offsets from the block's corner, where the pose
                // stack already sits. Example: block (8,62,8), area (3,60,3)-(14,63,14) becomes
                // (-5,-2,-5)-(6,1,6).
                AABB relativeAABB = workArea.move(-blockPos.getX(), -blockPos.getY(), -blockPos.getZ());

                // Opaque white lines drawn from the six relative bounds in the lines render type.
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

        // Runs on every render call, so the same block entity is appended again each time.
        renderedEntities.add(blockEntity);
    }

    @Override
    public int getViewDistance() {
        // Block entities up to 256 blocks away still get rendered, so the range box stays visible
        // from far off.
        return 256;
    }

    /**
     * 清除已渲染的方块实体列表
     */
    public static void clearRenderedEntities() {
        renderedEntities.clear();
    }

    /**
     * 获取所有已渲染的方块实体
     */
    public static List<FishingWorkstationBlockEntity> getRenderedEntities() {
        // Returns the live static list rather than a copy.
        return renderedEntities;
    }
}
