package minelio.hundred_years_war.main.utils;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Item NBT on top of the custom-data component of 1.21, in the shape of the older stack NBT calls
 * (getTag, getOrCreateTag, setTag, hasTag).
 *
 * <p>The tag handed out by getTag and getOrCreateTag is the stack's own: changes made to it stay on
 * the stack without a setTag call, as they did with the older API. Before handing it out the stack
 * gets a private copy of its custom data, so a change never reaches another stack that was copied
 * from this one.
 */
public final class ItemStackNbtCompat {

    private ItemStackNbtCompat() {
    }

    /**
     * The stack's custom tag, or null when the stack has none (or an empty one).
     */
    public static CompoundTag getTag(ItemStack stack) {
        if (!hasTag(stack)) {
            return null;
        }
        // Each call puts a fresh copy on the stack. A tag from an earlier call is then no longer
        // the stack's, and later changes to it do not reach the stack.
        return ownTag(stack, stack.get(DataComponents.CUSTOM_DATA));
    }

    /**
     * The stack's custom tag; a stack without one gets an empty tag first.
     */
    public static CompoundTag getOrCreateTag(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            // The shared empty stack must not take data; the caller gets a detached tag.
            return new CompoundTag();
        }
        // A stack without custom data gets an empty component here. hasTag reports false until
        // something is written into the tag.
        return ownTag(stack, stack.get(DataComponents.CUSTOM_DATA));
    }

    /**
     * Replaces the stack's custom tag with a copy of the given one; null or an empty tag removes it.
     */
    public static void setTag(ItemStack stack, CompoundTag tag) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        if (tag == null || tag.isEmpty()) {
            // An emptied tag leaves no component behind.
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /**
     * True when the stack carries a non-empty custom tag.
     */
    public static boolean hasTag(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && !data.isEmpty();
    }

    /**
     * A copy of the block entity data stored on the item (the older BlockEntityTag), or null when
     * the item carries none.
     */
    public static CompoundTag getBlockEntityTag(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // The tag is a copy, so changes to it do not reach the item.
        return data != null ? data.copyTag() : null;
    }

    @SuppressWarnings("deprecation")
    private static CompoundTag ownTag(ItemStack stack, CustomData current) {
        // A fresh CustomData built from a copy belongs to this stack alone, so its tag can be
        // handed out and changed in place.
        CustomData own = CustomData.of(current != null ? current.copyTag() : new CompoundTag());
        stack.set(DataComponents.CUSTOM_DATA, own);
        // getUnsafe hands out the component's own tag without copying; the deprecation warning is
        // for that.
        return own.getUnsafe();
    }
}
