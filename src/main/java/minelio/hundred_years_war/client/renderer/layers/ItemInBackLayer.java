/*
 * Draws the item that a BackItemHolder entity chooses to show on its back. render skips entities
 * that are not holders, that opt out, or that hold an empty stack. It then opens one pose level,
 * shrinks young models, shifts the desert raider assassin chief, and hands off to
 * renderItemOnBack, which subclasses override with their own placement. isRangedWeapon chooses
 * between two fixed poses and between left- and right-hand display transforms. Every push has a
 * matching pop, so no transform leaks into later layers.
 */
package minelio.hundred_years_war.client.renderer.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;
import minelio.hundred_years_war.main.entity.utils.BackItemHolder;

/**
 * Renders the back item of entities that implement {@link BackItemHolder}.
 */
public class ItemInBackLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel>
        extends RenderLayer<T, M> {

    /**
     * Applied in render before the item pose, moving the chief's back item by -0.15 on X and -0.35
     * on Y.
     */
    private static final float DESERT_RAIDER_ASSASSIN_CHIEF_BACK_ITEM_X_OFFSET = -0.15F;
    private static final float DESERT_RAIDER_ASSASSIN_CHIEF_BACK_ITEM_Y_OFFSET = -0.35F;

    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInBackLayer(RenderLayerParent<T, M> renderLayerParent,
                           ItemInHandRenderer itemInHandRenderer) {
        super(renderLayerParent);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack pPoseStack,
                       MultiBufferSource pBuffer,
                       int pPackedLight,
                       T pLivingEntity,
                       float pLimbSwing,
                       float pLimbSwingAmount,
                       float pPartialTick,
                       float pAgeInTicks,
                       float pNetHeadYaw,
                       float pHeadPitch) {

        // The pattern variable binds only when the cast succeeds, so non-holders and holders that
        // turn the item off draw nothing.
        if (!(pLivingEntity instanceof BackItemHolder backItemHolder) || !backItemHolder.shouldRenderBackItem())
            return;

        ItemStack itemStack = backItemHolder.getBackItem();
        if (itemStack.isEmpty()) return;

        pPoseStack.pushPose();

        // Young models are moved 0.75 along Y and then halved in size. The translation comes
        // before the scale, so the 0.75 is in full-size units.
        if (this.getParentModel().young) {
            pPoseStack.translate(0.0F, 0.75F, 0.0F);
            pPoseStack.scale(0.5F, 0.5F, 0.5F);
        }

        // instanceof also matches any subclass of the chief entity.
        if (pLivingEntity instanceof DesertRaiderAssassinChiefEntity) {
            pPoseStack.translate(DESERT_RAIDER_ASSASSIN_CHIEF_BACK_ITEM_X_OFFSET, DESERT_RAIDER_ASSASSIN_CHIEF_BACK_ITEM_Y_OFFSET, 0);
        }

        // This is the overridable hook: subclasses replace only the item placement, and this
        // method keeps the filtering and the outer pose level.
        this.renderItemOnBack(pLivingEntity, itemStack, pPoseStack, pBuffer, pPackedLight);

        pPoseStack.popPose();
    }

    protected void renderItemOnBack(LivingEntity livingEntity,
                                    ItemStack itemStack,
                                    PoseStack poseStack,
                                    MultiBufferSource multiBufferSource,
                                    int packedLight) {
        if (itemStack.isEmpty()) return;

        poseStack.pushPose();
        boolean isRanged = isRangedWeapon(itemStack);

        // Moves 0.2 along Z before any rotation, so the shift uses the layer's unrotated axes.
        poseStack.translate(0, 0, 0.2f);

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

        // A ranged item uses the left-hand third-person transform and anything else uses the
        // right-hand one; the false argument is the left-hand flag.
        ItemDisplayContext itemDisplayContext = isRanged ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        itemInHandRenderer.renderItem(livingEntity, itemStack, itemDisplayContext, false, poseStack, multiBufferSource, packedLight);
        poseStack.popPose();
    }
    /**
     * Matches a vanilla bow or crossbow, or any item whose description id contains bow, gun,
     * handgonne or musket; an id containing "longbow", for example, matches on "bow". It is
     * package-private, so subclasses in this package can call it.
     */
    boolean isRangedWeapon(ItemStack itemStack) {
        return (itemStack.is(Items.BOW)
                || itemStack.is(Items.CROSSBOW)
                || itemStack.getItem().getDescriptionId().contains("bow")
                || itemStack.getItem().getDescriptionId().contains("gun")
                || itemStack.getItem().getDescriptionId().contains("handgonne")
                || itemStack.getItem().getDescriptionId().contains("musket")
        );
    }
}
