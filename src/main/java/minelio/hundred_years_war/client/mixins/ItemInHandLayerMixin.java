/*
 * Changes how held items are drawn on living entities by hooking the start of two methods of the
 * stock held-item layer. The whole-layer hook runs first. It hides items when the level-of-detail
 * helper says so. For spinning, whirlwinding, vertical-spear and priest entities it draws both
 * arms itself and cancels the stock pass. When it does not cancel, the stock layer draws each arm
 * through the per-arm hook, which can pose a spyglass at the eye, scale the boss's items, or skip
 * a main-hand charge weapon. Every private helper that draws pushes a pose before transforming and
 * pops it after, so one arm's transform does not carry over to the other.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.render.HeldItemLodHelper;
import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.client.utils.ChargeWeaponHelper;
import minelio.hundred_years_war.main.entity.entities.PriestEntity;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSandDancerEntity;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;

/**
 * The type parameters mirror the target layer's own, so the injected render handler can take the
 * entity as T and still match the target method's signature.
 */
@Mixin(ItemInHandLayer.class)
public class ItemInHandLayerMixin<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> {

    /**
     * Uniform scale for items held by a desert raider boss: an item one block long is drawn about
     * 0.83 blocks long. It is applied after the hand transform, so the item shrinks around the
     * grip.
     */
    private static final float DESERT_RAIDER_BOSS_HELD_ITEM_SCALE = 0.8333333F;
    
    /**
     * Resolved to the target layer's own item renderer, so the custom paths draw through the same
     * renderer the stock layer uses.
     */
    @Shadow
    private ItemInHandRenderer itemInHandRenderer;
    
    /**
     * Runs before the stock per-arm draw. Each branch that draws cancels, so the item is not drawn
     * a second time. When no branch matches, the stock code runs unchanged.
     */
    @Inject(
        method = "renderArmWithItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onRenderArmWithItem(
        LivingEntity livingEntity,
        ItemStack itemStack,
        ItemDisplayContext itemDisplayContext,
        HumanoidArm humanoidArm,
        PoseStack poseStack,
        MultiBufferSource multiBufferSource,
        int packedLight,
        CallbackInfo ci
    ) {
        // Short-circuit order matters. The spyglass is drawn only while the entity is using this
        // exact stack (identity, not equality) and is not mid-swing. renderArmWithSpyglass comes
        // last because drawing is its side effect. If it returns false, the later checks still
        // run.
        if (livingEntity instanceof SiegeEngineer &&
            itemStack.is(Items.SPYGLASS) &&
            livingEntity.getUseItem() == itemStack &&
            livingEntity.swingTime == 0 &&
            this.renderArmWithSpyglass(livingEntity, itemStack, humanoidArm, poseStack, multiBufferSource, packedLight)) {
            ci.cancel();
            return;
        }

        // Boss items always take the scaled path and the stock draw is cancelled. This includes an
        // empty stack, for which nothing is drawn.
        if (livingEntity instanceof DesertRaiderBossEntity) {
            this.renderScaledBossHeldItem(livingEntity, itemStack, itemDisplayContext, humanoidArm, poseStack, multiBufferSource, packedLight);
            ci.cancel();
            return;
        }

        // Charge weapons in the main hand are drawn by a custom renderer instead
        ItemStack mainHandItem = livingEntity.getMainHandItem();
        // Only the identical main-hand stack is skipped. The off-hand stack, or any stack when the
        // helper declines custom rendering, falls through to the stock draw.
        if (ChargeWeaponHelper.shouldUseChargeWeaponCustomRender(livingEntity) &&
            ChargeWeaponHelper.isChargeWeapon(mainHandItem) &&
            itemStack == mainHandItem) {
            ci.cancel();
        }
    }

