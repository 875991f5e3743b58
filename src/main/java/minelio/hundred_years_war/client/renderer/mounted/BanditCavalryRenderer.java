package minelio.hundred_years_war.client.renderer.mounted;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.mounted.BanditCavalryModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.client.renderer.HywHumanoidRenderer;
import minelio.hundred_years_war.client.renderer.layers.HumanoidItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditCavalryEntity;

/**
 * Bandit cavalry renderer: the mounted lancer rider body with the bandit skins, no armor layer
 * (like the other bandit renderers), and a layer for items stowed on the back.
 */
public class BanditCavalryRenderer extends HywHumanoidRenderer<BanditCavalryEntity, BanditCavalryModel<BanditCavalryEntity>> {
    public BanditCavalryRenderer(EntityRendererProvider.Context context) {
        // False leaves out the armor layer, which the camel renderers turn on with true. The back
        // item layer is added after the base layers, so it draws after them.
        super(context, 0.5f, false, BanditCavalryModel::new);
        this.addLayer(new HumanoidItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BanditCavalryEntity entity) {
        // Cavalry reuse the plain bandit skins, picked by the entity's current skin index.
        return EntitySkinResolver.resolveTexture(entity, "bandits/bandit/bandit" + entity.getCurrentSkinIndex() + ".png");
    }
}
