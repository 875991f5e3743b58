/*
 * Mixin invoker that exposes GameRenderer's getFov, so callers can compute the field of view for a
 * camera at a partial tick, with or without the FOV setting applied.
 */
package minelio.hundred_years_war.client.freecam.mixins;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererAccessor {

    @Invoker("getFov")
    double invokeGetFov(Camera activeRenderInfo, float partialTicks, boolean useFOVSetting);
}
