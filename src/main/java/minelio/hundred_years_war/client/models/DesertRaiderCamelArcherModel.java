/*
 * Drives the desert raider camel archer's arm pose from item use alone. Both arms take the
 * bow-and-arrow pose while any item is in use, and the empty pose otherwise. When a
 * HywSkeletonArcherEntity is using an item and reports a use angle of 0, the head pitch given to
 * the parent is forced to -45. All choices are made before the single parent setupAnim call.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.HywSkeletonArcherEntity;

public class DesertRaiderCamelArcherModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_camel_archer"), "main");

    public DesertRaiderCamelArcherModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderCamelArcherModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // The pitch override checks HywSkeletonArcherEntity, not ArcherEntity as
        // DesertRaiderArcherModel does, so any other entity drawn with this model always keeps its
        // real pitch.
        if (entity.isUsingItem() && entity instanceof HywSkeletonArcherEntity archer && archer.getUseAngle() == 0) {
            headPitch = -45F;
        }

        // Both arm poses are reassigned every frame, so the drawn pose ends as soon as item use
        // stops rather than carrying over.
        if (entity.isUsingItem()) {
            rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
        } else {
            rightArmPose = HumanoidModel.ArmPose.EMPTY;
            leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }

        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
