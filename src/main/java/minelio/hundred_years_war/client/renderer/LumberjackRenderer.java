/*
 * Draws the lumberjack through the shared humanoid base renderer with a 0.5 shadow radius and its
 * model constructor, and takes its texture per entity from the base class's catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.LumberjackModel;
import minelio.hundred_years_war.main.entity.entities.LumberjackEntity;

public class LumberjackRenderer extends HywHumanoidRenderer<LumberjackEntity, LumberjackModel<LumberjackEntity>> {
    public LumberjackRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, LumberjackModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(LumberjackEntity pEntity) {
        // The texture depends on the individual entity through the inherited catalog resolver, not
        // on a fixed path.
        return resolveCatalogTexture(pEntity);
    }
}
