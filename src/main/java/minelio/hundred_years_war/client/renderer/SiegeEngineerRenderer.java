/*
 * Draws the siege engineer through the shared humanoid base renderer with a 0.5 shadow radius and
 * its model constructor, and takes each entity's texture from the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.SiegeEngineerModel;
import minelio.hundred_years_war.main.entity.entities.SiegeEngineerEntity;

/**
 * 攻城工程师渲染器
 */
public class SiegeEngineerRenderer extends HywHumanoidRenderer<SiegeEngineerEntity, SiegeEngineerModel<SiegeEngineerEntity>> {
    
    public SiegeEngineerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, SiegeEngineerModel::new);
    }
    
    @Override
    public @NotNull ResourceLocation getTextureLocation(SiegeEngineerEntity entity) {
        // The inherited catalog resolver chooses the texture from this entity.
        return resolveCatalogTexture(entity);
    }
}
