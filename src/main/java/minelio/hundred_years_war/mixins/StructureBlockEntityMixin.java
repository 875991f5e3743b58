/*
 * Replaces every int constant 48 and -48 inside class_2633's load with 256 and -256, widening
 * whatever limits load applies with those constants from ±48 to ±256.
 */
package minelio.hundred_years_war.mixins;

import net.minecraft.class_2633;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(class_2633.class)
public class StructureBlockEntityMixin {

    @ModifyConstant(
        method = "load",
        constant = @Constant(intValue = 48)
    )
    private int modifyMaxSizePerAxis(int original) {
        return 256;
    }

    @ModifyConstant(
        method = "load",
        constant = @Constant(intValue = -48)
    )
    private int modifyMaxNegativeSizePerAxis(int original) {
        return -256;
    }
}
