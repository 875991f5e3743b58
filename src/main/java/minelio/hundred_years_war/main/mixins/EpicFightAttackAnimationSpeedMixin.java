/*
 * Makes Epic Fight attack animations play at a speed driven by the mob's weapon attack speed, for
 * BaseCombatEntity mobs that use Epic Fight. The injection runs at the return of the animation's
 * getPlaySpeed and may replace the value Epic Fight computed. Epic Fight classes are reached only
 * through reflection; hyw$ensureReflection resolves every handle once into static fields, and the
 * other helpers assume it returned true. Data flows from the entity patch to the living entity,
 * then to the hand used by the current attack phase, then to a weapon attack speed, and finally
 * through the animation's properties into the returned speed. Any failed step returns early, so
 * Epic Fight's own speed stays in place.
 */
package minelio.hundred_years_war.main.mixins;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.EpicFightIntegration;

/**
 * Runs only when the optional Epic Fight mod is installed. It scales mob
 * attack animation playback by the current attribute-based weapon speed.
 */
@Pseudo
@Mixin(targets = "yesman/epicfight/api/animation/types/AttackAnimation", remap = false)
public abstract class EpicFightAttackAnimationSpeedMixin {
    /**
     * Set before the lookup is tried, so a failed resolution is not retried on later calls.
     */
    @Unique
    private static boolean hyw$reflectionResolved;
    /**
     * Result of the one-time resolution; it is returned on every call after the first.
     */
    @Unique
    private static boolean hyw$reflectionAvailable;
    /**
     * Filled by hyw$ensureReflection; the helpers invoke these handles without null checks, so
     * they run only after it returned true.
     */
    @Unique
    private static Method hyw$getOriginalMethod;
    @Unique
    private static Method hyw$getAnimatorMethod;
    @Unique
    private static Method hyw$getPlayerForMethod;
    @Unique
    private static Method hyw$getElapsedTimeMethod;
    @Unique
    private static Method hyw$getAccessorMethod;
    @Unique
    private static Method hyw$getTotalTimeMethod;
    @Unique
    private static Method hyw$getPropertyMethod;
    @Unique
    private static Method hyw$getPhaseByTimeMethod;
    @Unique
    private static Method hyw$getPhaseHandMethod;
    @Unique
    private static Method hyw$getAttributeModifiersMethod;
    /**
     * Key objects read from Epic Fight's static property fields and passed to getProperty to look
     * up the animation's values.
     */
    @Unique
    private static Object hyw$attackSpeedFactorProperty;
    @Unique
    private static Object hyw$basisAttackSpeedProperty;

    /**
     * For HYW mobs using Epic Fight, replaces the computed play speed with one
     * derived from the current weapon attack speed, the animation's basis attack
     * speed (or total time) and its attack speed factor.
     */
    @Inject(method = "getPlaySpeed(Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;Lyesman/epicfight/api/animation/types/DynamicAnimation;)F", at = @At("RETURN"), cancellable = true, require = 0, expect = 0)
    @Dynamic("Target method belongs to optional Epic Fight dependency")
    private void hyw$useWeaponAttackSpeedForHywMob(@Coerce Object entitypatch, @Coerce Object animation, CallbackInfoReturnable<Float> cir) {
        // Returning without touching cir keeps Epic Fight's own computed play speed.
        if (!EpicFightIntegration.isActivated()) {
            return;
        }
        // Without the reflective handles no Epic Fight data can be read, so the original speed is
        // kept.
        if (!hyw$ensureReflection()) {
            return;
        }

        LivingEntity original = hyw$getOriginal(entitypatch);
        // Players, other mobs and HYW mobs not driven by Epic Fight keep the default speed.
        if (!(original instanceof BaseCombatEntity combatEntity) || !combatEntity.usingEpicFight()) {
            return;
        }

        float weaponAttackSpeed = hyw$getWeaponAttackSpeed(entitypatch, original, hyw$getCurrentAttackHand(entitypatch));
        // NaN means an empty hand or a weapon without attack-speed modifiers; zero or negative
        // values are also rejected, so the original speed stays.
        if (!Float.isFinite(weaponAttackSpeed) || weaponAttackSpeed <= 0.0F) {
            return;
        }

        // The mixin is merged into AttackAnimation, so this is the animation being queried.
        Object animationObject = this;
        // With no factor present, 1.0 makes the computed speed replace Epic Fight's value in full.
        float factor = hyw$getFloatProperty(animationObject, hyw$attackSpeedFactorProperty).orElse(1.0F);
        Optional<Float> basisOpt = hyw$getFloatProperty(animationObject, hyw$basisAttackSpeedProperty);
        float duration = hyw$getTotalTime(animationObject);

        // With a positive basis, speed is weapon speed divided by basis: weapon 2.0 with basis 1.6
        // gives 1.25; without one, total time times weapon speed is used: 0.8 times 1.6 gives
        // 1.28.
        float targetSpeed = basisOpt
                .filter(basis -> basis > 0.0F)
                .map(basis -> weaponAttackSpeed / basis)
                .orElse(duration * weaponAttackSpeed);

        // Rounds to three decimals: 1.2345 becomes 1234.5, rounds to 1235, then 1.235.
        targetSpeed = Math.round(targetSpeed * 1000.0F) / 1000.0F;
        // Blends from 1.0 toward the target by the factor: target 1.25 with factor 0.5 gives
        // 1.125, factor 0 gives 1.0, and factor 1 gives 1.25.
        cir.setReturnValue(1.0F + (targetSpeed - 1.0F) * factor);
    }

