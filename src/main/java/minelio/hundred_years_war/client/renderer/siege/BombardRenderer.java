/*
 * Draws the bombard entity with one of two models, chosen by its state: the cart model while
 * PACKED or ASSEMBLING, and the bombard model otherwise. The texture lookup and the model swap
 * test the same two states, so the cart texture always goes with the cart model. A change to one
 * test must also be made to the other.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.BombardCartModel;
import minelio.hundred_years_war.client.models.siege.BombardModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.BombardEntity;

public class BombardRenderer extends MobRenderer<BombardEntity, HierarchicalModel<BombardEntity>> {
    private final BombardModel bombardModel;
    private final BombardCartModel bombardCartModel;

    public BombardRenderer(EntityRendererProvider.Context context) {
        // The parent needs a model at construction, but render replaces it each frame with one of
        // the two fields below.
        super(context, new BombardModel(context.bakeLayer(BombardModel.LAYER_LOCATION)), 0.5f);

        bombardModel = new BombardModel(context.bakeLayer(BombardModel.LAYER_LOCATION));
        bombardCartModel = new BombardCartModel(context.bakeLayer(BombardCartModel.LAYER_LOCATION));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(BombardEntity entity) {
        if (entity.getCurrentState() == BombardEntity.BombardState.PACKED || entity.getCurrentState() == BombardEntity.BombardState.ASSEMBLING) {
            return EntitySkinResolver.resolveTexture(entity, "bombard_cart.png");
        } else {
            return EntitySkinResolver.resolveTexture(entity, "bombard.png");
        }
    }

    @Override
    public void render(BombardEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (entity.getCurrentState() == BombardEntity.BombardState.PACKED || entity.getCurrentState() == BombardEntity.BombardState.ASSEMBLING) {
            // One renderer instance draws every bombard, so the shared model field is set on every
            // call, before the parent reads it, not just once.
            this.model = bombardCartModel;
        } else {
            this.model = bombardModel;
        }
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }
}
