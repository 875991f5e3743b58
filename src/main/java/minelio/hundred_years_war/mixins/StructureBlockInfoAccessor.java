package minelio.hundred_years_war.mixins;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3499;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the position and state fields of a structure template block entry.
 */
@Mixin(class_3499.class_3501.class)
public interface StructureBlockInfoAccessor {
    @Accessor("pos")
    class_2338 getPos();

    @Accessor("state")
    class_2680 getState();
}
