/*
 * Renders the desert raider crossbowman with its own model and catalog-resolved textures on the
 * shared humanoid renderer.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderCrossbowmanModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderCrossbowmanEntity;

public class DesertRaiderCrossbowmanRenderer extends HywHumanoidRenderer<DesertRaiderCrossbowmanEntity, DesertRaiderCrossbowmanModel<DesertRaiderCrossbowmanEntity>> {
    public DesertRaiderCrossbowmanRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, DesertRaiderCrossbowmanModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderCrossbowmanEntity entity) {
        // The result of resolveCatalogTexture for this entity is returned unchanged, as in the
        // other desert raider renderers.
        return resolveCatalogTexture(entity);
    }
}
