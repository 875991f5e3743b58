/*
 * Animates the bandit shield axeman in two steps. The left arm pose is chosen from shield use
 * before the shared humanoid pass, and the axe-ready pose is laid over the result afterwards. The
 * right arm pose is never assigned here.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class BanditShieldAxemanModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_shield_axeman"), "main");

    public BanditShieldAxemanModel(ModelPart root) {
        this(root, false);
    }

    public BanditShieldAxemanModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Blocking needs both an active item use and a shield-like offhand item. Using any other
        // item leaves the left arm EMPTY.
        boolean usingShield = entity.isUsingItem() && WeaponTypeHelper.isShieldLikeItem(entity.getOffhandItem());
        // This is written every frame, so a BLOCK pose left from an earlier frame is cleared once
        // the shield is lowered. It is set before the parent call so that call runs with it in
        // place.
        leftArmPose = usingShield ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.EMPTY;
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // This comes after the parent pass, so its rotations are not overwritten by it.
        HywHumanoidModelAnimations.applyAxeReadyPose(this, entity, ageInTicks);
    }
}
