/*
 * Animates the giant by slowing the zombie model's leg swing and then redrawing the arms with the
 * zombie arm helper.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.geom.ModelPart;

import minelio.hundred_years_war.main.entity.entities.HywGiantEntity;

public class HywGiantModel extends HywZombieModel<HywGiantEntity> {
    public HywGiantModel(ModelPart root) {
        super(root);
    }

    @Override
    public void setupAnim(HywGiantEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Scaling both limb values by 0.8 shortens and slows the stride. For example, a limbSwing
        // of 10 is animated as 8.
        super.setupAnim(entity, limbSwing * 0.8F, limbSwingAmount * 0.8F, ageInTicks, netHeadYaw, headPitch);
        boolean shouldRaiseArms = entity.getHasTarget() || entity.hasPositionTarget();
        // This runs after the base pass so its arm rotations replace it; the arms raise when the
        // giant has either an entity target or a position target.
        AnimationUtils.animateZombieArms(this.leftArm, this.rightArm, shouldRaiseArms, this.attackTime, ageInTicks);
    }
}
