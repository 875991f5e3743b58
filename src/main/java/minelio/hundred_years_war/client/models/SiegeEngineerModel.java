/*
 * Humanoid model for the siege engineer whose animation wraps the base humanoid animation between
 * a prepare step and a finalize step from StandingVehicleAnimationHelper. It declares no layer
 * location of its own.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;

public class SiegeEngineerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public SiegeEngineerModel(ModelPart root) {
        this(root, false);
    }

    public SiegeEngineerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Order matters: anything prepareEngineerPose sets is in place when the base animation
        // runs, and finalizeEngineerPose runs last, so its changes are not overwritten by
        // super.setupAnim.
        StandingVehicleAnimationHelper.prepareEngineerPose(this, entity);
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        StandingVehicleAnimationHelper.finalizeEngineerPose(this, entity);
    }
}
