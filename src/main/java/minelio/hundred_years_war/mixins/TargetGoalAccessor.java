/*
 * Mixin-generated getter exposing the mob field of class_1405; callers cast a class_1405 to this
 * interface.
 */
package minelio.hundred_years_war.mixins;

import net.minecraft.class_1308;
import net.minecraft.class_1405;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1405.class)
public interface TargetGoalAccessor {
    @Accessor("mob")
    class_1308 getMob();
}
