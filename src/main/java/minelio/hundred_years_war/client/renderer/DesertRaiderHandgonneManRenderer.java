/*
 * Renders the desert raider handgonne man with its own model and textures resolved through the
 * inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderHandgonneManModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderHandgonneManEntity;

public class DesertRaiderHandgonneManRenderer extends HywHumanoidRenderer<DesertRaiderHandgonneManEntity, DesertRaiderHandgonneManModel<DesertRaiderHandgonneManEntity>> {
    public DesertRaiderHandgonneManRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, DesertRaiderHandgonneManModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderHandgonneManEntity entity) {
        // No path is built here. resolveCatalogTexture supplies the location for this entity.
        return resolveCatalogTexture(entity);
    }
}
