/*
 * Renders the desert raider archer with its own model and takes the texture from the inherited
 * catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderArcherModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderArcherEntity;

public class DesertRaiderArcherRenderer extends HywHumanoidRenderer<DesertRaiderArcherEntity, DesertRaiderArcherModel<DesertRaiderArcherEntity>> {
    public DesertRaiderArcherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, DesertRaiderArcherModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderArcherEntity entity) {
        // Returned unchanged from resolveCatalogTexture. This class adds no layers or transforms
        // of its own.
        return resolveCatalogTexture(entity);
    }
}
