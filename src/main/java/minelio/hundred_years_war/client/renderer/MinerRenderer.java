/*
 * Draws the miner through the shared humanoid base renderer with a 0.5 shadow radius and its model
 * constructor, and resolves each entity's texture through the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.MinerModel;
import minelio.hundred_years_war.main.entity.entities.MinerEntity;

/**
 * 矿工渲染器
 */
public class MinerRenderer extends HywHumanoidRenderer<MinerEntity, MinerModel<MinerEntity>> {

    public MinerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, MinerModel::new);
    }
    
    @Override
    public @NotNull ResourceLocation getTextureLocation(MinerEntity entity) {
        // The texture depends on the entity through the inherited catalog resolver.
        return resolveCatalogTexture(entity);
    }
}
