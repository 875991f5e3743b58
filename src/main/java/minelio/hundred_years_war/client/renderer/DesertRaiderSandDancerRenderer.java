/*
 * Renders the desert raider sand dancer with DesertRaiderSandDancerModel and catalog-resolved
 * textures, with no extra layers.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderSandDancerModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSandDancerEntity;

public class DesertRaiderSandDancerRenderer extends HywHumanoidRenderer<DesertRaiderSandDancerEntity, DesertRaiderSandDancerModel<DesertRaiderSandDancerEntity>>{
    public DesertRaiderSandDancerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, DesertRaiderSandDancerModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderSandDancerEntity entity) {
        // Delegates entirely to the inherited resolveCatalogTexture for this entity.
        return resolveCatalogTexture(entity);
    }
}