    @Unique
    private static boolean hyw$ensureReflection() {
        if (hyw$reflectionResolved) {
            return hyw$reflectionAvailable;
        }
        // Marking the lookup done before trying it means a failure leaves the feature off for the
        // rest of the run.
        hyw$reflectionResolved = true;
        try {
            Class<?> entityPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
            Class<?> livingEntityPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
            Class<?> animatorClass = Class.forName("yesman.epicfight.api.animation.Animator");
            Class<?> assetAccessorClass = Class.forName("yesman.epicfight.api.asset.AssetAccessor");
            Class<?> animationPlayerClass = Class.forName("yesman.epicfight.api.animation.AnimationPlayer");
            Class<?> dynamicAnimationClass = Class.forName("yesman.epicfight.api.animation.types.DynamicAnimation");
            Class<?> staticAnimationClass = Class.forName("yesman.epicfight.api.animation.types.StaticAnimation");
            Class<?> attackAnimationClass = Class.forName("yesman.epicfight.api.animation.types.AttackAnimation");
            Class<?> phaseClass = Class.forName("yesman.epicfight.api.animation.types.AttackAnimation$Phase");
            Class<?> animationPropertyClass = Class.forName("yesman.epicfight.api.animation.property.AnimationProperty");
            Class<?> attackAnimationPropertyClass = Class.forName("yesman.epicfight.api.animation.property.AnimationProperty$AttackAnimationProperty");
            Class<?> capabilityItemClass = Class.forName("yesman.epicfight.world.capabilities.item.CapabilityItem");

            hyw$getOriginalMethod = entityPatchClass.getMethod("getOriginal");
            hyw$getAnimatorMethod = livingEntityPatchClass.getMethod("getAnimator");
            hyw$getPlayerForMethod = animatorClass.getMethod("getPlayerFor", assetAccessorClass);
            hyw$getElapsedTimeMethod = animationPlayerClass.getMethod("getElapsedTime");
            hyw$getAccessorMethod = staticAnimationClass.getMethod("getAccessor");
            hyw$getTotalTimeMethod = dynamicAnimationClass.getMethod("getTotalTime");
            hyw$getPropertyMethod = staticAnimationClass.getMethod("getProperty", animationPropertyClass);
            hyw$getPhaseByTimeMethod = attackAnimationClass.getMethod("getPhaseByTime", float.class);
            hyw$getPhaseHandMethod = phaseClass.getMethod("getHand");
            // A static method with four parameters; it is later invoked with a null receiver.
            hyw$getAttributeModifiersMethod = capabilityItemClass.getMethod(
                    "getAttributeModifiers",
                    Attribute.class,
                    EquipmentSlot.class,
                    ItemStack.class,
                    livingEntityPatchClass
            );

            Field attackSpeedFactorField = attackAnimationPropertyClass.getField("ATTACK_SPEED_FACTOR");
            Field basisAttackSpeedField = attackAnimationPropertyClass.getField("BASIS_ATTACK_SPEED");
            // get(null) reads the static property constants.
            hyw$attackSpeedFactorProperty = attackSpeedFactorField.get(null);
            hyw$basisAttackSpeedProperty = basisAttackSpeedField.get(null);
            hyw$reflectionAvailable = true;
        } catch (Throwable ignored) {
            hyw$reflectionAvailable = false;
        }
        return hyw$reflectionAvailable;
    }

