/*
 * Draws the cannon entity with a single baked model at its default size. The texture comes from
 * EntitySkinResolver for the entity and cannon.png, and everything else, including frustum
 * culling, is left to MobRenderer.
 */
package minelio.hundred_years_war.client.renderer.siege;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.CannonModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.CannonEntity;

public class CannonRenderer extends MobRenderer<CannonEntity, CannonModel> {
    public CannonRenderer(EntityRendererProvider.Context context) {
        // The 0.5 is the shadow radius given to the parent.
        super(context, new CannonModel(context.bakeLayer(CannonModel.LAYER_LOCATION)), 0.5f);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(CannonEntity entity) {
        return EntitySkinResolver.resolveTexture(entity, "cannon.png");
    }
}
