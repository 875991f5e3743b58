package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonSiegeEngineerEntity;

/**
 * Skeleton siege engineer: the skeleton body wrapped with the same vehicle-standing pose steps
 * as the humanoid siege engineer model.
 */
public class HywSkeletonSiegeEngineerModel extends HywSkeletonModel<HywSkeletonSiegeEngineerEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "hyw_skeleton_siege_engineer"), "main");

    public HywSkeletonSiegeEngineerModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        // Same thin-limb 64x32 mesh as the plain skeleton; this class only adds the pose steps
        // around setupAnim.
        return HywSkeletonModel.createBodyLayer();
    }

    /**
     * The prepare step runs before the base animation sets the limbs, and the finalize step runs
     * after it so it can override them.
     */
    @Override
    public void setupAnim(HywSkeletonSiegeEngineerEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        StandingVehicleAnimationHelper.prepareEngineerPose(this, entity);
        // Between the two helper steps, super applies the skeleton poses, including the raised
        // melee arms while aggressive.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        StandingVehicleAnimationHelper.finalizeEngineerPose(this, entity);
    }
}
