/*
 * Draws the armored bandit axeman with its own model on the shared humanoid renderer, choosing a
 * numbered texture for each entity.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditShieldAxemanModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditShieldAxemanEntity;

public class BanditShieldAxemanRenderer extends HywHumanoidRenderer<BanditShieldAxemanEntity, BanditShieldAxemanModel<BanditShieldAxemanEntity>> {
    public BanditShieldAxemanRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, BanditShieldAxemanModel::new);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(BanditShieldAxemanEntity entity) {
        // Skins come from the bandit_armored folder. For example, skin index 0 yields
        // bandits/bandit_armored/bandit_armored0.png, which EntitySkinResolver turns into the
        // returned location.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_armored/bandit_armored" + entity.getCurrentSkinIndex() + ".png");
    }
}
