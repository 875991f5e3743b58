/*
 * Renders the desert raider spearman on the shared humanoid base. Unlike the other desert raider
 * renderers, it passes true as the third argument and adds a held-item layer.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.DesertRaiderSpearManModel;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSpearManEntity;

public class DesertRaiderSpearManRenderer extends HywHumanoidRenderer<DesertRaiderSpearManEntity, DesertRaiderSpearManModel<DesertRaiderSpearManEntity>> {
    public DesertRaiderSpearManRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, DesertRaiderSpearManModel::new);
        // Added after super returns, so this layer is appended after any layers the base
        // constructor registers; it draws with the context's item-in-hand renderer.
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(DesertRaiderSpearManEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
