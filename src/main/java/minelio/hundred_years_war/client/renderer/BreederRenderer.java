/*
 * Renders the breeder with BreederModel and leaves the choice of texture to the inherited catalog
 * lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BreederModel;
import minelio.hundred_years_war.main.entity.entities.BreederEntity;

public class BreederRenderer extends HywHumanoidRenderer<BreederEntity, BreederModel<BreederEntity>> {

    public BreederRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, BreederModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(BreederEntity entity) {
        // No path is built here. The entity is handed to the inherited resolveCatalogTexture and
        // its result is returned unchanged.
        return resolveCatalogTexture(entity);
    }
}
