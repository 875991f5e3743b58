/*
 * Draws the TaCZ CT entity through the shared humanoid base renderer. It passes the model's
 * regular and slim layer locations and its constructor, and resolves textures per entity through
 * the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TaczCtModel;
import minelio.hundred_years_war.main.entity.entities.TaczCtEntity;

public class TaczCtRenderer extends HywHumanoidRenderer<TaczCtEntity, TaczCtModel> {
    public TaczCtRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, TaczCtModel.LAYER_LOCATION, TaczCtModel.SLIM_LAYER_LOCATION, TaczCtModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(TaczCtEntity pEntity) {
        // The inherited catalog resolver picks the texture from this entity.
        return resolveCatalogTexture(pEntity);
    }
}
