/*
 * Passes the iron mage model's regular and slim layer locations and its constructor to the shared
 * iron mage base renderer; texture and layers are inherited from that base.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.client.models.IronMageModel;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;

public class IronMageRenderer extends AbstractIronMageRenderer<IronMageEntity, IronMageModel> {
    public IronMageRenderer(EntityRendererProvider.Context context) {
        super(context,
                IronMageModel.LAYER_LOCATION,
                IronMageModel.SLIM_LAYER_LOCATION,
                IronMageModel::new);
    }
}
