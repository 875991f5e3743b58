/*
 * Renders the farmer on the humanoid base with its own model, passing true as the third argument
 * and leaving texture choice to the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.FarmerModel;
import minelio.hundred_years_war.main.entity.entities.FarmerEntity;

public class FarmerRenderer extends HywHumanoidRenderer<FarmerEntity, FarmerModel<FarmerEntity>> {
    public FarmerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, FarmerModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(FarmerEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
