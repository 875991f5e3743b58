/*
 * Drives the desert raider archer's arm pose from item use alone. Both arms take the bow-and-arrow
 * pose while any item is in use, and the empty pose otherwise. When an ArcherEntity is using an
 * item and reports a use angle of 0, the head pitch handed to the parent is forced to -45. Every
 * choice is made before the single parent setupAnim call.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;

public class DesertRaiderArcherModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_archer"), "main");

    public DesertRaiderArcherModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderArcherModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // Only headPitch is replaced; netHeadYaw passes through unchanged. Entities that are not
        // ArcherEntity always keep their real pitch.
        if (entity.isUsingItem() && entity instanceof ArcherEntity archer && archer.getUseAngle() == 0) {
            headPitch = -45F;
        }

        // Both arm poses are reassigned every frame. When item use ends, the arms therefore return
        // to EMPTY instead of keeping the drawn pose.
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
