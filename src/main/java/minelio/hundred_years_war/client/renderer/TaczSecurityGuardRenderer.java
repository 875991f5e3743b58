/*
 * Renders the security guard entity through the shared humanoid renderer. It hands over the
 * model's normal and slim layer locations and a model constructor. Each entity's texture comes
 * from the inherited catalog lookup rather than from a fixed path in this class.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TaczSecurityGuardModel;
import minelio.hundred_years_war.main.entity.entities.TaczSecurityGuardEntity;

public class TaczSecurityGuardRenderer extends HywHumanoidRenderer<TaczSecurityGuardEntity, TaczSecurityGuardModel> {

    public TaczSecurityGuardRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true,
                TaczSecurityGuardModel.LAYER_LOCATION,
                TaczSecurityGuardModel.SLIM_LAYER_LOCATION,
                TaczSecurityGuardModel::new);
    }

    /**
     * The texture is picked per entity on every call, so two guards can look different under the
     * same renderer.
     */
    @Override
    @NotNull
    public ResourceLocation getTextureLocation(TaczSecurityGuardEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
