/*
 * Humanoid model whose animation is wrapped by two engineer-pose steps from
 * StandingVehicleAnimationHelper. The one-argument constructor defaults to non-slim arms, and the
 * body layer is the humanoid base's own.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;

/**
 * Humanoid model used by the wood-elf siege engineer, applying the engineer pose around the base animation.
 */
public class WoodElfSiegeEngineerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public WoodElfSiegeEngineerModel(ModelPart root) {
        this(root, false);
    }

    public WoodElfSiegeEngineerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Runs before the base setupAnim, so the standard humanoid animation is computed on
        // whatever state the helper prepares.
        StandingVehicleAnimationHelper.prepareEngineerPose(this, entity);
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Runs last, so nothing it sets on the model is overwritten later in this method.
        StandingVehicleAnimationHelper.finalizeEngineerPose(this, entity);
    }
}
