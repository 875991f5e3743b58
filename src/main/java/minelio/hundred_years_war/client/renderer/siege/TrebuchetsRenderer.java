/*
 * Draws the trebuchets entity with a cart model while PACKED or ASSEMBLING and the trebuchets
 * model otherwise, each at a different scale, with frustum culling turned off. The state test
 * appears twice, in getTextureLocation and in render. The two copies must agree so the cart
 * texture is drawn on the cart model.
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

import minelio.hundred_years_war.client.models.TrebuchetsModel;
import minelio.hundred_years_war.client.models.siege.TrebuchetsCartModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;

public class TrebuchetsRenderer extends MobRenderer<TrebuchetsEntity, HierarchicalModel<TrebuchetsEntity>> {
    private final TrebuchetsModel trebuchetsModel;
    private final TrebuchetsCartModel trebuchetsCartModel;

    public TrebuchetsRenderer(EntityRendererProvider.Context context) {
        // The model given to the parent is replaced on the first render call; the two fields hold
        // the models actually drawn.
        super(context, new TrebuchetsModel(context.bakeLayer(TrebuchetsModel.LAYER_LOCATION)), 0.5f);

        trebuchetsModel = new TrebuchetsModel(context.bakeLayer(TrebuchetsModel.LAYER_LOCATION));
        trebuchetsCartModel = new TrebuchetsCartModel(context.bakeLayer(TrebuchetsCartModel.LAYER_LOCATION));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(TrebuchetsEntity entity) {
        if (entity.getCurrentState() == TrebuchetsEntity.TrebuchetsState.PACKED || entity.getCurrentState() == TrebuchetsEntity.TrebuchetsState.ASSEMBLING) {
            return EntitySkinResolver.resolveTexture(entity, "trebuchets_cart.png");
        } else {
            return EntitySkinResolver.resolveTexture(entity, "trebuchets.png");
        }
    }

    @Override
    public void render(TrebuchetsEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        // The model field is reassigned on each call because one renderer instance draws every
        // trebuchet, packed or deployed.
        if (entity.getCurrentState() == TrebuchetsEntity.TrebuchetsState.PACKED || entity.getCurrentState() == TrebuchetsEntity.TrebuchetsState.ASSEMBLING) {
            this.model = trebuchetsCartModel;
            // The cart is drawn at 1.25 times model size and the deployed form at 1.5 times, so a
            // one-block part is drawn 1.25 or 1.5 blocks long.
            poseStack.scale(1.25F, 1.25F, 1.25F);
        } else {
            this.model = trebuchetsModel;
            poseStack.scale(1.5F, 1.5F, 1.5F);
        }
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    // Skip frustum culling
    @Override
    public boolean shouldRender(TrebuchetsEntity entity, Frustum frustum, double x, double y, double z) {
        // Returning true draws the trebuchet even when its bounding box is outside the view
        // frustum.
        return true;
    }
}
