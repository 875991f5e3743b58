/*
 * Renders archers through the shared humanoid renderer with ArcherModel, choosing the texture for
 * each entity through the inherited catalog lookup.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.ArcherModel;
import minelio.hundred_years_war.main.entity.entities.ArcherEntity;

public class ArcherRenderer extends HywHumanoidRenderer<ArcherEntity, ArcherModel<ArcherEntity>> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/archer.png");

    public ArcherRenderer(EntityRendererProvider.Context context) {
        // Passes true where the bandit renderers in this package pass false.
        super(context, 0.5f, true, ArcherModel::new);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(ArcherEntity entity) {
        // The location is resolved on each call from the entity itself, not from a fixed path.
        return resolveCatalogTexture(entity);
    }
}
