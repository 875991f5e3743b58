/*
 * Renders the bandit beastmaster with its own model and hands one fixed skin path, together with
 * the entity, to EntitySkinResolver for each frame.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditBeastmasterModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditBeastmasterEntity;

public class BanditBeastmasterRenderer extends HywHumanoidRenderer<BanditBeastmasterEntity, BanditBeastmasterModel<BanditBeastmasterEntity>> {
    public BanditBeastmasterRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, BanditBeastmasterModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditBeastmasterEntity entity) {
        // No skin index is used here, unlike the numbered bandit renderers; every beastmaster
        // starts from the same path.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_beast_master/bandit_beast_master1.png");
    }
}
