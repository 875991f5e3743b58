/*
 * Renders the desert raider commander with DesertRaiderCommanderModel, with its texture taken from
 * the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderCommanderModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCommanderEntity;

public class DesertRaiderCommanderRenderer extends HywHumanoidRenderer<DesertRaiderCommanderEntity, DesertRaiderCommanderModel<DesertRaiderCommanderEntity>> {
    public DesertRaiderCommanderRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, DesertRaiderCommanderModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderCommanderEntity entity) {
        // Delegates fully to resolveCatalogTexture and adds no layers or transforms of its own.
        return resolveCatalogTexture(entity);
    }
}
