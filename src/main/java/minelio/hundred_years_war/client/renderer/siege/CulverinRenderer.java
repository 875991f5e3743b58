/*
 * Draws the culverin entity with one baked model shrunk to three quarters of its size. The texture
 * comes from EntitySkinResolver for the entity and culverin.png.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.CulverinModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.CulverinEntity;

public class CulverinRenderer extends MobRenderer<CulverinEntity, CulverinModel> {

    public CulverinRenderer(EntityRendererProvider.Context context) {
        super(context, new CulverinModel(context.bakeLayer(CulverinModel.LAYER_LOCATION)), 0.5f);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(CulverinEntity entity) {
        return EntitySkinResolver.resolveTexture(entity, "culverin.png");
    }

    @Override
    public void render(CulverinEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // A uniform factor below 1 shrinks the model, so a part one block long is drawn 0.75
        // blocks long.
        float scale = 0.75f;
        // The pop after the parent call undoes the scale, so entities drawn later on the same pose
        // stack keep their own size.
        poseStack.pushPose();
        poseStack.scale(scale, scale, scale);
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
