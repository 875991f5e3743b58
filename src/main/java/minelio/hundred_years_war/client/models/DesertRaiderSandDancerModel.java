/*
 * Animates the sand dancer by running the base humanoid pass first and then overriding parts of
 * it. While the entity is spinning, the head, body and leg yaw are zeroed and both arms are held
 * straight out sideways. When it is not spinning, an idle arm spread is blended in by a factor the
 * entity tracks on the client. Finally the defensive block pose is layered on top, except during a
 * spin.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSandDancerEntity;

public class DesertRaiderSandDancerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_sand_dancer"), "main");

    public DesertRaiderSandDancerModel(ModelPart root) {
        super(root, false);
    }

    public DesertRaiderSandDancerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The extra posing needs entity state, so any other entity type keeps the plain base pose.
        if (!(entity instanceof DesertRaiderSandDancerEntity dancer)) {
            return;
        }

        // Every condition must hold for the idle spread: not spinning, not swinging, limbs nearly
        // still, almost no horizontal motion, and no Better Combat attack playing.
        boolean wantsIdleSpreadPose = !dancer.isSpinning()
            && !dancer.swinging
            && limbSwingAmount < 0.01F
            && isNearlyStationary(dancer)
            && !BetterCombatClientIntegration.hasActiveAttackAnimation(dancer);
        // The entity turns the wish flag and partial tick into a blend weight, and only a weight
        // above 0 is applied below.
        float blend = dancer.getClientIdleSpreadPoseBlend(wantsIdleSpreadPose, getPartialTick(dancer, ageInTicks));
        // Spinning takes priority over the idle blend: zRot of plus or minus HALF_PI, about 1.571
        // radians, raises each arm 90 degrees out to the side.
        if (dancer.isSpinning()) {
            this.body.yRot = 0.0F;
            this.head.xRot = 0.0F;
            this.head.yRot = 0.0F;
            this.rightArm.xRot = 0.0F;
            this.leftArm.xRot = 0.0F;
            this.rightArm.yRot = 0.0F;
            this.leftArm.yRot = 0.0F;
            this.rightArm.zRot = Mth.HALF_PI;
            this.leftArm.zRot = -Mth.HALF_PI;
            this.rightLeg.yRot = 0.0F;
            this.leftLeg.yRot = 0.0F;
            // The hat layer copies the head so it follows the head's zeroed rotation instead of
            // the base pass's look angles.
            this.hat.copyFrom(this.head);
        } else if (blend > 0.0F) {
            applyIdleSpreadPose(blend);
        }

        // This runs last so a defensive block overwrites the arm rotations set above; it is
        // skipped during a spin so the outstretched arms stay.
        if (!dancer.isSpinning()) {
            HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
        }
    }

    /**
     * Turns the arms outward in opposite yaw directions by up to 0.7853982 radians, which is 45
     * degrees. At a blend of 0.5 each arm moves about 0.39 radians. The change is added to
     * whatever yaw the base pass left.
     */
    private void applyIdleSpreadPose(float blend) {
        this.rightArm.yRot += 0.7853982F * blend;
        this.leftArm.yRot -= 0.7853982F * blend;
    }

    /**
     * Rendering passes ageInTicks as tickCount plus the partial tick, so subtracting tickCount
     * leaves the fraction, clamped to 0..1. For example, 120.35 minus 120 gives 0.35.
     */
    private float getPartialTick(DesertRaiderSandDancerEntity dancer, float ageInTicks) {
        return Math.max(0.0F, Math.min(1.0F, ageInTicks - (float) dancer.tickCount));
    }

    /**
     * Compares squared horizontal speed with 0.0001 to avoid a square root, which means speeds
     * under 0.01 blocks per tick count. Vertical motion is ignored, so falling or jumping in place
     * still counts as stationary.
     */
    private boolean isNearlyStationary(DesertRaiderSandDancerEntity dancer) {
        Vec3 motion = dancer.getDeltaMovement();
        return motion.x * motion.x + motion.z * motion.z < 0.0001;
    }
}
