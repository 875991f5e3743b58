/*
 * Renders handgonne men with HandgonneManModel through the shared HywHumanoidRenderer base. Each
 * entity's texture comes from resolveCatalogTexture.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HandgonneManModel;
import minelio.hundred_years_war.main.entity.entities.HandgonneManEntity;

public class HandgonneManRenderer extends HywHumanoidRenderer<HandgonneManEntity, HandgonneManModel<HandgonneManEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "textures/entity/handgonne_man.png");

    public HandgonneManRenderer(EntityRendererProvider.Context context) {
        // Passes HandgonneManModel's constructor as a factory along with 0.5f and true;
        // HywHumanoidRenderer decides how these are used.
        super(context, 0.5f, true, HandgonneManModel::new);
    }


    @Override
    public @NotNull ResourceLocation getTextureLocation(HandgonneManEntity entity) {
        return resolveCatalogTexture(entity);
    }
}
