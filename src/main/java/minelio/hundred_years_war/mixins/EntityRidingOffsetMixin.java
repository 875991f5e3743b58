package minelio.hundred_years_war.mixins;

import net.minecraft.class_1297;
import net.minecraft.class_1496;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.entity.entities.BaseCombatEntity;

/**
 * Changes mount height only for class_1496 whose first passenger is a player or combat unit. Any
 * other rider, or no rider, keeps the vanilla offset.
 */
@Mixin(class_1297.class)
public class EntityRidingOffsetMixin {

    @Inject(method = "getPassengersRidingOffset", at = @At("HEAD"), cancellable = true)
    private void onGetPassengersRidingOffset(CallbackInfoReturnable<Double> cir) {
        class_1297 entity = (class_1297)(Object)this;

        if (entity instanceof class_1496 horse) {
            class_1297 firstPassenger = horse.method_31483();

            // Check if the first passenger is an instance of a custom entity (e.g., BaseCombatEntity)
            if (firstPassenger instanceof BaseCombatEntity || firstPassenger instanceof class_1657) {
                // Set custom y-axis offset when the first passenger is a BaseCombatEntity or a Player
                if (firstPassenger instanceof class_1657) {
                    // Players sit higher than combat units. For example, a height of 1.6 gives 1.2
                    // for a player and 0.8 for a combat unit.
                    cir.setReturnValue(horse.method_17682() * 0.75); // Player offset
                } else {
                    cir.setReturnValue(horse.method_17682() * 0.5); // General BaseCombatEntity offset
                }
            }
        }
    }
}
