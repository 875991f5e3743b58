/*
 * Draws the bandit raider with RaiderModel through the shared humanoid renderer, and picks its
 * skin from the entity's current skin index.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.RaiderModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditRaiderEntity;

public class BanditRaiderRenderer extends HywHumanoidRenderer<BanditRaiderEntity, RaiderModel<BanditRaiderEntity>> {
    public BanditRaiderRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, RaiderModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(BanditRaiderEntity entity) {
        // The index is joined straight into the file name, so skin index 3 gives
        // bandits/bandit_elite/bandit_elite3.png. EntitySkinResolver takes that path together with
        // the entity and returns the location that is drawn.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_elite/bandit_elite" + entity.getCurrentSkinIndex() + ".png");
    }
}
