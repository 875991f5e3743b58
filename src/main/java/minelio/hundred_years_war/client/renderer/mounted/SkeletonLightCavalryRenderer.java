/*
 * Draws the skeleton light cavalry mob with the mod's skeleton model and a fixed skeleton texture.
 * The constructor bakes the model and stacks four layers once: armor, held items, a back-slot item
 * and a lance-charging hand pose. The base humanoid renderer then draws the body and these layers
 * for every such entity, with no per-frame state kept here.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.renderer.layers.SkeletonItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonLightCavalryEntity;

public class SkeletonLightCavalryRenderer extends HumanoidMobRenderer<HywSkeletonLightCavalryEntity, HywSkeletonModel<HywSkeletonLightCavalryEntity>> {
    /**
     * A path with no namespace resolves to the default "minecraft" namespace, so this points at
     * the vanilla skeleton skin rather than a mod texture.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("textures/entity/skeleton/skeleton.png");

    public SkeletonLightCavalryRenderer(EntityRendererProvider.Context context) {
        // The baked skeleton model becomes the renderer's body model, and 0.5 is the shadow radius
        // in blocks.
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5f);

        // 添加各种渲染层
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));

        // Draws whatever the entity holds in its main and off hand, using the shared item renderer
        // from the context.
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));

        // 添加背部物品层
        this.addLayer(new SkeletonItemInBackLayer<>(this, context.getItemInHandRenderer()));

        // 添加长矛累积攻击动画层
        this.addLayer(new SkeletonLancerChargingItemInHandLayer(this, context.getItemInHandRenderer()));
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(HywSkeletonLightCavalryEntity entity) {
        // Every light cavalry entity gets the same texture, whatever its state or equipment.
        return TEXTURE;
    }
}
