// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.entity.ItemRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Answers the missing model for every item; nothing is drawn.
 */
public class ItemRenderer {
    private final ModelManager modelManager;

    /**
     * The game's constructor also takes the texture manager, item colors and other renderers; this
     * one keeps only the model manager.
     */
    public ItemRenderer(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        return this.modelManager.getMissingModel();
    }

    public void render(ItemStack itemStack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
                       MultiBufferSource bufferSource, int combinedLight, int combinedOverlay, BakedModel model) {
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int combinedLight, int combinedOverlay,
                             PoseStack poseStack, MultiBufferSource bufferSource, @Nullable Level level, int seed) {
        this.renderStatic(null, stack, displayContext, false, poseStack, bufferSource, level, combinedLight, combinedOverlay, seed);
    }

    public void renderStatic(@Nullable LivingEntity entity, ItemStack itemStack, ItemDisplayContext displayContext,
                             boolean leftHand, PoseStack poseStack, MultiBufferSource bufferSource, @Nullable Level level,
                             int combinedLight, int combinedOverlay, int seed) {
        if (!itemStack.isEmpty()) {
            BakedModel model = this.getModel(itemStack, level, entity, seed);
            this.render(itemStack, displayContext, leftHand, poseStack, bufferSource, combinedLight, combinedOverlay, model);
        }
    }
}
