package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.mounted.DesertRaiderHeavyCamelCavalryModel;
import minelio.hundred_years_war.client.renderer.HywHumanoidRenderer;
import minelio.hundred_years_war.client.renderer.layers.HumanoidItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHeavyCamelCavalryEntity;

/**
 * Desert raider heavy camel cavalry renderer: the mounted lancer rider body with an armor layer, a layer for
 * items stowed on the back, and the texture from the skin catalog.
 */
public class DesertRaiderHeavyCamelCavalryRenderer extends HywHumanoidRenderer<DesertRaiderHeavyCamelCavalryEntity, DesertRaiderHeavyCamelCavalryModel<DesertRaiderHeavyCamelCavalryEntity>> {
    public DesertRaiderHeavyCamelCavalryRenderer(EntityRendererProvider.Context context) {
        // True turns on the armor layer, the same as for the camel lancer. The back item layer is
        // added after the base layers, so it draws after them and the armor.
        super(context, 0.5f, true, DesertRaiderHeavyCamelCavalryModel::new);
        this.addLayer(new HumanoidItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(DesertRaiderHeavyCamelCavalryEntity entity) {
        // The texture is resolved from the catalog in the base class.
        return resolveCatalogTexture(entity);
    }
}
