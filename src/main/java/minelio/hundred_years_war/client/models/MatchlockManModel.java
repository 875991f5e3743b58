/*
 * Puts both arms into the vanilla two-handed crossbow-hold pose whenever the main hand carries a
 * MatchlockItem or HandgonneItem, then lets the shared HywHumanoidModel animation build the rest
 * of the pose. The arm poses are chosen before the base call because the base animation reads them
 * when it rotates the arms.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.HandgonneItem;
import minelio.hundred_years_war.main.item.MatchlockItem;

/**
 * Matchlock man model: a held matchlock or handgonne is raised to aim with both hands.
 */
public class MatchlockManModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "matchlock_man"), "main");

    public MatchlockManModel(ModelPart root) {
        this(root, false);
    }

    public MatchlockManModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only the main hand is checked; a firearm held only in the off hand leaves both arm poses
        // as they were.
        ItemStack mainHandItem = entity.getMainHandItem();
        if (mainHandItem.getItem() instanceof MatchlockItem || mainHandItem.getItem() instanceof HandgonneItem) {
            // Both arms get the same pose so the hold uses two hands rather than one.
            this.rightArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
            this.leftArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
        // Must follow the pose assignment: HumanoidModel.setupAnim turns rightArmPose and
        // leftArmPose into arm rotations, so setting them afterwards would have no effect this
        // frame.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
