/*
 * Renders the porter entity with the transport worker model. Only the model constructor is given
 * to the shared humanoid renderer, with no layer locations, unlike the Tacz renderers. Each
 * entity's texture comes from the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.TransportWorkerModel;
import minelio.hundred_years_war.main.entity.entities.PorterEntity;

public class TransportWorkerRenderer extends HywHumanoidRenderer<PorterEntity, TransportWorkerModel<PorterEntity>> {

    public TransportWorkerRenderer(EntityRendererProvider.Context context) {
        super(context, 0.5f, true, TransportWorkerModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(PorterEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
