/*
 * Draws the bandit knife thrower through the shared humanoid base renderer with a 0.5 shadow
 * radius and its own model constructor. The flag passed as false differs from the true used by
 * most renderers here.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.KnifeThrowerModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditKnifeThrowerEntity;

public class KnifeThrowerRenderer extends HywHumanoidRenderer<BanditKnifeThrowerEntity, KnifeThrowerModel<BanditKnifeThrowerEntity>> {
    public KnifeThrowerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, KnifeThrowerModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(BanditKnifeThrowerEntity pEntity) {
        // EntitySkinResolver picks the texture per entity and is handed this relative path under
        // bandits; the result depends on that resolver, not on this class.
        return EntitySkinResolver.resolveTexture(pEntity, "bandits/bandit_knife_thrower/bandit_knife_thrower1.png");
    }
}
