/*
 * Draws the bandit soldier using BanditSoldierModel and the plain bandit skin set.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditSoldierModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditSoldierEntity;

public class BanditSoldierRenderer extends HywHumanoidRenderer<BanditSoldierEntity, BanditSoldierModel<BanditSoldierEntity>> {
  public BanditSoldierRenderer(EntityRendererProvider.Context context){
    super(context, 0.5f, false, BanditSoldierModel::new);
  }

  @Override
  public @NotNull ResourceLocation getTextureLocation(BanditSoldierEntity entity){
    // The path is rebuilt from getCurrentSkinIndex on each call, so a change to the entity's index
    // switches its texture the next time it is drawn. Index 4 gives bandits/bandit/bandit4.png.
    return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
  }
}
