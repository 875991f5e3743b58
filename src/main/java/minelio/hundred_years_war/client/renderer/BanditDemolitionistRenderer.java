/*
 * Renders the bandit demolitionist with its own model plus an extra barrel layer drawn with the
 * context's item renderer, and resolves one fixed skin path through EntitySkinResolver.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditDemolitionistModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.client.renderer.layers.BanditDemolitionistBarrelLayer;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditDemolitionistEntity;

public class BanditDemolitionistRenderer extends HywHumanoidRenderer<BanditDemolitionistEntity, BanditDemolitionistModel<BanditDemolitionistEntity>> {
    public BanditDemolitionistRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, BanditDemolitionistModel::new);
        // The layer is added once at construction and receives this renderer, so it draws on every
        // frame after the base model.
        this.addLayer(new BanditDemolitionistBarrelLayer(this, context.getItemRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditDemolitionistEntity entity) {
        // The path does not depend on any skin index, so each demolitionist starts from the same
        // texture.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_demolitionist/bandit_demolitionist1.png");
    }
}
