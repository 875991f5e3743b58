/*
 * Renders the skeleton mage with the mod's skeleton model and the vanilla skeleton texture. The
 * constructor adds layers in this order: skeleton-proportioned armor, a charged-spell effect layer
 * and a spellbook accessory layer. After the base render, a compat helper draws extra spell
 * visuals with the same pose stack and buffer, so they appear after the finished model and all
 * layers.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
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
import minelio.hundred_years_war.main.entity.entities.HywSkeletonMageEntity;

public class HywSkeletonMageRenderer extends HumanoidMobRenderer<HywSkeletonMageEntity, HywSkeletonModel<HywSkeletonMageEntity>> {
    private static final ResourceLocation SKELETON_LOCATION = ResourceLocation.parse("textures/entity/skeleton/skeleton.png");

    public HywSkeletonMageRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius.
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5F);
        // Raw types and casts let vanilla skeleton armor models sit in a layer whose parent uses
        // HywSkeletonModel; skeleton armor layers fit the thin limbs.
        this.addLayer(new HumanoidArmorLayer(this,
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_INNER_ARMOR)),
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_OUTER_ARMOR)),
                context.getModelManager()));
        this.addLayer(new IronChargeSpellLayer<>(this));
        this.addLayer(new IronSpellbookAccessoryLayer<>(this, context.getItemRenderer()));
    }

    @Override
    public void render(HywSkeletonMageEntity entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, yaw, partialTicks, poseStack, buffer, packedLight);
        // Runs after super.render so the spell visuals come after the body and layers in draw
        // order.
        HywIronSpellNpcVisualCompat.renderSpellHelper(entity, poseStack, buffer, partialTicks);
    }

    public ResourceLocation getTextureLocation(HywSkeletonMageEntity entity) {
        // Every skeleton mage shares this one texture.
        return SKELETON_LOCATION;
    }
}
