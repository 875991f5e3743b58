/*
 * Draws the battering ram entity with a MobRenderer. The model is baked once from its layer, and
 * the texture comes from EntitySkinResolver for the entity and battering_ram.png. Each frame the
 * model is drawn 1.25 times larger, with frustum culling turned off.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.BatteringRamModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;

public class BatteringRamRenderer extends MobRenderer<BatteringRamEntity, BatteringRamModel> {
    public BatteringRamRenderer(EntityRendererProvider.Context context) {
        // The 0.5 passed to the parent is the shadow radius.
        super(context, new BatteringRamModel(context.bakeLayer(BatteringRamModel.LAYER_LOCATION)), 0.5f);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BatteringRamEntity entity) {
        return EntitySkinResolver.resolveTexture(entity, "battering_ram.png");
    }

    @Override
    public void render(BatteringRamEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The push and pop around the scale limit it to this entity, so whatever is drawn next on
        // the same pose stack keeps its own size.
        poseStack.pushPose();
        poseStack.scale(1.25f, 1.25f, 1.25f);
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    // Skip frustum culling
    @Override
    public boolean shouldRender(BatteringRamEntity entity, Frustum frustum, double x, double y, double z) {
        return true;
    }
}
