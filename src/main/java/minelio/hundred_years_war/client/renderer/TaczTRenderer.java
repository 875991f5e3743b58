/*
 * Renders the TaczT entity through the shared humanoid renderer, passing the model's normal and
 * slim layer locations and its constructor. The texture for each entity is taken from the
 * inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TaczTModel;
import minelio.hundred_years_war.main.entity.entities.TaczTEntity;

public class TaczTRenderer extends HywHumanoidRenderer<TaczTEntity, TaczTModel> {

    public TaczTRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true,
                TaczTModel.LAYER_LOCATION,
                TaczTModel.SLIM_LAYER_LOCATION,
                TaczTModel::new);
    }

    /**
     * The texture is resolved per entity, not cached in a field.
     */
    @Override
    @NotNull
    public ResourceLocation getTextureLocation(TaczTEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
