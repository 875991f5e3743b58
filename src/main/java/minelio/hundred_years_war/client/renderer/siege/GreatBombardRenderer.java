/*
 * Draws the great bombard entity with a cart model while PACKED or ASSEMBLING and the deployed
 * bombard model otherwise, each at its own scale, with frustum culling turned off.
 * getTextureLocation and render test the same two states, which keeps the cart texture paired with
 * the cart model. Both tests must change together.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.GreatBombardCartModel;
import minelio.hundred_years_war.client.models.siege.GreatBombardModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.GreatBombardEntity;

public class GreatBombardRenderer extends MobRenderer<GreatBombardEntity, HierarchicalModel<GreatBombardEntity>> {
    private final GreatBombardModel bombardModel;
    private final GreatBombardCartModel bombardCartModel;

    public GreatBombardRenderer(EntityRendererProvider.Context context) {
        // The model handed to the parent is only a starting value; render overwrites the model
        // field with one of the two fields below on every frame.
        super(context, new GreatBombardModel(context.bakeLayer(GreatBombardModel.LAYER_LOCATION)), 0.5f);

        bombardModel = new GreatBombardModel(context.bakeLayer(GreatBombardModel.LAYER_LOCATION));
        bombardCartModel = new GreatBombardCartModel(context.bakeLayer(GreatBombardCartModel.LAYER_LOCATION));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(GreatBombardEntity entity) {
        if (entity.getCurrentState() == GreatBombardEntity.BombardState.PACKED || entity.getCurrentState() == GreatBombardEntity.BombardState.ASSEMBLING) {
            return EntitySkinResolver.resolveTexture(entity, "great_bombard_cart.png");
        } else {
            return EntitySkinResolver.resolveTexture(entity, "great_bombard.png");
        }
    }

    @Override
    public void render(GreatBombardEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The pose is pushed before the branch, so the single pop after the parent call undoes
        // whichever scale was chosen.
        poseStack.pushPose();
        if (entity.getCurrentState() == GreatBombardEntity.BombardState.PACKED || entity.getCurrentState() == GreatBombardEntity.BombardState.ASSEMBLING) {
            this.model = bombardCartModel;
            // The cart is drawn at 1.75 times model size and the deployed bombard at 2 times, so a
            // one-block part becomes 1.75 or 2 blocks long.
            poseStack.scale(1.75f, 1.75f, 1.75f);
        } else {
            this.model = bombardModel;
            poseStack.scale(2F, 2F, 2F);
        }
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    // Skip frustum culling
    @Override
    public boolean shouldRender(GreatBombardEntity entity, Frustum frustum, double x, double y, double z) {
        // Returning true means the great bombard is drawn even when its bounding box lies outside
        // the camera's view.
        return true;
    }
}
