/*
 * Draws the mangonels entity with a cart model while PACKED or ASSEMBLING and the mangonels model
 * otherwise. The texture choice and the model choice test the same states. If the set of packed
 * states changes, both methods must change, or the cart texture ends up on the deployed model.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.MangonelsCartModel;
import minelio.hundred_years_war.client.models.siege.MangonelsModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.MangonelsEntity;

public class MangonelsRenderer extends MobRenderer<MangonelsEntity, HierarchicalModel<MangonelsEntity>> {
    private final MangonelsModel mangonelsModel;
    private final MangonelsCartModel mangonelsCartModel;

    public MangonelsRenderer(EntityRendererProvider.Context context) {
        // The parent keeps this first model only until the first render call replaces it with one
        // of the two fields.
        super(context, new MangonelsModel(context.bakeLayer(MangonelsModel.LAYER_LOCATION)), 0.5f);

        mangonelsModel = new MangonelsModel(context.bakeLayer(MangonelsModel.LAYER_LOCATION));
        mangonelsCartModel = new MangonelsCartModel(context.bakeLayer(MangonelsCartModel.LAYER_LOCATION));
    }

    @Override
    @NotNull
    public ResourceLocation getTextureLocation(MangonelsEntity entity) {
        if (entity.getCurrentState() == MangonelsEntity.MangonelsState.PACKED || entity.getCurrentState() == MangonelsEntity.MangonelsState.ASSEMBLING) {
            return EntitySkinResolver.resolveTexture(entity, "mangonels_cart.png");
        } else {
            return EntitySkinResolver.resolveTexture(entity, "mangonels.png");
        }
    }

    @Override
    public void render(MangonelsEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Pushing before the branch lets a single pop after the parent call undo whichever scale
        // was applied.
        poseStack.pushPose();
        if (entity.getCurrentState() == MangonelsEntity.MangonelsState.PACKED || entity.getCurrentState() == MangonelsEntity.MangonelsState.ASSEMBLING) {
            this.model = mangonelsCartModel;
            // A scale of 1 leaves the cart at model size, while the deployed form is drawn 1.25
            // times larger. The model field is reassigned on every call because one renderer
            // instance serves every mangonels entity.
            poseStack.scale(1F, 1F, 1F);
        } else {
            this.model = mangonelsModel;
            poseStack.scale(1.25F, 1.25F, 1.25F);
        }
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
