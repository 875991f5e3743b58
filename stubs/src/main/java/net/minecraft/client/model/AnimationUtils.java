// Stand-in for Minecraft 1.21.1 net.minecraft.client.model.AnimationUtils: only what this mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Gives the same poses as the game's helpers, but uses Math.sin and Math.cos where the game uses
 * Mth's lookup-table sine and cosine, so results can differ slightly.
 */
public class AnimationUtils {
    public static void animateCrossbowHold(ModelPart rightArm, ModelPart leftArm, ModelPart head, boolean rightHanded) {
        ModelPart holdingArm = rightHanded ? rightArm : leftArm;
        ModelPart supportArm = rightHanded ? leftArm : rightArm;
        holdingArm.yRot = (rightHanded ? -0.3F : 0.3F) + head.yRot;
        supportArm.yRot = (rightHanded ? 0.6F : -0.6F) + head.yRot;
        holdingArm.xRot = -(float) Math.PI / 2.0F + head.xRot + 0.1F;
        supportArm.xRot = -1.5F + head.xRot;
    }

    public static void bobModelPart(ModelPart modelPart, float ageInTicks, float multiplier) {
        modelPart.zRot += multiplier * ((float) Math.cos(ageInTicks * 0.09F) * 0.05F + 0.05F);
        modelPart.xRot += multiplier * (float) Math.sin(ageInTicks * 0.067F) * 0.05F;
    }

    public static void bobArms(ModelPart rightArm, ModelPart leftArm, float ageInTicks) {
        bobModelPart(rightArm, ageInTicks, 1.0F);
        bobModelPart(leftArm, ageInTicks, -1.0F);
    }

    public static void animateZombieArms(ModelPart leftArm, ModelPart rightArm, boolean isAggressive, float attackTime, float ageInTicks) {
        float swing = (float) Math.sin(attackTime * (float) Math.PI);
        float eased = (float) Math.sin((1.0F - (1.0F - attackTime) * (1.0F - attackTime)) * (float) Math.PI);
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightArm.yRot = -(0.1F - swing * 0.6F);
        leftArm.yRot = 0.1F - swing * 0.6F;
        float raise = -(float) Math.PI / (isAggressive ? 1.5F : 2.25F);
        rightArm.xRot = raise;
        leftArm.xRot = raise;
        rightArm.xRot += swing * 1.2F - eased * 0.4F;
        leftArm.xRot += swing * 1.2F - eased * 0.4F;
        bobArms(rightArm, leftArm, ageInTicks);
    }
}
