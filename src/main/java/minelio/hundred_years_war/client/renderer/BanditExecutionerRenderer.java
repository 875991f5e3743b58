/*
 * Renders the bandit executioner with its own model, choosing a skin from the elite bandit set by
 * the entity's current skin index and resolving it through EntitySkinResolver.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditExecutionerModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;

public class BanditExecutionerRenderer extends HywHumanoidRenderer<BanditExecutionerEntity, BanditExecutionerModel<BanditExecutionerEntity>> {
    public BanditExecutionerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, BanditExecutionerModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditExecutionerEntity entity) {
        // elite 使用独立贴图目录，仍按实体当前皮肤索引选择。
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit_elite/bandit_elite" + entity.getCurrentSkinIndex() + ".png");
    }
}
