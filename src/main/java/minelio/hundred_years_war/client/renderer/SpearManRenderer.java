/*
 * Draws the spear man through the shared humanoid base renderer with a 0.5 shadow radius and its
 * model constructor. It adds a vanilla held-item layer after that setup and resolves each entity's
 * texture through the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.SpearManModel;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;

/**
 * 枪兵渲染器
 */
public class SpearManRenderer extends HywHumanoidRenderer<SpearManEntity, SpearManModel<SpearManEntity>> {
    
    public SpearManRenderer(EntityRendererProvider.Context context) {
        // The base constructor runs first, so the held-item layer below goes after any layers it
        // registers.
        super(context, 0.5f, true, SpearManModel::new);
        
        // 添加手持物品渲染层
        this.addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }
    
    @Override
    public @NotNull ResourceLocation getTextureLocation(SpearManEntity entity) {
        // The texture is chosen per entity by the inherited catalog resolver.
        return resolveCatalogTexture(entity);
    }
}
