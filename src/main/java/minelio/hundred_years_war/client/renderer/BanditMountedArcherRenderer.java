/*
 * Renders mounted bandit archers with their own model, taking skins from the numbered bandit set
 * by skin index and resolving them through EntitySkinResolver.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditMountedArcherModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMountedArcherEntity;

public class BanditMountedArcherRenderer extends HywHumanoidRenderer<BanditMountedArcherEntity, BanditMountedArcherModel<BanditMountedArcherEntity>> {
    public BanditMountedArcherRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, false, BanditMountedArcherModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditMountedArcherEntity entity) {
        // 骑兵弓手复用普通土匪贴图，按实体当前皮肤索引选择。
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
