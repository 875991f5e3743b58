/*
 * Draws the TaCZ mercenary through the shared humanoid base renderer with a 0.5 shadow radius. It
 * passes the model's regular and slim layer locations along with its constructor, and takes each
 * entity's texture from the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TaczMercenaryModel;
import minelio.hundred_years_war.main.entity.entities.TaczMercenaryEntity;

public class TaczMercenaryRenderer extends HywHumanoidRenderer<TaczMercenaryEntity, TaczMercenaryModel> {
    public TaczMercenaryRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, TaczMercenaryModel.LAYER_LOCATION, TaczMercenaryModel.SLIM_LAYER_LOCATION, TaczMercenaryModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(TaczMercenaryEntity pEntity) {
        // The texture depends on the individual entity through the inherited catalog resolver.
        return resolveCatalogTexture(pEntity);
    }
}
