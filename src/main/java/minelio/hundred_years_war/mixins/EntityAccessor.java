package minelio.hundred_years_war.mixins;

import net.minecraft.class_1297;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1297.class)
public interface EntityAccessor {
    /**
     * Exposes the entity's level field.
     */
    @Accessor("level")
    class_1937 getLevel();
}
