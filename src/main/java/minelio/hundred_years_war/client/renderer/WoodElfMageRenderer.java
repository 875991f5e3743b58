/*
 * Renders the wood elf mage by reusing the iron mage renderer base, supplying only the mage
 * model's normal and slim layer locations and its constructor; everything else, texture included,
 * comes from that base.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import minelio.hundred_years_war.client.models.WoodElfMageModel;
import minelio.hundred_years_war.main.entity.entities.woodelf.WoodElfMageEntity;

public class WoodElfMageRenderer extends AbstractIronMageRenderer<WoodElfMageEntity, WoodElfMageModel> {
    public WoodElfMageRenderer(EntityRendererProvider.Context context) {
        super(context,
                WoodElfMageModel.LAYER_LOCATION,
                WoodElfMageModel.SLIM_LAYER_LOCATION,
                WoodElfMageModel::new);
    }
}
