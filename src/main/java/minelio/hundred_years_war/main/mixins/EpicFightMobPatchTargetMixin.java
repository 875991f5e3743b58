/*
 * When Epic Fight is active, Epic Fight's mob patch defers to this mod's combat state for any
 * patch that wraps a BaseCombatEntity. getTarget reports the entity's HYW target, and
 * isTargetInvulnerable is decided by faction relation. Both injections first fetch the wrapped
 * entity through getOriginalEntity, which finds a field named "original" by reflection and caches
 * it in static fields. The mixin is @Pseudo with require = 0, so a missing Epic Fight class or
 * method lets the game load without these hooks. Whenever a hook returns without setting a value,
 * Epic Fight's own method runs as usual.
 */
package minelio.hundred_years_war.main.mixins;

import java.lang.reflect.Field;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.EpicFightIntegration;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

@Pseudo
@Mixin(targets = "yesman/epicfight/world/capabilities/entitypatch/MobPatch", remap = false)
public abstract class EpicFightMobPatchTargetMixin {
    /**
     * Reflected handle to the "original" field, shared by every patch instance of every patch
     * class. It stays null if no class in the searched chain declares that field.
     */
    @Unique private static Field originalField;
    /**
     * Set before the lookup runs, so the hierarchy is searched at most once, even when the search
     * fails.
     */
    @Unique private static boolean originalFieldResolved;

    @Inject(method = "getTarget()Lnet/minecraft/world/entity/LivingEntity;", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    @Dynamic("Target method belongs to optional Epic Fight dependency")
    private void hyw$useHywTarget(CallbackInfoReturnable<LivingEntity> cir) {
        if (!EpicFightIntegration.isActivated()) return;
        Entity original = getOriginalEntity();
        if (!(original instanceof BaseCombatEntity combatEntity)) return;

        LivingEntity hywTarget = combatEntity.getHywTarget();
        // A dead or absent HYW target falls through to Epic Fight's own target choice instead of
        // returning null.
        if (hywTarget == null || !hywTarget.isAlive()) {
            return;
        }

        // Forced targets skip isValidTarget, so they are reported even when the validity check
        // would reject them.
        if (combatEntity.isForceAttackTarget()) {
            cir.setReturnValue(hywTarget);
            return;
        }

        if (combatEntity.isValidTarget(hywTarget)) {
            cir.setReturnValue(hywTarget);
        }
    }

    @Inject(method = "isTargetInvulnerable(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    @Dynamic("Target method belongs to optional Epic Fight dependency")
    private void hyw$relationDrivenInvulnerable(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (!EpicFightIntegration.isActivated()) return;
        Entity original = getOriginalEntity();
        // Non-living targets and mobs that are not HYW entities keep Epic Fight's own
        // invulnerability answer.
        if (!(original instanceof BaseCombatEntity combatEntity) || !(entity instanceof LivingEntity livingTarget)) return;

        LivingEntity hywTarget = combatEntity.getHywTarget();
        // A live forced target always counts as attackable and takes priority over the relation
        // check below. For example, an allied target under force attack yields false here.
        if (combatEntity.isForceAttackTarget() && hywTarget != null && hywTarget == livingTarget && livingTarget.isAlive()) {
            cir.setReturnValue(false);
            return;
        }

        // Anything that is not an enemy by relation counts as invulnerable.
        cir.setReturnValue(!ServerRelationHelper.isEnemyRelation(combatEntity, livingTarget));
    }

    @Unique
    private Entity getOriginalEntity() {
        try {
            if (!originalFieldResolved) {
                originalFieldResolved = true;
                // Starts from the runtime class of the first patch that calls this and climbs its
                // superclasses, since any ancestor may declare the field.
                Class<?> current = getClass();
                while (current != null) {
                    try {
                        Field field = current.getDeclaredField("original");
                        field.setAccessible(true);
                        originalField = field;
                        break;
                    } catch (NoSuchFieldException ignored) {
                        current = current.getSuperclass();
                    }
                }
            }

            if (originalField == null) return null;
            Object original = originalField.get(this);
            return original instanceof Entity entity ? entity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
