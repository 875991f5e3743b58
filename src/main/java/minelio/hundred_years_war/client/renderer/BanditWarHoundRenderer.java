/*
 * Renders the bandit war hound as a plain mob with WarHoundModel and one fixed texture shared by
 * every hound.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.WarHoundModel;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditWarHoundEntity;

public class BanditWarHoundRenderer extends MobRenderer<BanditWarHoundEntity, WarHoundModel<BanditWarHoundEntity>> {

    /**
     * Points at the vanilla angry wolf texture in the minecraft namespace, so WarHoundModel's UV
     * layout has to fit that image.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/wolf/wolf_angry.png");

    public BanditWarHoundRenderer(EntityRendererProvider.Context context) {
        // The model is baked from WarHoundModel.LAYER_LOCATION, which needs a registered layer
        // definition or baking fails. 0.4f is the shadow radius MobRenderer takes.
        super(context, new WarHoundModel<>(context.bakeLayer(WarHoundModel.LAYER_LOCATION)), 0.4f);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(BanditWarHoundEntity entity) {
        return TEXTURE;
    }
}
