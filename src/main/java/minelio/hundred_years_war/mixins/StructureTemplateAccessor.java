/*
 * Mixin-generated getter for class_3499's palettes list; callers cast a class_3499 to this
 * interface to read it.
 */
package minelio.hundred_years_war.mixins;

import java.util.List;

import net.minecraft.class_3499;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3499.class)
public interface StructureTemplateAccessor {
    @Accessor("palettes")
    List<class_3499.class_5162> getPalettes();
}
