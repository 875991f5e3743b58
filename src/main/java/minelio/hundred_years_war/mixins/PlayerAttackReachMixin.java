/*
 * On the client, injects at the head of class_636's getPickRange and, when the item from
 * method_6047 on class_310's field_1724 is a PikeItem, returns that item's getAttackReach instead;
 * in every other case no value is set and the original method runs.
 */
package minelio.hundred_years_war.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.item.PikeItem;

/**
 * Client-side mixin that overrides the player's attack reach
 */
@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
public class PlayerAttackReachMixin {
    @Inject(method = "getPickRange", at = @At("HEAD"), cancellable = true)
    private void getAttackReach(CallbackInfoReturnable<Float> cir) {
        // A null field_1724 ends the hook early, leaving the original computation untouched.
        if(class_310.method_1551().field_1724 == null)
            return;
        class_1657 player = class_310.method_1551().field_1724;

        //Logic to get the player's attack reach
        class_1799 item = player.method_6047();
        if (item.method_7909() instanceof PikeItem pikeItem) {
            // Setting a return value on a cancellable HEAD injection makes getPickRange return it
            // immediately.
            cir.setReturnValue(pikeItem.getAttackReach());
        }
    }
}