    @Unique
    private static LivingEntity hyw$getOriginal(Object entitypatch) {
        try {
            // Returns null both when the call fails and when the patched entity is not a
            // LivingEntity.
            Object original = hyw$getOriginalMethod.invoke(entitypatch);
            return original instanceof LivingEntity livingEntity ? livingEntity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the hand for the attack phase active now: the animation's accessor selects this
     * animation's player from the patch's animator, its elapsed time selects the phase, and the
     * phase gives the hand. Any failure or non-hand result falls back to MAIN_HAND.
     */
    @Unique
    private InteractionHand hyw$getCurrentAttackHand(Object entitypatch) {
        try {
            Object accessor = hyw$getAccessorMethod.invoke(this);
            Object animator = hyw$getAnimatorMethod.invoke(entitypatch);
            Object player = hyw$getPlayerForMethod.invoke(animator, accessor);
            Object elapsed = hyw$getElapsedTimeMethod.invoke(player);
            // A non-numeric elapsed time is read as 0, the start of the animation.
            float elapsedTime = elapsed instanceof Number number ? number.floatValue() : 0.0F;
            Object phase = hyw$getPhaseByTimeMethod.invoke(this, elapsedTime);
            Object hand = hyw$getPhaseHandMethod.invoke(phase);
            return hand instanceof InteractionHand interactionHand ? interactionHand : InteractionHand.MAIN_HAND;
        } catch (Throwable ignored) {
            return InteractionHand.MAIN_HAND;
        }
    }

    /**
     * Builds the attack speed from the entity's attack-speed attribute, overlaid
     * with the held weapon's Epic Fight attack-speed modifiers.
     */
    @Unique
    private static float hyw$getWeaponAttackSpeed(Object entitypatch, LivingEntity original, InteractionHand hand) {
        // Only OFF_HAND selects the offhand item; every other value uses the main hand.
        ItemStack stack = hand == InteractionHand.OFF_HAND ? original.getOffhandItem() : original.getMainHandItem();
        if (stack.isEmpty()) {
            return Float.NaN;
        }

        Collection<AttributeModifier> modifiers = hyw$getEpicFightAttackSpeedModifiers(entitypatch, stack);
        if (modifiers.isEmpty()) {
            return Float.NaN;
        }

        // A standalone instance with a no-op change callback, so the calculation never alters the
        // entity's real attribute.
        AttributeInstance attribute = new AttributeInstance(Attributes.ATTACK_SPEED, attr -> {});
        AttributeInstance originAttribute = original.getAttribute(Attributes.ATTACK_SPEED);
        // The base value comes from the entity's own attribute when present, otherwise from the
        // attribute's default.
        double baseValue = originAttribute == null
                ? Attributes.ATTACK_SPEED.value().getDefaultValue()
                : originAttribute.getBaseValue();
        attribute.setBaseValue(baseValue);

        // A set gives fast membership checks and collapses duplicate weapon modifiers.
        Set<AttributeModifier> weaponModifiers = Set.copyOf(modifiers);
        if (originAttribute != null) {
            // Keeps the entity's other attack-speed modifiers while leaving out any that equal a
            // weapon modifier; the id check prevents adding two modifiers with one id.
            for (AttributeModifier modifier : originAttribute.getModifiers()) {
                if (!weaponModifiers.contains(modifier) && !attribute.hasModifier(modifier.id())) {
                    attribute.addTransientModifier(modifier);
                }
            }
        }
        // Weapon modifiers are added last, so a weapon modifier whose id the entity already uses
        // is skipped and the entity's modifier wins.
        for (AttributeModifier modifier : weaponModifiers) {
            if (!attribute.hasModifier(modifier.id())) {
                attribute.addTransientModifier(modifier);
            }
        }
        // Floors the result at 0.1, so a large negative modifier still gives a positive speed.
        return (float) Math.max(0.1D, attribute.getValue());
    }

    @Unique
    private static Collection<AttributeModifier> hyw$getEpicFightAttackSpeedModifiers(Object entitypatch, ItemStack stack) {
        try {
            // Asks Epic Fight for the item's attack-speed modifiers in the main-hand slot, passing
            // the patch as context.
            Object modifiers = hyw$getAttributeModifiersMethod.invoke(null, Attributes.ATTACK_SPEED, EquipmentSlot.MAINHAND, stack, entitypatch);
            // A null or non-collection result falls through to the fallback below.
            if (modifiers instanceof Collection<?> modifierCollection) {
                return (Collection<AttributeModifier>) modifierCollection;
            }
        } catch (Throwable ignored) {
            // Fall back to the stack's own main-hand attack-speed modifiers.
        }

        // The fallback keeps only the stack's own main-hand attack-speed modifiers and may be
        // empty.
        Collection<AttributeModifier> fallback = new ArrayList<>();
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            if (attribute.value() == Attributes.ATTACK_SPEED.value()) {
                fallback.add(modifier);
            }
        });
        return fallback;
    }

    @Unique
    private static Optional<Float> hyw$getFloatProperty(Object animation, Object property) {
        try {
            // getProperty is expected to return an Optional; only a present Number value counts,
            // and anything else gives empty.
            Object optional = hyw$getPropertyMethod.invoke(animation, property);
            if (optional instanceof Optional<?> valueOptional && valueOptional.isPresent()
                    && valueOptional.get() instanceof Number number) {
                return Optional.of(number.floatValue());
            }
        } catch (Throwable ignored) {
        }
        return Optional.empty();
    }

    @Unique
    private static float hyw$getTotalTime(Object animation) {
        try {
            Object total = hyw$getTotalTimeMethod.invoke(animation);
            // 1.0 is used when the total time is missing or not numeric.
            return total instanceof Number number ? number.floatValue() : 1.0F;
        } catch (Throwable ignored) {
            return 1.0F;
        }
    }
}
