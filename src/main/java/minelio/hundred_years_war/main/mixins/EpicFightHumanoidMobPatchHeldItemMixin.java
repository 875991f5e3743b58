/*
 * Adjusts two behaviours of Epic Fight's humanoid mob patch, each limited to BaseCombatEntity mobs
 * that use Epic Fight while the integration is active. One injection cancels held-item updates
 * when the old and new stacks differ only by their Damage tag. The other swaps the weapon motion
 * builder for the patch's axe builder when the main hand holds an axe-like item. Both read the
 * patched entity through a getOriginal handle found reflectively on first use and cached in static
 * fields.
 */
package minelio.hundred_years_war.main.mixins;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.EpicFightIntegration;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

@Pseudo
@Mixin(targets = "yesman/epicfight/world/capabilities/entitypatch/HumanoidMobPatch", remap = false)
public abstract class EpicFightHumanoidMobPatchHeldItemMixin {
    /**
     * Set before the lookup, so a failed resolution leaves the method null and is not retried.
     */
    @Unique
    private static boolean hyw$originalMethodResolved;
    @Unique
    private static Method hyw$getOriginalMethod;
    /**
     * Set before the field search; if the field is not found it stays null for the rest of the
     * run.
     */
    @Unique
    private static boolean hyw$weaponMotionFieldResolved;
    @Unique
    private static Field hyw$weaponAttackMotionsField;

    /**
     * Cancels Epic Fight's held-item update for HYW mobs when the old and new
     * stacks differ only in durability, so real equipment changes still go through.
     */
    @Inject(
            method = "updateHeldItem(Lyesman/epicfight/world/capabilities/item/CapabilityItem;Lyesman/epicfight/world/capabilities/item/CapabilityItem;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/InteractionHand;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            expect = 0
    )
    @Dynamic("Target method belongs to optional Epic Fight dependency")
    private void hyw$ignoreDurabilityOnlyHeldItemChange(
            @Coerce Object fromCap,
            @Coerce Object toCap,
            ItemStack from,
            ItemStack to,
            InteractionHand hand,
            CallbackInfo ci
    ) {
        if (!EpicFightIntegration.isActivated()) {
            return;
        }
        // Only the two known hand values are handled; any other value lets Epic Fight's update
        // run.
        if (hand != InteractionHand.MAIN_HAND && hand != InteractionHand.OFF_HAND) {
            return;
        }

        Entity original = hyw$getOriginalEntity();
        if (!(original instanceof BaseCombatEntity combatEntity) || !combatEntity.usingEpicFight()) {
            return;
        }

        // For example, a sword going from Damage 3 to Damage 4, with the same count and otherwise
        // equal tags, is cancelled, while a change in enchantments lets the update run.
        if (!hyw$isSameHeldItemExceptDamage(from, to)) {
            return;
        }

        // Cancelling at HEAD skips Epic Fight's entire held-item update for this call.
        ci.cancel();
    }

    // Uses Epic Fight's axe motion builder when a HYW mob holds an axe-like item
    // in the main hand.
    @Inject(
            method = "getHoldingItemWeaponMotionBuilder",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            expect = 0
    )
    @Dynamic("Target method belongs to optional Epic Fight dependency")
    private void hyw$useAxeMotionForHywAxeItems(CallbackInfoReturnable<Object> cir) {
        if (!EpicFightIntegration.isActivated()) {
            return;
        }

        Entity original = hyw$getOriginalEntity();
        if (!(original instanceof BaseCombatEntity combatEntity) || !combatEntity.usingEpicFight()) {
            return;
        }

        ItemStack mainHandStack = combatEntity.getMainHandItem();
        // Non-axe items keep whatever builder Epic Fight picks.
        if (!hyw$isAxeLikeItem(mainHandStack)) {
            return;
        }

        Object axeMotionBuilder = hyw$getHumanoidMotionBuilder("axe", "common");
        // With no axe builder found, Epic Fight's method runs as usual.
        if (axeMotionBuilder != null) {
            cir.setReturnValue(axeMotionBuilder);
        }
    }

