// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.ItemInHandRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Hands items to the item renderer; nothing is drawn.
 */
public class ItemInHandRenderer {
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer) {
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.itemRenderer = itemRenderer;
    }

    public void renderItem(LivingEntity entity, ItemStack itemStack, ItemDisplayContext displayContext, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (!itemStack.isEmpty()) {
            // Passes a null level and seed 0; Minecraft passes the entity's level and a seed from
            // its id and the display context.
            this.itemRenderer.renderStatic(entity, itemStack, displayContext, leftHand, poseStack, buffer, null,
                    packedLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0);
        }
    }
}
