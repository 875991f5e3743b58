/*
 * Renders the desert raider camel archer with its own model and textures chosen by the inherited
 * catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderCamelArcherModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCamelArcherEntity;

public class DesertRaiderCamelArcherRenderer extends HywHumanoidRenderer<DesertRaiderCamelArcherEntity, DesertRaiderCamelArcherModel<DesertRaiderCamelArcherEntity>> {
    public DesertRaiderCamelArcherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, DesertRaiderCamelArcherModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderCamelArcherEntity entity) {
        // No texture path lives in this class. resolveCatalogTexture derives the location from the
        // entity passed in.
        return resolveCatalogTexture(entity);
    }
}
