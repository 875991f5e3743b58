/*
 * Draws the siege tower entity with one baked model scaled up by 1.2, with frustum culling turned
 * off. The texture comes from EntitySkinResolver for the entity and siege_tower.png.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.SiegeTowerModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;

public class SiegeTowerRenderer extends MobRenderer<SiegeTowerEntity, SiegeTowerModel> {
    public SiegeTowerRenderer(EntityRendererProvider.Context context) {
        super(context, new SiegeTowerModel(context.bakeLayer(SiegeTowerModel.LAYER_LOCATION)), 0.5f);
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(SiegeTowerEntity entity) {
        return EntitySkinResolver.resolveTexture(entity, "siege_tower.png");
    }

    @Override
    public void render(SiegeTowerEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        // A part one block long is drawn 1.2 blocks long, and the surrounding push and pop keep
        // the scale from reaching anything drawn later.
        poseStack.scale(1.2f, 1.2f, 1.2f);
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    // Skip frustum culling
    @Override
    public boolean shouldRender(SiegeTowerEntity entity, Frustum frustum, double x, double y, double z) {
        // Returning true means the tower is drawn even when its bounding box lies outside the
        // camera's view.
        return true;
    }
}