    @Unique
    private Entity hyw$getOriginalEntity() {
        try {
            if (!hyw$originalMethodResolved) {
                hyw$originalMethodResolved = true;
                Class<?> entityPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
                hyw$getOriginalMethod = entityPatchClass.getMethod("getOriginal");
            }
            // Null here means the earlier lookup failed.
            if (hyw$getOriginalMethod == null) {
                return null;
            }
            Object original = hyw$getOriginalMethod.invoke(this);
            return original instanceof Entity entity ? entity : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Unique
    private static boolean hyw$isSameHeldItemExceptDamage(ItemStack from, ItemStack to) {
        // Null or empty stacks never match, so equipping or emptying a hand always reaches Epic
        // Fight.
        if (from == null || to == null || from.isEmpty() || to.isEmpty()) {
            return false;
        }
        // Both the item and the stack count must match.
        if (!ItemStack.isSameItem(from, to) || from.getCount() != to.getCount()) {
            return false;
        }
        // Objects.equals treats two null tags as equal.
        return Objects.equals(hyw$copyTagWithoutDamage(from), hyw$copyTagWithoutDamage(to));
    }

    @Unique
    private static CompoundTag hyw$copyTagWithoutDamage(ItemStack stack) {
        CompoundTag tag = ItemStackNbtCompat.getTag(stack);
        if (tag == null) {
            return null;
        }
        CompoundTag comparable = tag.copy();
        // The copy is edited, so the stack's own tag keeps its Damage entry.
        comparable.remove("Damage");
        // An empty result becomes null, so a stack whose only tag was Damage matches a stack with
        // no tag.
        return comparable.isEmpty() ? null : comparable;
    }

    @Unique
    private static boolean hyw$isAxeLikeItem(ItemStack stack) {
        // An item counts as axe-like if it is an AxeItem or carries the axes item tag.
        return stack != null && !stack.isEmpty()
                && (stack.getItem() instanceof AxeItem || stack.is(ItemTags.AXES));
    }

    @Unique
    private Object hyw$getHumanoidMotionBuilder(String weaponCategoryName, String styleName) {
        try {
            if (!hyw$weaponMotionFieldResolved) {
                hyw$weaponMotionFieldResolved = true;
                Class<?> humanoidMobPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.HumanoidMobPatch");
                // hyw$findField throws when the field is absent; the outer catch then returns
                // null, and the resolved flag keeps the field null.
                hyw$weaponAttackMotionsField = hyw$findField(humanoidMobPatchClass, "weaponAttackMotions");
            }
            if (hyw$weaponAttackMotionsField == null) {
                return null;
            }

            Object weaponMotions = hyw$weaponAttackMotionsField.get(this);
            if (!(weaponMotions instanceof Map<?, ?> motionMap)) {
                return null;
            }

            // Category keys are compared by name, so enum keys and namespaced keys both work.
            for (Map.Entry<?, ?> categoryEntry : motionMap.entrySet()) {
                if (!hyw$nameMatches(categoryEntry.getKey(), weaponCategoryName)) {
                    continue;
                }
                Object styleMap = categoryEntry.getValue();
                if (!(styleMap instanceof Map<?, ?> styleToBuilder)) {
                    return null;
                }

                // Prefer the requested style, otherwise the first builder of the category.
                Object firstBuilder = null;
                // Returns the first style whose name matches; if none matches, the category's
                // first builder is used, for example its one-handed entry when no common entry
                // exists.
                for (Map.Entry<?, ?> styleEntry : styleToBuilder.entrySet()) {
                    if (firstBuilder == null) {
                        firstBuilder = styleEntry.getValue();
                    }
                    if (hyw$nameMatches(styleEntry.getKey(), styleName)) {
                        return styleEntry.getValue();
                    }
                }
                // Null when the matching category holds no builders.
                return firstBuilder;
            }
        } catch (Throwable ignored) {
            return null;
        }
        // Reached when no category matches the requested name.
        return null;
    }

    @Unique
    private static boolean hyw$nameMatches(Object value, String expectedName) {
        if (value == null || expectedName == null) {
            return false;
        }
        // Enums match by constant name and other values by their string form; "epicfight:axe" is
        // reduced to "axe".
        String name = value instanceof Enum<?> enumValue ? enumValue.name() : String.valueOf(value);
        int namespaceIndex = name.indexOf(':');
        // A trailing colon, as in "axe:", leaves the name unchanged because nothing follows it.
        if (namespaceIndex >= 0 && namespaceIndex + 1 < name.length()) {
            name = name.substring(namespaceIndex + 1);
        }
        return expectedName.equalsIgnoreCase(name);
    }

    @Unique
    private static Field hyw$findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        // Walks up the hierarchy, because the field may be declared on a superclass.
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                // Needed to read non-public fields.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + "#" + name);
    }
}
