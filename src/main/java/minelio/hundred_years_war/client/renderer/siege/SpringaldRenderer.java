/*
 * Draws the springald entity with MobRenderer, a SpringaldModel baked from its layer, a single
 * texture and a FactionTintLayer. Its render override scales the whole entity down to 60% and then
 * hands off to the inherited render.
 */
package minelio.hundred_years_war.client.renderer.siege;

import net.minecraft.resources.ResourceLocation;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.main.entity.entities.siege.SpringaldEntity;
import minelio.hundred_years_war.client.models.siege.SpringaldModel;
import minelio.hundred_years_war.client.renderer.layers.FactionTintLayer;

public class SpringaldRenderer extends MobRenderer<SpringaldEntity, SpringaldModel> {

    public SpringaldRenderer(EntityRendererProvider.Context context) {
        // 0.5f is the shadow radius handed to MobRenderer, the same value every siege renderer
        // here passes.
        super(context, new SpringaldModel(context.bakeLayer(SpringaldModel.LAYER_LOCATION)), 0.5f);
        this.addLayer(new FactionTintLayer<>(this));
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(SpringaldEntity entity) {
        // One texture for every springald, independent of entity state.
        return ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/springald.png");
    }

    @Override
    public void render(SpringaldEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // pushPose here and popPose after super.render confine the scale to this
        // springald.
        poseStack.pushPose();
        // 0.6 on every axis, slightly smaller than the ribauldequin's 0.7; a 20-pixel part is
        // drawn 12 pixels long.
        poseStack.scale(0.6f, 0.6f, 0.6f);
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
