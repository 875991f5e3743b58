/*
 * Places a humanoid's back item by overriding only the item step of the base back-item layer. The
 * base render method still checks the holder and the empty stack, applies the young-model and
 * assassin-chief offsets, and owns the outer push and pop before calling renderItemOnBack here.
 * This method picks a ranged or melee pose and a matching left- or right-hand display transform.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the back item of humanoid entities.
 */
public class HumanoidItemInBackLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel>
        extends ItemInBackLayer<T, M> {

    /**
     * Kept here because the base class's renderer field is private.
     */
    private final ItemInHandRenderer itemInHandRenderer;

    public HumanoidItemInBackLayer(RenderLayerParent<T, M> renderLayerParent, ItemInHandRenderer itemInHandRenderer) {
        super(renderLayerParent, itemInHandRenderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    protected void renderItemOnBack(LivingEntity livingEntity, ItemStack itemStack, PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight) {
        // Guards direct callers; the base render method already returns early on empty stacks.
        if (itemStack.isEmpty()) return;

        poseStack.pushPose();
        boolean isRanged = isRangedWeapon(itemStack);

        poseStack.translate(0, 0, 0.2f);

        // Ranged items get 85° about X, 45° about Y and 85° about Z, then a shift of 0.1, -0.15,
        // -0.4. Melee items get 90°, -135° and 90°, then a shift of 0, -0.1, 0.2.
        if (isRanged) {
            poseStack.mulPose(Axis.XP.rotationDegrees(85));
            poseStack.mulPose(Axis.YP.rotationDegrees(45));
            poseStack.mulPose(Axis.ZP.rotationDegrees(85));
            poseStack.translate(0.1, -0.15, -0.4);

        } else {
            poseStack.mulPose(Axis.XP.rotationDegrees(90));
            poseStack.mulPose(Axis.YP.rotationDegrees(-135));
            poseStack.mulPose(Axis.ZP.rotationDegrees(90));
            poseStack.translate(0, -0.1, 0.2);
        }

        // Left-hand context for ranged items and right-hand for others, so each uses the matching
        // third-person display transforms; the false argument is the left-hand flag.
        ItemDisplayContext itemDisplayContext = isRanged ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        itemInHandRenderer.renderItem(livingEntity, itemStack, itemDisplayContext, false, poseStack, multiBufferSource, packedLight);
        poseStack.popPose();
    }
}
