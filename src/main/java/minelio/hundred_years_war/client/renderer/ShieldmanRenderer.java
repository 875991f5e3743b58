/*
 * Draws the shieldman through the shared humanoid base renderer with a 0.5 shadow radius and its
 * model constructor. Each entity's texture comes from the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.ShieldmanModel;
import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;

/**
 * 盾卫渲染器
 */
public class ShieldmanRenderer extends HywHumanoidRenderer<ShieldmanEntity, ShieldmanModel<ShieldmanEntity>> {
    
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "textures/entity/shieldman.png");

    public ShieldmanRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, ShieldmanModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(ShieldmanEntity entity) {
        // resolveCatalogTexture picks the texture per entity, so the TEXTURE constant is not what
        // gets returned.
        return resolveCatalogTexture(entity);
    }
}
