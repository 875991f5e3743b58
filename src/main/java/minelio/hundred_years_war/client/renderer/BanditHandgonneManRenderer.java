/*
 * Renders bandit handgonne men with their own model, taking skins from the numbered bandit set by
 * skin index and resolving them through EntitySkinResolver.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditHandgonneManModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditHandgonneManEntity;

public class BanditHandgonneManRenderer extends HywHumanoidRenderer<BanditHandgonneManEntity, BanditHandgonneManModel<BanditHandgonneManEntity>> {
    public BanditHandgonneManRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, BanditHandgonneManModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditHandgonneManEntity entity) {
        // 火枪手复用普通土匪贴图，按实体当前皮肤索引选择。
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
