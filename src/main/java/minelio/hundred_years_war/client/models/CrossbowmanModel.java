/*
 * Crossbowman model that overrides the arm poses whenever the main hand holds a crossbow-like
 * weapon. It then lets the shared humanoid animation pose the limbs. The poses set here replace
 * those chosen in prepareMobModel, because prepareMobModel runs before setupAnim.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * Crossbowman model: the crossbow is charged with both hands while in use and held at aim
 * while loaded.
 */
public class CrossbowmanModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "crossbowman"), "main");

    public CrossbowmanModel(ModelPart root) {
        this(root, false);
    }

    public CrossbowmanModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack mainHandItem = entity.getMainHandItem();
        // An empty or non-crossbow main hand leaves the poses picked from the held items
        // untouched.
        if (!mainHandItem.isEmpty() && WeaponTypeHelper.isCrossbowLikeWeapon(mainHandItem)) {
            // Using the item means reloading, which gives CROSSBOW_CHARGE. Otherwise the loaded
            // crossbow is held at aim with CROSSBOW_HOLD.
            HumanoidModel.ArmPose pose = entity.isUsingItem()
                    ? HumanoidModel.ArmPose.CROSSBOW_CHARGE
                    : HumanoidModel.ArmPose.CROSSBOW_HOLD;
            // Both arms get the same pose, whichever hand is the main hand, so the crossbow is
            // posed two-handed on either side.
            this.rightArmPose = pose;
            this.leftArmPose = pose;
        }
        // Must come after the poses are assigned, because the base animation reads rightArmPose
        // and leftArmPose.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
