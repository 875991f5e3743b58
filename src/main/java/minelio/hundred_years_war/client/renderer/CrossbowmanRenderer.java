/*
 * Renders the crossbowman using CrossbowmanModel on the shared humanoid renderer, with the texture
 * chosen per entity by the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.CrossbowmanModel;
import minelio.hundred_years_war.main.entity.entities.CrossbowmanEntity;

public class CrossbowmanRenderer extends HywHumanoidRenderer<CrossbowmanEntity, CrossbowmanModel<CrossbowmanEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/crossbowman.png");

    public CrossbowmanRenderer(EntityRendererProvider.Context context) {
        // Passes true for the flag argument, as BreederRenderer and CraftsmanRenderer do.
        super(context, 0.5f, true, CrossbowmanModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(CrossbowmanEntity entity) {
        // Whatever resolveCatalogTexture returns for this entity is used as is.
        return resolveCatalogTexture(entity);
    }
}
