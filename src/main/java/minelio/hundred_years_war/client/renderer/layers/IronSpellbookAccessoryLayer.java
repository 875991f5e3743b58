package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

/**
 * Draws the mage's spellbook accessory hanging at its left hip, the way a player's equipped
 * spellbook is shown. Nothing is drawn when the mage has no spellbook accessory.
 */
public class IronSpellbookAccessoryLayer<T extends IronMageEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private final ItemRenderer itemRenderer;

    public IronSpellbookAccessoryLayer(RenderLayerParent<T, M> renderer, ItemRenderer itemRenderer) {
        super(renderer);
        this.itemRenderer = itemRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack spellbook = entity.getSpellbookAccessoryStack();
        if (spellbook == null || spellbook.isEmpty()) {
            return;
        }
        // Push and pop keep the hip transforms out of the layers drawn after this one.
        poseStack.pushPose();
        // Follows the body, so the book sways and bends with it.
        this.getParentModel().body.translateAndRotate(poseStack);
        // Model units are sixteenths of a block: 4.5 to the side puts the book just outside the
        // left hip, 11 down puts it at belt height.
        poseStack.translate(4.5F / 16.0F, 11.0F / 16.0F, 0.0F);
        // The 90 degree turn about Y sets the book against the side of the hip. The 180 degree
        // turn about Z turns it upright in the body's model space, where +Y points down.
        poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        // The book is shrunk to 45% of its fixed display size.
        poseStack.scale(0.45F, 0.45F, 0.45F);
        // The entity id is the model seed, so a given mage always shows the same item model
        // variant.
        this.itemRenderer.renderStatic(spellbook, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffer, entity.level(), entity.getId());
        poseStack.popPose();
    }
}
