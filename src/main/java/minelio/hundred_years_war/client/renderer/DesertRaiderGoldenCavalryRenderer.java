/*
 * Renders the golden cavalry with the common DesertRaiderModel and adds a back-item layer, with
 * its texture taken from the catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderModel;
import minelio.hundred_years_war.client.renderer.layers.HumanoidItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderGoldenCavalryEntity;

public class DesertRaiderGoldenCavalryRenderer extends HywHumanoidRenderer<DesertRaiderGoldenCavalryEntity, DesertRaiderModel<DesertRaiderGoldenCavalryEntity>> {
    public DesertRaiderGoldenCavalryRenderer(EntityRendererProvider.Context context) {
        // Passes true for the flag, while DesertRaiderRenderer, which builds the same
        // DesertRaiderModel, passes false.
        super(context, 0.5f, true, DesertRaiderModel::new);
        // Added after super so the renderer and model already exist. The layer gets the context's
        // shared item-in-hand renderer to draw the carried item.
        this.addLayer(new HumanoidItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderGoldenCavalryEntity entity) {
        // Texture comes from resolveCatalogTexture for this entity.
        return resolveCatalogTexture(entity);
    }
}
