/*
 * Exposes HorseModel's private body, head, leg, tail, saddle and riding parts through generated
 * getters, for use by casting a HorseModel to this interface.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(HorseModel.class)
public interface HorseModelAccessor {

    @Accessor("body") ModelPart getBody();
    @Accessor("headParts") ModelPart getHeadParts();
    @Accessor("rightHindLeg") ModelPart getRightHindLeg();
    @Accessor("leftHindLeg") ModelPart getLeftHindLeg();
    @Accessor("rightFrontLeg") ModelPart getRightFrontLeg();
    @Accessor("leftFrontLeg") ModelPart getLeftFrontLeg();
    @Accessor("rightHindBabyLeg") ModelPart getRightHindBabyLeg();
    @Accessor("leftHindBabyLeg") ModelPart getLeftHindBabyLeg();
    @Accessor("rightFrontBabyLeg") ModelPart getRightFrontBabyLeg();
    @Accessor("leftFrontBabyLeg") ModelPart getLeftFrontBabyLeg();
    @Accessor("tail") ModelPart getTail();
    /**
     * Each accessor returns the model's own field value, so these arrays are the live arrays, and
     * changing their elements changes the model.
     */
    @Accessor("saddleParts") ModelPart[] getSaddleParts();
    @Accessor("ridingParts") ModelPart[] getRidingParts();
}
