/*
 * Renders the craftsman through the shared humanoid renderer and supplies both a normal and a slim
 * model layer, so the base class can build CraftsmanModel from either one.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.CraftsmanModel;
import minelio.hundred_years_war.main.entity.entities.CraftsmanEntity;

public class CraftsmanRenderer extends HywHumanoidRenderer<CraftsmanEntity, CraftsmanModel<CraftsmanEntity>> {

    /**
     * A public layer key named craftsman in the hundred_years_war namespace with the main layer.
     * The constructor below passes CraftsmanModel's own two layers rather than this key.
     */
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "craftsman"), "main");

    public CraftsmanRenderer(EntityRendererProvider.Context context) {
        // Normal layer first, slim layer second; swapping them would swap which variant gets which
        // geometry.
        super(context, 0.5f, true,
                CraftsmanModel.LAYER_LOCATION,
                CraftsmanModel.SLIM_LAYER_LOCATION,
                CraftsmanModel::new);
    }

    @Override
    public ResourceLocation getTextureLocation(CraftsmanEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
