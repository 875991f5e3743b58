/*
 * Reads the target's shouldRenderShadow field through a generated getter, letting freecam code
 * check the current shadow rendering flag.
 */
package minelio.hundred_years_war.freecam.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public interface EntityRenderDispatcherAccessor {
	@Accessor("shouldRenderShadow")
	boolean getShouldRenderShadow();
}
