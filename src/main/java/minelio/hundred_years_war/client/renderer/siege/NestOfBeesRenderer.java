/*
 * Draws the nest of bees with its baked model and one fixed texture, then puts a faction tint
 * layer over it. The texture never changes with the entity's state.
 */
package minelio.hundred_years_war.client.renderer.siege;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.NestOfBeesModel;
import minelio.hundred_years_war.client.renderer.layers.FactionTintLayer;
import minelio.hundred_years_war.main.entity.entities.siege.NestOfBeesEntity;

/**
 * A single model and texture are used for every state, with the faction tint on top, as for the
 * ribauldequin.
 */
public class NestOfBeesRenderer extends MobRenderer<NestOfBeesEntity, NestOfBeesModel> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/nest_of_bees.png");

    public NestOfBeesRenderer(EntityRendererProvider.Context context) {
        // The model is built from the baked layer at its registered location, and 0.5f is the
        // shadow radius.
        super(context, new NestOfBeesModel(context.bakeLayer(NestOfBeesModel.LAYER_LOCATION)), 0.5f);
        // Layers render after the base model, so the tint is drawn over the textured nest.
        this.addLayer(new FactionTintLayer<>(this));
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(NestOfBeesEntity entity) {
        return TEXTURE;
    }
}
