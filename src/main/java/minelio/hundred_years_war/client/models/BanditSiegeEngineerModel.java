/*
 * Wraps the shared humanoid animation for the bandit siege engineer between two helper calls.
 * prepareEngineerPose runs before the parent's setupAnim and finalizeEngineerPose runs after it,
 * so the helper acts both on what the parent pass starts from and on what it produces. No layer
 * location is declared in this class.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;

public class BanditSiegeEngineerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public BanditSiegeEngineerModel(ModelPart root) {
        this(root, false);
    }

    public BanditSiegeEngineerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Keep this order. Moving the finalize call before the parent pass would let the parent
        // overwrite the finished pose.
        StandingVehicleAnimationHelper.prepareEngineerPose(this, entity);
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        StandingVehicleAnimationHelper.finalizeEngineerPose(this, entity);
    }
}
