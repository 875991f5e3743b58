/*
 * Renders fast zombies with HywZombieModel baked from its own layer and a 0.45 shadow radius. It
 * adds an armor layer and gives every entity the same zombie texture.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HywZombieModel;
import minelio.hundred_years_war.main.entity.entities.HywFastZombieEntity;

public class HywFastZombieRenderer extends HumanoidMobRenderer<HywFastZombieEntity, HywZombieModel<HywFastZombieEntity>> {
    /**
     * The path has no namespace, so parse resolves it to the minecraft namespace, which is the
     * vanilla zombie texture.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("textures/entity/zombie/zombie.png");

    public HywFastZombieRenderer(EntityRendererProvider.Context context) {
        super(context, new HywZombieModel<>(context.bakeLayer(HywZombieModel.LAYER_LOCATION)), 0.45f);
        // The armor layer uses the player inner and outer armor models, so armor equipped on these
        // zombies is drawn over the body.
        this.addLayer(new HumanoidArmorLayer(
                this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()
        ));
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(HywFastZombieEntity entity) {
        return TEXTURE;
    }
}
