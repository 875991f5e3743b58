/*
 * Renders bandit archers with BanditArcherModel, building a numbered bandit skin path from the
 * entity's current skin index and resolving it through EntitySkinResolver.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.BanditArcherModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditArcherEntity;

public class BanditArcherRenderer extends HywHumanoidRenderer<BanditArcherEntity, BanditArcherModel<BanditArcherEntity>> {
    public BanditArcherRenderer(EntityRendererProvider.Context context) {
        // Passes false where ArcherRenderer passes true.
        super(context, 0.5f, false, BanditArcherModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditArcherEntity entity) {
        // 按实体当前皮肤索引选择普通土匪贴图。
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
