/*
 * Animates the desert raider assassin chief with one of three arm treatments over the shared
 * humanoid pass. A steady mode runs the parent twice so the legs walk at full swing while the
 * upper body sways less, and it adds a two-handed grip when a polearm-like weapon is held. A dash
 * pose replaces everything and returns before later steps. On every frame that does not dash, the
 * defensive block pose is applied last. The steady-mode decision is computed once and reused for
 * both the two-pass animation and the grip.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderAssassinChiefEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class DesertRaiderAssassinChiefModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_assassin_chief"), "main");

    public DesertRaiderAssassinChiefModel(ModelPart root) {
        super(root, false);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean steadySpearPose = shouldUseSteadySpearPose(entity);

        // The first pass uses the full swing amount and produces the walking leg pose. That pose
        // is saved field by field before the second pass overwrites it.
        if (steadySpearPose) {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            float rightLegXRot = this.rightLeg.xRot;
            float rightLegYRot = this.rightLeg.yRot;
            float rightLegZRot = this.rightLeg.zRot;
            float rightLegX = this.rightLeg.x;
            float rightLegY = this.rightLeg.y;
            float rightLegZ = this.rightLeg.z;
            float leftLegXRot = this.leftLeg.xRot;
            float leftLegYRot = this.leftLeg.yRot;
            float leftLegZRot = this.leftLeg.zRot;
            float leftLegX = this.leftLeg.x;
            float leftLegY = this.leftLeg.y;
            float leftLegZ = this.leftLeg.z;
            // The second pass uses one sixth of the swing, so 0.6 becomes 0.1, which reduces the
            // swing-driven motion of the whole model. Because this pass also redoes the legs, the
            // saved leg values are put back below.
            super.setupAnim(entity, limbSwing, limbSwingAmount / 6.0F, ageInTicks, netHeadYaw, headPitch);
            // Rotation and position are both restored, so the legs end exactly as the full-swing
            // pass left them while everything else keeps the damped result.
            this.rightLeg.xRot = rightLegXRot;
            this.rightLeg.yRot = rightLegYRot;
            this.rightLeg.zRot = rightLegZRot;
            this.rightLeg.x = rightLegX;
            this.rightLeg.y = rightLegY;
            this.rightLeg.z = rightLegZ;
            this.leftLeg.xRot = leftLegXRot;
            this.leftLeg.yRot = leftLegYRot;
            this.leftLeg.zRot = leftLegZRot;
            this.leftLeg.x = leftLegX;
            this.leftLeg.y = leftLegY;
            this.leftLeg.z = leftLegZ;
        } else {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        }

        // The dash pose leans the body forward by 0.20944 radians (about 12 degrees), raises both
        // arms and splits the legs. The early return means neither the spear grip nor the
        // defensive block pose is applied while dashing.
        if (entity instanceof DesertRaiderAssassinChiefEntity chief && chief.isDashing()) {
            this.body.xRot = 0.20944F;
            this.rightArm.xRot = -1.95F;
            this.leftArm.xRot = -1.65F;
            this.rightArm.yRot = -0.25F;
            this.leftArm.yRot = 0.25F;
            this.rightLeg.xRot = 0.65F;
            this.leftLeg.xRot = -0.35F;
            // The hat is re-synced with the head before returning, because this path skips the
            // later steps.
            this.hat.copyFrom(this.head);
            return;
        }

        // The grip applies only in steady mode, and only when the main hand holds a pike-like
        // weapon or the long-handled blade. An empty hand skips it.
        if (steadySpearPose && entity instanceof DesertRaiderAssassinChiefEntity chief) {
            ItemStack mainHandItem = chief.getMainHandItem();
            if (!mainHandItem.isEmpty() && (WeaponTypeHelper.isPikeLikeWeapon(mainHandItem) || mainHandItem.is(HywItemRegistry.LONG_HANDLED_BLADE.get()))) {
                // These offsets are added to the result of the damped second pass, so the grip
                // still follows head and walk motion.
                this.rightArm.xRot += -0.15F;
                this.rightArm.yRot += -0.15F;
                this.rightArm.zRot += -0.15F;
                this.rightArm.x += 0.25F;
                this.rightArm.z += 2.0F;
                // The left arm's pitch is tied to the adjusted right arm and kept 0.5 lower. For
                // example, if the right arm's pitch is -0.3 it becomes -0.45, and the left arm
                // gets -0.95. The left arm's other values are offset additively.
                this.leftArm.xRot = this.rightArm.xRot - 0.5F;
                this.leftArm.yRot += 0.5F;
                this.leftArm.zRot += 0.5F;
                this.leftArm.x += -2.0F;
                this.leftArm.y += 1.0F;
                this.leftArm.z += -2.0F;
            }
        }

        // This runs last on every frame that does not dash, so it can override the spear grip.
        HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
    }

    /**
     * Returns false for any entity other than the chief. Otherwise it requires that the chief is
     * not dashing, its weapon is not on its back, it is not riding an AbstractHorse, and
     * BetterCombatClientIntegration reports no active attack animation. An attack therefore keeps
     * the parent's undamped motion.
     */
    private boolean shouldUseSteadySpearPose(T entity) {
        return entity instanceof DesertRaiderAssassinChiefEntity chief
                && !chief.isDashing()
                && !chief.isWeaponOnBack()
                && !(chief.getVehicle() instanceof AbstractHorse)
                && !BetterCombatClientIntegration.hasActiveAttackAnimation(chief);
    }
}
