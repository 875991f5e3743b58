/*
 * Renders the elite bandit soldier on the humanoid base. It picks its texture from a numbered skin
 * path rather than the catalog lookup the other renderers here use.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.EliteBanditSoldierModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSoldierEliteEntity;

public class EliteBanditSoldierRenderer extends HywHumanoidRenderer<BanditSoldierEliteEntity, EliteBanditSoldierModel<BanditSoldierEliteEntity>> {
    public EliteBanditSoldierRenderer(EntityRendererProvider.Context context) {
        super(context,0.5f,false, EliteBanditSoldierModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditSoldierEliteEntity entity) {
        // The entity's current skin index is appended without padding, so index 3 gives
        // bandits/bandit_armored/bandit_armored3.png. That path goes with the entity to
        // EntitySkinResolver for the final location.
        return EntitySkinResolver.resolveTexture(
                entity,
                "bandits/bandit_armored/bandit_armored" + entity.getCurrentSkinIndex() + ".png"
        );
    }
}
