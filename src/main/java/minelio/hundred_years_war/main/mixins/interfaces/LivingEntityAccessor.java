/*
 * Reads and writes the ticks left on a living entity's current item use, such as eating or drawing
 * a bow.
 */
package minelio.hundred_years_war.main.mixins.interfaces;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    @Accessor("useItemRemaining")
    void setUseItemRemaining(int value);

    @Accessor("useItemRemaining")
    int getUseItemRemaining();
}
