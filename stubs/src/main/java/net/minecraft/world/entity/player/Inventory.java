// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.player.Inventory: only what this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SELECTION_SIZE = 9;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(this.items, this.armor, this.offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static int getSelectionSize() { return SELECTION_SIZE; }

    public static boolean isHotbarSlot(int index) { return index >= 0 && index < SELECTION_SIZE; }

    public ItemStack getSelected() { return isHotbarSlot(this.selected) ? this.items.get(this.selected) : ItemStack.EMPTY; }

    public int getFreeSlot() {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, this.items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private int getSlotWithRemainingSpace(ItemStack stack) {
        if (this.hasRemainingSpaceForItem(this.getItem(this.selected), stack)) {
            return this.selected;
        }
        if (this.hasRemainingSpaceForItem(this.getItem(SLOT_OFFHAND), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (this.hasRemainingSpaceForItem(this.items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin) && destination.isStackable()
                && destination.getCount() < destination.getMaxStackSize();
    }

    /** Puts as much of the stack as fits, shrinking it by what was taken. */
    public boolean add(ItemStack stack) { return this.add(-1, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.isDamaged() || !stack.isStackable()) {
            if (slot == -1) {
                slot = this.getFreeSlot();
            }
            // With no free slot a damaged or unstackable stack is refused here even in creative,
            // where Minecraft empties it and returns true.
            if (slot < 0) {
                return false;
            }
            this.items.set(slot, stack.copy());
            stack.setCount(0);
            this.setChanged();
            return true;
        }
        int before;
        do {
            before = stack.getCount();
            int target = slot == -1 ? this.getSlotWithRemainingSpace(stack) : slot;
            if (target == -1) {
                target = this.getFreeSlot();
            }
            if (target == -1) {
                break;
            }
            ItemStack existing = this.getItem(target);
            if (existing.isEmpty()) {
                this.setItem(target, stack.copyWithCount(0));
                existing = this.getItem(target);
            }
            int move = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
            if (move <= 0) {
                break;
            }
            existing.grow(move);
            stack.shrink(move);
            slot = -1;
        } while (!stack.isEmpty() && stack.getCount() < before);
        this.setChanged();
        // True only when the whole stack went in; Minecraft also returns true when part of it did,
        // and in creative it empties a stack that found no room.
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) {
        this.add(stack);
        if (!stack.isEmpty()) {
            this.player.drop(stack, false);
        }
    }

    private NonNullList<ItemStack> compartmentFor(int[] index) {
        for (NonNullList<ItemStack> list : this.compartments) {
            if (index[0] < list.size()) {
                return list;
            }
            index[0] -= list.size();
        }
        return null;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int[] index = {slot};
        NonNullList<ItemStack> list = this.compartmentFor(index);
        if (list == null || list.get(index[0]).isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = list.get(index[0]).split(amount);
        this.setChanged();
        return taken;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : this.compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = this.compartmentFor(index);
        if (list == null) {
            return ItemStack.EMPTY;
        }
        ItemStack old = list.get(index[0]);
        list.set(index[0], ItemStack.EMPTY);
        return old;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int[] index = {slot};
        NonNullList<ItemStack> list = this.compartmentFor(index);
        if (list != null) {
            list.set(index[0], stack);
        }
    }

    @Override
    public ItemStack getItem(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = this.compartmentFor(index);
        return list == null ? ItemStack.EMPTY : list.get(index[0]);
    }

    @Override
    public int getContainerSize() { return this.items.size() + this.armor.size() + this.offhand.size(); }

    public ItemStack getArmor(int slot) { return this.armor.get(slot); }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : this.compartments) {
            for (ItemStack stack : list) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setChanged() { this.timesChanged++; }

    public int getTimesChanged() { return this.timesChanged; }

    /**
     * Ignores the given player and only checks removal here; Minecraft also requires that player
     * to be within 8 blocks.
     */
    @Override
    public boolean stillValid(Player player) { return !this.player.isRemoved(); }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : this.compartments) {
            for (ItemStack s : list) {
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean contains(Predicate<ItemStack> predicate) {
        for (NonNullList<ItemStack> list : this.compartments) {
            for (ItemStack s : list) {
                if (predicate.test(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < this.getContainerSize(); i++) {
            this.setItem(i, other.getItem(i));
        }
        this.selected = other.selected;
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : this.compartments) {
            list.clear();
        }
    }

    /**
     * Counts the stacks matching the predicate and takes up to {@code maxCount} of them (0 only counts,
     * -1 takes all), from the inventory and the crafting container alike.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> predicate, int maxCount, Container craftSlots) {
        int counted = 0;
        boolean countOnly = maxCount == 0;
        for (int i = 0; i < this.getContainerSize(); i++) {
            ItemStack stack = this.getItem(i);
            if (!stack.isEmpty() && predicate.test(stack)) {
                int take = maxCount < 0 ? stack.getCount() : Math.min(maxCount - counted, stack.getCount());
                counted += countOnly ? stack.getCount() : take;
                if (!countOnly) {
                    stack.shrink(take);
                    if (stack.isEmpty()) {
                        this.setItem(i, ItemStack.EMPTY);
                    }
                    if (maxCount > 0 && counted >= maxCount) {
                        return counted;
                    }
                }
            }
        }
        // The stack carried on the open menu's cursor is never counted or taken here, unlike
        // Minecraft, which checks it after the crafting slots.
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack stack = craftSlots.getItem(i);
            if (!stack.isEmpty() && predicate.test(stack)) {
                int take = maxCount < 0 ? stack.getCount() : Math.min(maxCount - counted, stack.getCount());
                counted += countOnly ? stack.getCount() : take;
                if (!countOnly) {
                    stack.shrink(take);
                    if (maxCount > 0 && counted >= maxCount) {
                        return counted;
                    }
                }
            }
        }
        return counted;
    }
}
