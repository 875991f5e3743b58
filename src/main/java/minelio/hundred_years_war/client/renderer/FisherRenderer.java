/*
 * Renders the fisher on the humanoid base, set up like the farmer: true as the third argument, its
 * own model factory, and catalog-resolved textures.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.FisherModel;
import minelio.hundred_years_war.main.entity.entities.FisherEntity;

public class FisherRenderer extends HywHumanoidRenderer<FisherEntity, FisherModel<FisherEntity>> {
    public FisherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, FisherModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(FisherEntity entity) {
        return resolveCatalogTexture(entity);
    }

}
