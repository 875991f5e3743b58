/*
 * Draws the skeleton mounted archer with the mod's skeleton model, baked from that model's layer,
 * and with the vanilla skeleton texture. Armor uses vanilla skeleton models baked from the
 * skeleton armor layers and cast to raw humanoid models to fit the armor layer. A further layer
 * from this mod, added after the armor, draws an item on the entity's back.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.renderer.layers.SkeletonItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonMountedArcherEntity;

public class SkeletonMountedArcherRenderer extends HumanoidMobRenderer<HywSkeletonMountedArcherEntity, HywSkeletonModel<HywSkeletonMountedArcherEntity>> {
    /**
     * The path has no namespace, so parse resolves it under minecraft and gives the vanilla
     * skeleton texture.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("textures/entity/skeleton/skeleton.png");

    public SkeletonMountedArcherRenderer(EntityRendererProvider.Context context) {
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5f);
        // The armor layer and its models use raw types, which lets vanilla SkeletonModel instances
        // go into a renderer whose model type is HywSkeletonModel.
        this.addLayer(new HumanoidArmorLayer(this,
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_INNER_ARMOR)),
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_OUTER_ARMOR)),
                context.getModelManager()));
        // The back layer gets the context's item-in-hand renderer to draw its item.
        this.addLayer(new SkeletonItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(HywSkeletonMountedArcherEntity pEntity) {
        // Every instance gets the same fixed texture.
        return TEXTURE;
    }
}
