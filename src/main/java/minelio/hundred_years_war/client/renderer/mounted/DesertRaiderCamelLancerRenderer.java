package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.mounted.DesertRaiderCamelLancerModel;
import minelio.hundred_years_war.client.renderer.HywHumanoidRenderer;
import minelio.hundred_years_war.client.renderer.layers.HumanoidItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCamelLancerEntity;

/**
 * Desert raider camel lancer renderer: the mounted lancer rider body with an armor layer, a layer for
 * items stowed on the back, and the texture from the skin catalog.
 */
public class DesertRaiderCamelLancerRenderer extends HywHumanoidRenderer<DesertRaiderCamelLancerEntity, DesertRaiderCamelLancerModel<DesertRaiderCamelLancerEntity>> {
    public DesertRaiderCamelLancerRenderer(EntityRendererProvider.Context context) {
        // True turns on the armor layer. The back item layer is added after the base layers, so it
        // draws after them and the armor.
        super(context, 0.5f, true, DesertRaiderCamelLancerModel::new);
        this.addLayer(new HumanoidItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(DesertRaiderCamelLancerEntity entity) {
        // The texture is resolved from the catalog in the base class.
        return resolveCatalogTexture(entity);
    }
}
