/*
 * Renders bandit mages by passing BanditMageModel's two layer locations and factory to the shared
 * iron mage renderer.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.client.models.BanditMageModel;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditMageEntity;

public class BanditMageRenderer extends AbstractIronMageRenderer<BanditMageEntity, BanditMageModel> {
    public BanditMageRenderer(EntityRendererProvider.Context context) {
        // Texture lookup, the spell and spellbook layers, and the spell helper pass all come from
        // AbstractIronMageRenderer.
        super(context, BanditMageModel.LAYER_LOCATION, BanditMageModel.SLIM_LAYER_LOCATION, BanditMageModel::new);
    }
}
