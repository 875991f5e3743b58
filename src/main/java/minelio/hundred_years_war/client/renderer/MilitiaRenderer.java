/*
 * Draws the militia entity through the shared humanoid base renderer with a 0.5 shadow radius and
 * its model constructor. Textures are picked per entity by the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.MilitiaModel;
import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;

/**
 * 民兵渲染器
 */
public class MilitiaRenderer extends HywHumanoidRenderer<MilitiaEntity, MilitiaModel<MilitiaEntity>> {
    
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/militia.png");
    
    public MilitiaRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, MilitiaModel::new);
    }
    
    @Override
    public @NotNull ResourceLocation getTextureLocation(MilitiaEntity entity) {
        // The inherited catalog resolver decides the texture from this entity; the TEXTURE
        // constant plays no part here.
        return resolveCatalogTexture(entity);
    }
}
