/*
 * Animates the bandit executioner in two layers over the shared humanoid pass. An axe-ready pose
 * is applied every frame, and a whirlwind pose replaces it while the entity reports that it is
 * spinning. The order matters, because each later step overwrites rotations set by the earlier
 * ones.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;

public class BanditExecutionerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_executioner"), "main");

    public BanditExecutionerModel(ModelPart root) {
        this(root, false);
    }

    public BanditExecutionerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // This runs before the spin check so that the whirlwind pose, when active, overrides it.
        HywHumanoidModelAnimations.applyAxeReadyPose(this, entity, ageInTicks);
        if (entity instanceof BanditExecutionerEntity axeman && axeman.isSpinning()) {
            applyWhirlwindPose();
        }
    }

    /**
     * Holds both arms straight out at -1.5707964 radians (minus 90 degrees), with small uneven
     * splays. It zeroes body, head and leg yaw, so the figure spins as one piece instead of
     * following its look direction.
     */
    private void applyWhirlwindPose() {
        body.yRot = 0.0F;
        head.xRot = 0.0F;
        head.yRot = 0.0F;

        rightArm.xRot = -1.5707964F;
        leftArm.xRot = -1.5707964F;
        rightArm.yRot = -0.22F;
        leftArm.yRot = 0.45F;
        rightArm.zRot = -0.08F;
        leftArm.zRot = 0.08F;

        rightLeg.yRot = 0.0F;
        leftLeg.yRot = 0.0F;

        // The hat is re-synced after the head rotations are reset. Without this it would keep the
        // head angles set before the reset.
        hat.copyFrom(head);
    }
}