    /**
     * Anchors the spyglass to the head rather than the arm. Returns false without touching the
     * pose stack when the parent model has no head.
     */
    private boolean renderArmWithSpyglass(
        LivingEntity livingEntity,
        ItemStack itemStack,
        HumanoidArm humanoidArm,
        PoseStack poseStack,
        MultiBufferSource multiBufferSource,
        int packedLight
    ) {
        // The cast through Object is needed because at runtime this code runs inside the layer
        // itself, while the compiler only sees the mixin class.
        if (!(((ItemInHandLayer<?, ?>) (Object) this).getParentModel() instanceof HeadedModel headedModel)) {
            return false;
        }

        poseStack.pushPose();
        ModelPart head = headedModel.getHead();
        // Temporarily clamp the head pitch so the spyglass stays at the eye
        float originalXRot = head.xRot;
        // The range is -30° to 90° in radians: a pitch of -1.2 is posed at -0.5236, while 0.4
        // passes through unchanged. Writing the saved value back right after keeps the shared head
        // part drawn at its real pitch.
        head.xRot = Mth.clamp(head.xRot, -0.5235988F, 1.5707964F);
        head.translateAndRotate(poseStack);
        head.xRot = originalXRot;
        // Moves from the head's own transform to the anchor the head layer uses for worn items.
        CustomHeadLayer.translateToHead(poseStack, false);

        boolean leftHand = humanoidArm == HumanoidArm.LEFT;
        // Shifts 2.5 pixels (0.15625 blocks) toward the using arm's side, mirrored for the left,
        // and one pixel (0.0625) down. The item is then drawn in the HEAD display context.
        poseStack.translate((leftHand ? -2.5F : 2.5F) / 16.0F, -0.0625F, 0.0F);
        this.itemInHandRenderer.renderItem(livingEntity, itemStack, ItemDisplayContext.HEAD, false, poseStack, multiBufferSource, packedLight);
        poseStack.popPose();
        return true;
    }

    
    /**
     * Runs before the stock whole-layer render. Branches are tested in order, so an entity
     * matching an earlier case never reaches a later one. A branch that draws cancels the stock
     * render. Any entity matching none keeps the stock behaviour, including the per-arm hook
     * above.
     */
    @Inject(
        method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void onRender(
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        T entity,
        float limbSwing,
        float limbSwingAmount,
        float partialTicks,
        float ageInTicks,
        float netHeadYaw,
        float headPitch,
        CallbackInfo ci
    ) {
        // The hidden level of detail skips all held items for this entity, ahead of every custom
        // branch.
        if (HeldItemLodHelper.getLod(entity) == HeldItemLodHelper.HeldItemLod.HIDDEN) {
            ci.cancel();
            return;
        }

        if (entity instanceof BanditExecutionerEntity axeman && axeman.isSpinning()) {
            // Stacks are picked by the arm holding them, not by hand role. With a left main arm,
            // mainHandStack gets the off-hand item, which sits in the right arm, so it is still
            // drawn with HumanoidArm.RIGHT.
            boolean mainHandRight = axeman.getMainArm() == HumanoidArm.RIGHT;
            ItemStack mainHandStack = mainHandRight ? axeman.getMainHandItem() : axeman.getOffhandItem();
            ItemStack offHandStack = mainHandRight ? axeman.getOffhandItem() : axeman.getMainHandItem();

            // This outer push/pop brackets both arms. Each helper also pushes and pops its own
            // pose.
            poseStack.pushPose();
            // Main executioner axe (mainhand)
            this.renderExecutionerSpinHeldItem(axeman, mainHandStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, bufferSource, packedLight);
            // Second axe (offhand)
            this.renderExecutionerSpinHeldItem(axeman, offHandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT,  poseStack, bufferSource, packedLight);
            poseStack.popPose();
            ci.cancel();
            return;
        }

        // Same arm mapping as above. Only the left-arm call passes reverseGrip true, so only that
        // item is flipped.
        if (entity instanceof DesertRaiderSandDancerEntity dancer && dancer.isSpinning()) {
            boolean mainHandRight = dancer.getMainArm() == HumanoidArm.RIGHT;
            ItemStack mainHandStack = mainHandRight ? dancer.getMainHandItem() : dancer.getOffhandItem();
            ItemStack offHandStack = mainHandRight ? dancer.getOffhandItem() : dancer.getMainHandItem();

            poseStack.pushPose();
            this.renderDesertRaiderSpinHeldItem(dancer, mainHandStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, bufferSource, packedLight, false);
            this.renderDesertRaiderSpinHeldItem(dancer, offHandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT,  poseStack, bufferSource, packedLight, true);
            poseStack.popPose();
            ci.cancel();
            return;
        }

        // Whirlwind reuses the sand dancer's spin drawing, and the helpers add the boss scale. A
        // boss that is not whirlwinding falls through to the stock render, where the per-arm hook
        // still scales its items.
        if (entity instanceof DesertRaiderBossEntity boss && boss.isWhirlwind()) {
            boolean mainHandRight = boss.getMainArm() == HumanoidArm.RIGHT;
            ItemStack mainHandStack = mainHandRight ? boss.getMainHandItem() : boss.getOffhandItem();
            ItemStack offHandStack = mainHandRight ? boss.getOffhandItem() : boss.getMainHandItem();

            poseStack.pushPose();
            this.renderDesertRaiderSpinHeldItem(boss, mainHandStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, bufferSource, packedLight, false);
            this.renderDesertRaiderSpinHeldItem(boss, offHandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT,  poseStack, bufferSource, packedLight, true);
            poseStack.popPose();
            ci.cancel();

        } else if (entity instanceof SpearManEntity spearManEntity && (spearManEntity.shouldHoldWeaponVertically() && !BetterCombatClientIntegration.hasActiveAttackAnimation(spearManEntity))) {
            // Reached only while the weapon is held vertically and no attack animation plays, so
            // attacks keep the stock pose.
            boolean mainHandRight = spearManEntity.getMainArm() == HumanoidArm.RIGHT;
            ItemStack offhandStack = mainHandRight ? spearManEntity.getOffhandItem() : spearManEntity.getMainHandItem();
            ItemStack mainHandStack = mainHandRight ? spearManEntity.getMainHandItem() : spearManEntity.getOffhandItem();

            poseStack.pushPose();
            // Main Hand
            this.renderItemInHandForSpearman(spearManEntity, mainHandStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, bufferSource, packedLight);
            // Off Hand
            this.renderItemInHandForSpearman(spearManEntity, offhandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, bufferSource, packedLight);
            poseStack.popPose();
            ci.cancel();
        } else if (entity instanceof PriestEntity priestEntity) {
            // Priests always take this path whatever they hold; empty arms are skipped inside the
            // helper.
            boolean mainHandRight = priestEntity.getMainArm() == HumanoidArm.RIGHT;
            ItemStack offhandStack = mainHandRight ? priestEntity.getOffhandItem() : priestEntity.getMainHandItem();
            ItemStack mainHandStack = mainHandRight ? priestEntity.getMainHandItem() : priestEntity.getOffhandItem();

            poseStack.pushPose();
            // Main Hand
            this.renderItemInHandForPriest(priestEntity, mainHandStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, HumanoidArm.RIGHT, poseStack, bufferSource, packedLight);
            // Off Hand
            this.renderItemInHandForPriest(priestEntity, offhandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, HumanoidArm.LEFT, poseStack, bufferSource, packedLight);
            poseStack.popPose();
            ci.cancel();
        }
    }

    /**
     * Builds the same base hand transform as applyDefaultHeldItemTransform, then may tilt the
     * item. An empty stack returns before pushing, so push and pop stay paired.
     */
    private void renderItemInHandForSpearman(SpearManEntity entity, ItemStack stack, ItemDisplayContext displayContext, HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (stack.isEmpty()) return;

        poseStack.pushPose();
        ((ArmedModel) ((ItemInHandLayer<?, ?>)(Object)this).getParentModel()).translateToHand(arm, poseStack);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        boolean leftHand = arm == HumanoidArm.LEFT;

        poseStack.translate((leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

        // Tilt a pike or lance held vertically in the right hand
        boolean isPikeOrLance = stack.getItem().toString().contains("pike") || stack.getItem().toString().contains("lance");
        // Matching is by substring of the item's string form, so any item whose name contains pike
        // or lance qualifies. Only the right arm is tilted.
        if (entity.shouldHoldWeaponVertically() && !BetterCombatClientIntegration.hasActiveAttackAnimation(entity) && arm == HumanoidArm.RIGHT && isPikeOrLance) {
            // 45° tilt, shifted along the shaft
            poseStack.mulPose(Axis.XP.rotationDegrees(45.0F));
            poseStack.translate(0.0F, 0.5F, 0.0F);
        }

        this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    /**
     * Same base hand transform as the spearman helper; only the extra tilt differs.
     */
    private void renderItemInHandForPriest(PriestEntity entity, ItemStack stack, ItemDisplayContext displayContext, HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (stack.isEmpty()) return;

        poseStack.pushPose();
        ((ArmedModel) ((ItemInHandLayer<?, ?>)(Object)this).getParentModel()).translateToHand(arm, poseStack);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        boolean leftHand = arm == HumanoidArm.LEFT;

        poseStack.translate((leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

        // For Priest: tilt 45 degrees for the off-hand cane
        boolean isPriestCane = stack.getItem().toString().contains("priest_cane");
        // Only the left arm is tilted, matched by item-name substring. The 0.2 and -0.05 offsets
        // are measured in the frame already rotated 45°.
        if (leftHand && isPriestCane) {
            poseStack.mulPose(Axis.XP.rotationDegrees(45.0F));
            poseStack.translate(0.0F, 0.2F, -0.05F);
        }

        this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    /**
     * Applies the base hand transform, then the boss scale (only when the entity is a desert
     * raider boss). It then rolls 90° about Z and turns -90° about X. Rotation order matters
     * because rotations do not commute.
     */
    private void renderExecutionerSpinHeldItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (stack.isEmpty()) return;
        poseStack.pushPose();
        this.applyDefaultHeldItemTransform(entity, arm, poseStack);
        this.applyDesertRaiderBossHeldItemScale(entity, poseStack);
        poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        boolean leftHand = arm == HumanoidArm.LEFT;
        this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    /**
     * The flip needs both reverseGrip and the left arm. A right-arm call with true still draws in
     * the normal grip.
     */
    private void renderDesertRaiderSpinHeldItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, boolean reverseGrip) {
        if (stack.isEmpty()) return;

        poseStack.pushPose();
        this.applyDefaultHeldItemTransform(entity, arm, poseStack);
        this.applyDesertRaiderBossHeldItemScale(entity, poseStack);

        boolean leftHand = arm == HumanoidArm.LEFT;
        // Turning 180° about X and then 180° about Y equals one 180° turn about Z, which maps (x,
        // y) to (-x, -y) and turns the item upside down in the hand.
        if (reverseGrip && leftHand) {
            // Reverse only the off-hand sword in the Desert Raider two-sword spin.
            poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        }

        this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    /**
     * Moves to the model's hand and rotates -90° about X and 180° about Y. It then offsets one
     * pixel (1/16) sideways, mirrored for the left arm, 0.125 along Y and -0.625 along Z. The
     * caller must push a pose first, since this mutates the top entry.
     */
    private void applyDefaultHeldItemTransform(LivingEntity entity, HumanoidArm arm, PoseStack poseStack) {
        ((ArmedModel) ((ItemInHandLayer<?, ?>)(Object)this).getParentModel()).translateToHand(arm, poseStack);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        boolean leftHand = arm == HumanoidArm.LEFT;
        poseStack.translate((leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);
    }

    /**
     * Used by the per-arm hook for bosses: the base hand transform plus the boss scale, with no
     * extra rotation.
     */
    private void renderScaledBossHeldItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, HumanoidArm arm, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (stack.isEmpty()) return;

        poseStack.pushPose();
        this.applyDefaultHeldItemTransform(entity, arm, poseStack);
        this.applyDesertRaiderBossHeldItemScale(entity, poseStack);
        boolean leftHand = arm == HumanoidArm.LEFT;
        this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    /**
     * Does nothing for every other entity, so the spin helpers can call it whatever the entity is.
     */
    private void applyDesertRaiderBossHeldItemScale(LivingEntity entity, PoseStack poseStack) {
        if (entity instanceof DesertRaiderBossEntity) {
            poseStack.scale(DESERT_RAIDER_BOSS_HELD_ITEM_SCALE, DESERT_RAIDER_BOSS_HELD_ITEM_SCALE, DESERT_RAIDER_BOSS_HELD_ITEM_SCALE);
        }
    }
}
