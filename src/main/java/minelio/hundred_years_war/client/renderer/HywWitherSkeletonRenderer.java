/*
 * Draws the mod's wither skeleton entity with its own skeleton model, baked from that model's
 * layer, and with the vanilla wither skeleton texture. Armor goes through a vanilla armor layer
 * whose inner and outer models are the same skeleton model class, baked from the wither skeleton
 * armor layers. Every draw of the entity, its armor included, is scaled by 1.2 on each axis.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.main.entity.entities.HywWitherSkeletonEntity;

public class HywWitherSkeletonRenderer extends HumanoidMobRenderer<HywWitherSkeletonEntity, HywSkeletonModel<HywWitherSkeletonEntity>> {
    /**
     * The string has no namespace, so parse files it under the default minecraft namespace and the
     * vanilla wither skeleton texture is used.
     */
    private static final ResourceLocation WITHER_SKELETON_LOCATION =
            ResourceLocation.parse("textures/entity/skeleton/wither_skeleton.png");

    public HywWitherSkeletonRenderer(EntityRendererProvider.Context pContext) {
        // The last argument is the shadow radius passed to the vanilla humanoid renderer.
        super(pContext, new HywSkeletonModel<>(pContext.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5f);
        this.addLayer(new HumanoidArmorLayer(this,
                new HywSkeletonModel<>(pContext.bakeLayer(ModelLayers.WITHER_SKELETON_INNER_ARMOR)),
                new HywSkeletonModel<>(pContext.bakeLayer(ModelLayers.WITHER_SKELETON_OUTER_ARMOR)),
                pContext.getModelManager()));
    }

    @Override
    public ResourceLocation getTextureLocation(HywWitherSkeletonEntity pEntity) {
        // Every instance gets this one texture; nothing is read from the entity.
        return WITHER_SKELETON_LOCATION;
    }

    @Override
    protected void scale(HywWitherSkeletonEntity pLivingEntity, PoseStack pPoseStack, float pPartialTickTime) {
        // This replaces the base scale step without calling it, and applies one 1.2 factor to all
        // three axes so the proportions stay the same.
        pPoseStack.scale(1.2F, 1.2F, 1.2F);
    }
}
