/*
 * Draws the ribauldequin entity through the standard MobRenderer path, using a RibauldequinModel
 * baked from its layer, one fixed texture and a FactionTintLayer added on top. Each render call
 * shrinks the whole entity to 70% before the inherited render draws the model and its layers.
 */
package minelio.hundred_years_war.client.renderer.siege;

import net.minecraft.resources.ResourceLocation;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.siege.RibauldequinEntity;
import minelio.hundred_years_war.client.models.siege.RibauldequinModel;
import minelio.hundred_years_war.client.renderer.layers.FactionTintLayer;

public class RibauldequinRenderer extends MobRenderer<RibauldequinEntity, RibauldequinModel> {

    public RibauldequinRenderer(EntityRendererProvider.Context context) {
        // The third argument, 0.5f, is the shadow radius MobRenderer uses for this entity.
        super(context, new RibauldequinModel(context.bakeLayer(RibauldequinModel.LAYER_LOCATION)), 0.5f);
        this.addLayer(new FactionTintLayer<>(this));

    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(RibauldequinEntity entity) {
        // Every ribauldequin gets this texture; the entity's state is not consulted.
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/ribauldequin.png");
    }

    @Override
    public void render(RibauldequinEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The scale is wrapped in pushPose/popPose so only this entity is affected.
        // Anything drawn with poseStack afterwards sees it unchanged.
        poseStack.pushPose();
        // Uniform 0.7 on all three axes keeps the model's proportions: a part 10 pixels long is
        // drawn 7 pixels long.
        poseStack.scale(0.7f, 0.7f, 0.7f);
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
