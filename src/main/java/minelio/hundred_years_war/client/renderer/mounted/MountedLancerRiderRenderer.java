/*
 * Builds the lancer rider renderer from the baked MountedLancerRiderModel and stacks four layers
 * in a fixed order: armor, FactionTintLayer, the plain ItemInHandLayer, then
 * MountedLancerChargingItemInHandLayer. getTextureLocation picks a texture from the entity's skin
 * index.
 */
package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;
import minelio.hundred_years_war.client.renderer.layers.FactionTintLayer;

public class MountedLancerRiderRenderer extends MobRenderer<MountedLancerRiderEntity, MountedLancerRiderModel<MountedLancerRiderEntity>> {
  public MountedLancerRiderRenderer(EntityRendererProvider.Context context) {
    // The third argument, 0.5F, is the shadow radius.
    super(
        context,
        new MountedLancerRiderModel<>(
            context.bakeLayer(MountedLancerRiderModel.LAYER_LOCATION)
        ),
        0.5F
    );

    // The inner and outer armor models are baked from the player armor layers, so armor uses
    // player-shaped geometry.
    this.addLayer(
        new HumanoidArmorLayer<>(
            this,
            new HumanoidArmorModel(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
            new HumanoidArmorModel(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
            context.getModelManager()
        )
    );

    this.addLayer(new FactionTintLayer<>(this));

    this.addLayer(new ItemInHandLayer<>(this,context.getItemInHandRenderer()));

    // Added after the plain ItemInHandLayer, so its draw calls come after that layer's in each
    // frame; both layers share the context's item renderer.
    this.addLayer(new MountedLancerChargingItemInHandLayer(this,context.getItemInHandRenderer()));
  }

  @Override
  @NotNull
  public ResourceLocation getTextureLocation(MountedLancerRiderEntity entity) {
    // The index goes into the path unchecked, so an index of 3 gives textures/entity/npc/npc3.png
    // and -1 gives npc-1.png.
    int skinIndex = entity.getCurrentSkinIndex();
    return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/npc/npc" + skinIndex + ".png");
  }
}
