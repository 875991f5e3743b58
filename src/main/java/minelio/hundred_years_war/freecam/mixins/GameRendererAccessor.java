/*
 * Exposes the target's getFov so freecam code can compute a field of view for a given camera,
 * partial tick and changingFov flag.
 */
package minelio.hundred_years_war.freecam.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public interface GameRendererAccessor {
    @Invoker("getFov")
    double invokeGetFov(class_4184 camera, float tickDelta, boolean changingFov);
}
