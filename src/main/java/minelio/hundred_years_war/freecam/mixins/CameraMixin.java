/*
 * Hooks the target's setup and getFluidInCamera methods on the client. When setup is about to
 * switch the focused entity to or from a FreeCamera, both shadowed height fields are set to the
 * new entity's value. getFluidInCamera is forced to a constant result while freecam is on and
 * submersion display is turned off.
 */
package minelio.hundred_years_war.freecam.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_4184;
import net.minecraft.class_5636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.config.ClientModConfig;
import minelio.hundred_years_war.freecam.util.FreeCamera;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public class CameraMixin {
	/**
	 * Entity focused before this setup call, compared with the incoming entity to detect a switch.
	 */
	@Shadow private class_1297 field_18711;

	@Shadow private float field_18722;

	@Shadow private float field_18721;

	@Inject(method = "setup", at = @At("HEAD"))
	public void onUpdate(class_1922 area, class_1297 newFocusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta, CallbackInfo ci) {
		// Nulls and an unchanged focus return early, so only a real change of entity can reset the
		// heights.
		if (newFocusedEntity == null || field_18711 == null || newFocusedEntity.equals(field_18711)) return;

		if (newFocusedEntity instanceof FreeCamera || field_18711 instanceof FreeCamera) {
			// snap the camera height to the new entity's eye height when switching to or from the free camera
			this.field_18722 = this.field_18721 = newFocusedEntity.method_5751();
		}
	}

	@Inject(method = "getFluidInCamera", at = @At("HEAD"), cancellable = true)
	public void onGetSubmersionType(CallbackInfoReturnable<class_5636> cir) {
		// Setting the return value skips the real lookup whenever freecam runs with showSubmersion
		// off.
		if (Freecam.isEnabled() && !ClientModConfig.INSTANCE.visual.showSubmersion) {
			cir.setReturnValue(class_5636.field_27888);
		}
	}
}
