/*
 * Cancels Epic Fight's onMount handling for BaseCombatEntity mobs when the ridden entity is a
 * MultiSeatVehicle but not an AbstractHorse. Horses and all other vehicles keep Epic Fight's
 * normal handling. The mob is read from an "original" field that is found by reflection on the
 * first call and cached statically.
 */
package minelio.hundred_years_war.main.mixins;

import java.lang.reflect.Field;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.utils.EpicFightIntegration;

/**
 * Skips Epic Fight's onMount handling when a HYW mob mounts a multi-seat
 * vehicle that is not an AbstractHorse.
 */
@Pseudo
@Mixin(targets = "yesman/epicfight/world/capabilities/entitypatch/HumanoidMobPatch", remap = false)
public abstract class EpicFightHumanoidMobPatchMountMixin {
    /**
     * The first field named "original" found while walking up from the patch's class; it stays
     * null if none exists.
     */
    @Unique
    private static Field hyw$originalField;
    @Unique
    private static boolean hyw$originalFieldResolved;

    @Inject(
            method = "onMount(ZLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            expect = 0
    )
    @Dynamic("Target method belongs to optional Epic Fight dependency")
    private void hyw$skipEpicFightAiRebuildForHywMultiSeatVehicles(boolean mounting, Entity ridingEntity, CallbackInfo ci) {
        if (!EpicFightIntegration.isActivated()) {
            return;
        }

        Entity original = hyw$getOriginalEntity();
        // Unlike the other HYW mixins, this applies to any BaseCombatEntity, whether or not it
        // uses Epic Fight.
        if (!(original instanceof BaseCombatEntity)) {
            return;
        }

        // The mounting flag is not checked, so both mounting and dismounting such vehicles are
        // cancelled.
        if (ridingEntity instanceof MultiSeatVehicle && !(ridingEntity instanceof AbstractHorse)) {
            ci.cancel();
        }
    }

    @Unique
    private Entity hyw$getOriginalEntity() {
        try {
            if (!hyw$originalFieldResolved) {
                hyw$originalFieldResolved = true;
                // Starts from the runtime class, so fields declared on subclasses are found before
                // those on superclasses.
                for (Class<?> current = getClass(); current != null; current = current.getSuperclass()) {
                    try {
                        Field field = current.getDeclaredField("original");
                        field.setAccessible(true);
                        hyw$originalField = field;
                        break;
                    } catch (NoSuchFieldException ignored) {
                    }
                }
            }
            if (hyw$originalField == null) {
                return null;
            }
            Object original = hyw$originalField.get(this);
            return original instanceof Entity entity ? entity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
