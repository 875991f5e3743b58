package minelio.hundred_years_war.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.main.blocks.BaseStructureCoreBlockEntity;

/**
 * Outlines each structure core's bounding box while freecam is on, and records every core it is
 * asked to render.
 */
public class BaseStructureCoreRenderer implements BlockEntityRenderer<BaseStructureCoreBlockEntity> {
    
    /**
     * Shared by all renderer instances. Every render call appends, so the same core is added again
     * each frame. Entries stay until clearRenderedEntities runs.
     */
    private static final List<BaseStructureCoreBlockEntity> renderedEntities = new ArrayList<>();
    
    public BaseStructureCoreRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(BaseStructureCoreBlockEntity coreBlockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int combinedLightIn, int combinedOverlayIn) {
        if (!Freecam.isEnabled()) return; // Only render if freecam is enabled

        // Get the bounding box from the core block entity
        AABB boundingBox = coreBlockEntity.getBoundingBox();
        // A null box skips drawing, but the core is still added to renderedEntities below. With
        // freecam off, nothing is added.
        if (boundingBox != null) {
                                                   // Selected cores are drawn in a brighter green
                                                   // (0.56, 0.93, 0.56) than unselected ones (0.3, 0.5,
                                                   // 0.3).
                                                   boolean isSelected = coreBlockEntity.isSelected();
                                                float red = isSelected ? 0.56f : 0.3f;
                   float green = isSelected ?  0.93f : 0.5f;
                   float blue = isSelected ? 0.56f : 0.3f;
                        
                        // Draw the bounding box in green
                        LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()), 
                            boundingBox.minX, boundingBox.minY, boundingBox.minZ, 
                            boundingBox.maxX, boundingBox.maxY, boundingBox.maxZ, 
                            red, green, blue, 1.0f, // RGBA with full alpha
                            red, green, blue); // Axis line colors
                        
                        // Draw a second box starting one block higher for better visibility
                        AABB upperBox = new AABB(
                            boundingBox.minX, boundingBox.minY + 1.0, boundingBox.minZ, 
                            boundingBox.maxX, boundingBox.maxY, boundingBox.maxZ
                        );
                        // The upper box shares the top face, so a box only one block tall
                        // collapses to a flat outline.
                        LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()), 
                            upperBox.minX, upperBox.minY, upperBox.minZ, 
                            upperBox.maxX, upperBox.maxY, upperBox.maxZ, 
                            red, green, blue, 1.0f, // RGBA with full alpha
                            red, green, blue); // Axis line colors
        }
        
        // Add to rendered entities list
        renderedEntities.add(coreBlockEntity);
    }

    /**
     * Get the rendered distance for this renderer.
     * @return the render distance
     */
    public int getViewDistance () {
        return 256; // Large render distance to see highlights from far away
    }

    /**
     * Check if this renderer should render while the block entity is off screen.
     * @param coreBlockEntity the block entity
     * @return true to keep rendering off screen
     */
    @Override
    public boolean shouldRenderOffScreen(BaseStructureCoreBlockEntity coreBlockEntity)
    {
        return true;
    }

    public static List<BaseStructureCoreBlockEntity> getRenderedEntities() {
        return renderedEntities;
    }
    
    public static void clearRenderedEntities() {
        renderedEntities.clear();
    }
}
