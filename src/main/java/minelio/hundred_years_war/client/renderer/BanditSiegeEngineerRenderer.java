/*
 * Draws the bandit siege engineer with its own model, reusing the plain bandit texture set chosen
 * by skin index.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditSiegeEngineerModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSiegeEngineerEntity;

public class BanditSiegeEngineerRenderer extends HywHumanoidRenderer<BanditSiegeEngineerEntity, BanditSiegeEngineerModel<BanditSiegeEngineerEntity>> {
    public BanditSiegeEngineerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, BanditSiegeEngineerModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(BanditSiegeEngineerEntity entity) {
        // Uses the same folder and naming as BanditSoldierRenderer, so an engineer and a soldier
        // with equal skin index get the same path. For example, index 1 gives
        // bandits/bandit/bandit1.png before EntitySkinResolver resolves it.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
