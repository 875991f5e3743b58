/*
 * Draws the priest through the shared humanoid base renderer. It uses the overload that also takes
 * the model's regular and slim layer locations, and it resolves textures per entity through the
 * inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.PriestModel;
import minelio.hundred_years_war.main.entity.entities.PriestEntity;

/**
 * 牧师渲染器
 */
public class PriestRenderer extends HywHumanoidRenderer<PriestEntity, PriestModel<PriestEntity>> {

    public PriestRenderer(EntityRendererProvider.Context context) {
        // Unlike the shorter overload, this one names both layer locations explicitly.
        super(context, 0.5f, true, PriestModel.LAYER_LOCATION, PriestModel.SLIM_LAYER_LOCATION, PriestModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(PriestEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
