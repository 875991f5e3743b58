/*
 * Renders the ordinary desert raider assassin with DesertRaiderAssassinModel and catalog textures,
 * without the chief's extra layers or dash rotation.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderAssassinModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinEntity;

public class DesertRaiderAssassinRenderer extends HywHumanoidRenderer<DesertRaiderAssassinEntity, DesertRaiderAssassinModel<DesertRaiderAssassinEntity>> {
    public DesertRaiderAssassinRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, DesertRaiderAssassinModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderAssassinEntity entity) {
        // The texture comes from the inherited resolveCatalogTexture for this entity and is
        // returned unchanged.
        return resolveCatalogTexture(entity);
    }
}
