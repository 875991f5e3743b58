/*
 * Draws a vanilla barrel item attached to the demolitionist's body. The pose stack is moved into
 * the parent model's body part transform, then offset and flipped, and the barrel is rendered in
 * the fixed item display context. Because it follows the body part, the barrel moves with whatever
 * pose the model gave the body for this frame.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import minelio.hundred_years_war.client.models.BanditDemolitionistModel;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditDemolitionistEntity;

public class BanditDemolitionistBarrelLayer extends RenderLayer<BanditDemolitionistEntity, BanditDemolitionistModel<BanditDemolitionistEntity>> {

    /**
     * One stack shared by every demolitionist and never modified here, so no stack is allocated
     * per frame.
     */
    private static final ItemStack BARREL_STACK = new ItemStack(Items.BARREL);
    private final ItemRenderer itemRenderer;

    public BanditDemolitionistBarrelLayer(RenderLayerParent<BanditDemolitionistEntity, BanditDemolitionistModel<BanditDemolitionistEntity>> parent, ItemRenderer itemRenderer) {
        super(parent);
        this.itemRenderer = itemRenderer;
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, BanditDemolitionistEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        poseStack.pushPose();

        BanditDemolitionistModel<BanditDemolitionistEntity> model = this.getParentModel();

        // Reads the body part's current position and rotation, so this relies on the parent model
        // having been posed for this entity before the layer runs.
        model.body.translateAndRotate(poseStack);

        // Offsets are in body space, 0.3 along Y and -0.4 along Z, and the 180° turn about X then
        // flips the barrel over.
        poseStack.translate(0.0F, 0.3F, -0.4F);
        poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));


        RenderingEntityTracker.runWithOptimizationSuppressed(() -> {
            // The entity id is passed as the render seed, so a given entity gets the same seed
            // every frame.
            this.itemRenderer.renderStatic(BARREL_STACK, ItemDisplayContext.FIXED, packedLight, OverlayTexture.NO_OVERLAY, poseStack, buffer, entity.level(), entity.getId());
        });

        // Matches the push above, so the body transform does not leak into later layers.
        poseStack.popPose();
    }
}
