/*
 * Renders the giant mob as a humanoid built from the zombie model layer and the vanilla zombie
 * texture, drawn six times normal size. A player-shaped armor layer is attached once in the
 * constructor, so worn armor is drawn over the enlarged body.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.HywGiantModel;
import minelio.hundred_years_war.client.models.HywZombieModel;
import minelio.hundred_years_war.main.entity.entities.HywGiantEntity;

public class HywGiantRenderer extends HumanoidMobRenderer<HywGiantEntity, HywGiantModel> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.parse("textures/entity/zombie/zombie.png");

    public HywGiantRenderer(EntityRendererProvider.Context context) {
        // The zombie layer's baked parts are wrapped in the giant model; 0.8F is the shadow radius
        // handed to the base renderer.
        super(context, new HywGiantModel(context.bakeLayer(HywZombieModel.LAYER_LOCATION)), 0.8F);
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidArmorModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    @Override
    protected void scale(HywGiantEntity entity, PoseStack poseStack, float tickDelta) {
        // The same factor on all three axes keeps proportions, so a body one block wide is drawn
        // six blocks wide; armor is drawn under this pose and scales with it.
        float scale = 6.0F;
        poseStack.scale(scale, scale, scale);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(HywGiantEntity entity) {
        // Every giant shares this one texture whatever its state.
        return TEXTURE;
    }
}
