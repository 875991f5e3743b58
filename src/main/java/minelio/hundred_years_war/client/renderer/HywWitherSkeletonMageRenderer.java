/*
 * Renders the wither skeleton mage with the mod's skeleton model and the vanilla wither skeleton
 * texture, scaled to 1.2 times size. The constructor adds armor, charged-spell and spellbook
 * accessory layers in that order. After the base render, a compat helper draws extra spell visuals
 * with the same pose stack and buffer, so they follow the finished body and layers.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.renderer.layers.IronChargeSpellLayer;
import minelio.hundred_years_war.client.renderer.layers.IronSpellbookAccessoryLayer;
import minelio.hundred_years_war.client.utils.HywIronSpellNpcVisualCompat;
import minelio.hundred_years_war.main.entity.entities.HywWitherSkeletonMageEntity;

public class HywWitherSkeletonMageRenderer extends HumanoidMobRenderer<HywWitherSkeletonMageEntity, HywSkeletonModel<HywWitherSkeletonMageEntity>> {
    private static final ResourceLocation WITHER_SKELETON_LOCATION = ResourceLocation.parse("textures/entity/skeleton/wither_skeleton.png");

    public HywWitherSkeletonMageRenderer(EntityRendererProvider.Context context) {
        // The body uses the plain skeleton layer, and only the texture marks it as a wither
        // skeleton; 0.5F is the shadow radius.
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5F);
        // Unlike the plain mage, the armor models here are HywSkeletonModel instances baked from
        // the wither skeleton armor layers, so no casts are needed.
        this.addLayer(new HumanoidArmorLayer(this,
                new HywSkeletonModel<>(context.bakeLayer(ModelLayers.WITHER_SKELETON_INNER_ARMOR)),
                new HywSkeletonModel<>(context.bakeLayer(ModelLayers.WITHER_SKELETON_OUTER_ARMOR)),
                context.getModelManager()));
        this.addLayer(new IronChargeSpellLayer<>(this));
        this.addLayer(new IronSpellbookAccessoryLayer<>(this, context.getItemRenderer()));
    }

    @Override
    public void render(HywWitherSkeletonMageEntity entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, yaw, partialTicks, poseStack, buffer, packedLight);
        // Runs after super.render so the spell visuals come after the body and layers in draw
        // order.
        HywIronSpellNpcVisualCompat.renderSpellHelper(entity, poseStack, buffer, partialTicks);
    }

    public ResourceLocation getTextureLocation(HywWitherSkeletonMageEntity entity) {
        return WITHER_SKELETON_LOCATION;
    }

    /**
     * A uniform factor of 1.2 keeps proportions; a two-block-tall body draws about 2.4 blocks
     * tall, and the layers scale with it because they draw under the same pose.
     */
    protected void scale(HywWitherSkeletonMageEntity entity, PoseStack poseStack, float tickDelta) {
        poseStack.scale(1.2F, 1.2F, 1.2F);
    }
}
