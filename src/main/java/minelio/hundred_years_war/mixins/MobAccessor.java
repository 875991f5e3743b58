/*
 * Generates a getter for the targetSelector field of class_1308, so code outside that class can
 * read it.
 */
package minelio.hundred_years_war.mixins;

import net.minecraft.class_1308;
import net.minecraft.class_1355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1308.class)
public interface MobAccessor {
    @Accessor("targetSelector")
    class_1355 getTargetSelector();
}
