/*
 * Renders the desert raider matchlock man with its own model and textures resolved through the
 * inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderMatchlockManModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderMatchlockManEntity;

public class DesertRaiderMatchlockManRenderer extends HywHumanoidRenderer<DesertRaiderMatchlockManEntity, DesertRaiderMatchlockManModel<DesertRaiderMatchlockManEntity>> {
    public DesertRaiderMatchlockManRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, DesertRaiderMatchlockManModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderMatchlockManEntity entity) {
        // Returned unchanged from resolveCatalogTexture. This class adds no layers or transforms.
        return resolveCatalogTexture(entity);
    }
}
