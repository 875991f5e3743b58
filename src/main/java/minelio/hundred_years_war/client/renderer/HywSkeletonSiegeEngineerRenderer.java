/*
 * Renders the skeleton siege engineer with its own dedicated model and the vanilla skeleton
 * texture. Layers are added once in the constructor: skeleton-shaped armor first, then a layer
 * that draws an item on the entity's back through the item-in-hand renderer.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.HywSkeletonSiegeEngineerModel;
import minelio.hundred_years_war.client.renderer.layers.SkeletonItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonSiegeEngineerEntity;

public class HywSkeletonSiegeEngineerRenderer extends HumanoidMobRenderer<HywSkeletonSiegeEngineerEntity, HywSkeletonSiegeEngineerModel> {
    private static final ResourceLocation SKELETON_LOCATION = ResourceLocation.parse("textures/entity/skeleton/skeleton.png");

    public HywSkeletonSiegeEngineerRenderer(EntityRendererProvider.Context context) {
        // The dedicated model is baked from its own layer location; 0.5F is the shadow radius.
        super(context, new HywSkeletonSiegeEngineerModel(context.bakeLayer(HywSkeletonSiegeEngineerModel.LAYER_LOCATION)), 0.5F);
        // Raw types and casts let vanilla skeleton armor models sit under the dedicated parent
        // model.
        this.addLayer(new HumanoidArmorLayer(this,
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_INNER_ARMOR)),
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_OUTER_ARMOR)),
                context.getModelManager()));
        // Added after armor, so the back item is drawn after it.
        this.addLayer(new SkeletonItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(HywSkeletonSiegeEngineerEntity entity) {
        // A shared constant, the same for every engineer.
        return SKELETON_LOCATION;
    }
}
