/*
 * Mixin accessor that reads and writes the useItemRemaining field of any class_1309 instance cast
 * to this interface.
 */
package minelio.hundred_years_war.mixins.interfaces;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1309.class)
public interface LivingEntityAccessor {
    @Accessor("useItemRemaining")
    void setUseItemRemaining(int useItemRemaining);

    @Accessor("useItemRemaining")
    int getUseItemRemaining();
}
