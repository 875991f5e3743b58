/*
 * Animates the desert raider siege engineer by wrapping the base humanoid animation between two
 * StandingVehicleAnimationHelper calls. Unlike its sibling models, it declares no layer location
 * of its own.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;

public class DesertRaiderSiegeEngineerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public DesertRaiderSiegeEngineerModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderSiegeEngineerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The order matters: the prepare step runs before the base pass, and the finalize step
        // runs after it, so its changes are the last applied to the model parts.
        StandingVehicleAnimationHelper.prepareEngineerPose(this, entity);
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        StandingVehicleAnimationHelper.finalizeEngineerPose(this, entity);
    }
}
