/*
 * Draws the mod's zombie entity with its own zombie model, baked from that model's layer, with a
 * fixed vanilla zombie texture and a 0.5 shadow radius. Armor uses a vanilla armor layer built
 * from plain humanoid armor models baked from the player inner and outer armor layers, not from
 * the zombie model.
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
import minelio.hundred_years_war.main.entity.entities.HywZombieEntity;

public class HywZombieRenderer extends HumanoidMobRenderer<HywZombieEntity, HywZombieModel<HywZombieEntity>> {
    /**
     * The string has no namespace, so parse resolves it under the default minecraft namespace,
     * which gives the vanilla zombie texture.
     */
    private static final ResourceLocation ZOMBIE_LOCATION =
            ResourceLocation.parse("textures/entity/zombie/zombie.png");

    public HywZombieRenderer(EntityRendererProvider.Context pContext) {
        super(pContext, new HywZombieModel<>(pContext.bakeLayer(HywZombieModel.LAYER_LOCATION)), 0.5F);
        this.addLayer(
                new HumanoidArmorLayer<>(this, new HumanoidArmorModel<>(pContext.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)), new HumanoidArmorModel<>(pContext.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), pContext.getModelManager())
        );
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(HywZombieEntity pEntity) {
        // The texture is the same for every instance and ignores the entity's state.
        return ZOMBIE_LOCATION;
    }
}
