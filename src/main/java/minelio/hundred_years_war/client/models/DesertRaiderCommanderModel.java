/*
 * Poses the desert raider commander's left arm for blocking and otherwise leaves animation to
 * HywHumanoidModel. Each frame, setupAnim sets the left arm to the block pose while the entity is
 * using an item and holds a shield-like item in its offhand. In every other case it sets the left
 * arm to empty. The right arm pose is never touched here.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class DesertRaiderCommanderModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_commander"), "main");

    public DesertRaiderCommanderModel(ModelPart root) {
        super(root, false);
    }

    public DesertRaiderCommanderModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only the offhand item is checked, not which hand is in use, so using any item while a
        // shield-like item sits in the offhand still counts as blocking.
        boolean blockPose = entity.isUsingItem() && WeaponTypeHelper.isShieldLikeItem(entity.getOffhandItem());
        this.leftArmPose = blockPose ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.EMPTY;
        // The pose is assigned before the superclass pass so that pass can read it when it sets
        // the arm rotations.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
