/*
 * Renders the skeleton horse with the vanilla skeleton horse model and texture, plus a private
 * layer that draws equestrian body armor over it. Each frame the layer copies the parent model's
 * state into its own armor model and poses it the same way. It tints the armor with the item's dye
 * colour and sends it through the stealth helper, so armor turns translucent together with the
 * body.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.AbstractHorseRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AnimalArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonHorseEntity;

public class HywSkeletonHorseRenderer extends AbstractHorseRenderer<HywSkeletonHorseEntity, HorseModel<HywSkeletonHorseEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.withDefaultNamespace("textures/entity/horse/horse_skeleton.png");

    public HywSkeletonHorseRenderer(EntityRendererProvider.Context context) {
        super(context, new HorseModel(context.bakeLayer(ModelLayers.SKELETON_HORSE)), 1.0F);
        // The armor layer is added once and stays for the renderer's lifetime.
        this.addLayer(new HywSkeletonHorseArmorLayer(this, context.getModelSet()));
    }

    public ResourceLocation getTextureLocation(HywSkeletonHorseEntity entity) {
        return TEXTURE;
    }

    private static class HywSkeletonHorseArmorLayer extends RenderLayer<HywSkeletonHorseEntity, HorseModel<HywSkeletonHorseEntity>> {
        /**
         * A separate model baked from the horse armor layer, so posing it never disturbs the
         * parent body model.
         */
        private final HorseModel<HywSkeletonHorseEntity> model;

        HywSkeletonHorseArmorLayer(RenderLayerParent<HywSkeletonHorseEntity, HorseModel<HywSkeletonHorseEntity>> parent, EntityModelSet models) {
            super(parent);
            this.model = new HorseModel(models.bakeLayer(ModelLayers.HORSE_ARMOR));
        }

        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, HywSkeletonHorseEntity entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            ItemStack itemStack = entity.getBodyArmorItem();
            // Only equestrian-type animal armor is drawn; an empty slot or any other item draws
            // nothing.
            if (itemStack.getItem() instanceof AnimalArmorItem body && body.getBodyType() == AnimalArmorItem.BodyType.EQUESTRIAN) {
                HorseModel<HywSkeletonHorseEntity> parentModel = this.getParentModel();
                // Properties are copied first, then preparation and animation are rerun with the
                // same inputs, so the armor's limbs line up with the body.
                parentModel.copyPropertiesTo(this.model);
                this.model.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTicks);
                this.model.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
                // OR with 0xFF000000 forces full alpha; an undyed item gets the default 0xFFFFFF
                // and becomes opaque white (no tint), while a dye of 0xFF0000 gives 0xFFFF0000.
                int color = -16777216 | DyedItemColor.getOrDefault(itemStack, 16777215);
                // Translucent during stealth; otherwise cutout with culling off.
                RenderType renderType = StealthRenderHelper.shouldRenderTranslucent(entity)
                        ? StealthRenderHelper.translucentEntityRenderType(body.getTexture())
                        : RenderType.entityCutoutNoCull(body.getTexture());
                VertexConsumer vertexConsumer = StealthRenderHelper
                        .wrapBufferIfNeeded(entity, buffer)
                        .getBuffer(renderType);
                // NO_OVERLAY keeps the armor free of the hurt and death overlay tint.
                this.model.renderToBuffer(poseStack, vertexConsumer, packedLight, OverlayTexture.NO_OVERLAY, color);
            }
        }
    }
}
