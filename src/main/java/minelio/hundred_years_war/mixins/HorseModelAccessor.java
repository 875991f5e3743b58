/*
 * Gives client code read access to the named part fields of the class_549 model: the body, head
 * parts, each adult and baby leg, the tail, and the saddle and riding part groups. Mixin generates
 * these getters when the class is loaded.
 */
package minelio.hundred_years_war.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_549;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_549.class)
public interface HorseModelAccessor {
    @Accessor("body")
    class_630 getBody();

    @Accessor("headParts")
    class_630 getHeadParts();

    @Accessor("rightHindLeg")
    class_630 getRightHindLeg();

    @Accessor("leftHindLeg")
    class_630 getLeftHindLeg();

    @Accessor("rightFrontLeg")
    class_630 getRightFrontLeg();

    @Accessor("leftFrontLeg")
    class_630 getLeftFrontLeg();

    @Accessor("rightHindBabyLeg")
    class_630 getRightHindBabyLeg();

    @Accessor("leftHindBabyLeg")
    class_630 getLeftHindBabyLeg();

    @Accessor("rightFrontBabyLeg")
    class_630 getRightFrontBabyLeg();

    @Accessor("leftFrontBabyLeg")
    class_630 getLeftFrontBabyLeg();

    @Accessor("tail")
    class_630 getTail();

    /**
     * Unlike the others, these two getters return arrays of parts rather than a single part.
     */
    @Accessor("saddleParts")
    class_630[] getSaddleParts();

    @Accessor("ridingParts")
    class_630[] getRidingParts();
}
