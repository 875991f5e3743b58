/*
 * Renders any BaseCombatEntity given to it as a skeleton: the mod's skeleton model, the vanilla
 * skeleton texture and skeleton-shaped armor. A further layer uses the item-in-hand renderer to
 * draw an item on the back. Typing on the base class lets one renderer serve several entity types.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.renderer.layers.SkeletonItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class HywSkeletonRenderer extends HumanoidMobRenderer<BaseCombatEntity, HywSkeletonModel<BaseCombatEntity>> {
    private static final ResourceLocation SKELETON_LOCATION = ResourceLocation.parse("textures/entity/skeleton/skeleton.png");

    public HywSkeletonRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius.
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5F);
        // Raw types and casts let vanilla skeleton armor models fit the mod's skeleton parent
        // model.
        this.addLayer(new HumanoidArmorLayer(this,
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_INNER_ARMOR)),
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_OUTER_ARMOR)),
                context.getModelManager()));
        // Added after armor, so the back item is drawn after the armor.
        this.addLayer(new SkeletonItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(BaseCombatEntity entity) {
        // The texture is fixed whatever the entity's type.
        return SKELETON_LOCATION;
    }
}
