/*
 * Renders the basic desert raider with DesertRaiderModel on the shared humanoid renderer, adds a
 * back-item layer, and takes its texture from the catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderModel;
import minelio.hundred_years_war.client.renderer.layers.HumanoidItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderEntity;

public class DesertRaiderRenderer extends HywHumanoidRenderer<DesertRaiderEntity, DesertRaiderModel<DesertRaiderEntity>> {
    public DesertRaiderRenderer(EntityRendererProvider.Context context) {
        // Must run before addLayer, since the layer is built with this renderer and needs its
        // model in place.
        super(context, 0.5f, false, DesertRaiderModel::new);
        // 背部物品
        this.addLayer(new HumanoidItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(DesertRaiderEntity entity) {
        // Texture is whatever resolveCatalogTexture returns for this entity.
        return resolveCatalogTexture(entity);
    }
}
