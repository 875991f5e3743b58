package minelio.hundred_years_war.main.blocks.warehouse;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.blocks.ModBlockEntities;

/**
 * One warehouse storage block: 27 slots (a chest's worth) that a warehouse control block finds in
 * its work area and pools with the other storages. The control block adds and takes items through
 * tryAddItem and extractItem. As a MenuProvider it hands out its chest menu
 * (WarehouseStorageScreenHandler) to whatever opens it.
 */
public class WarehouseStorageBlockEntity extends BlockEntity implements Container, MenuProvider {

    public static final int CONTAINER_SIZE = 27;

    /**
     * Never holds null; an empty slot is ItemStack.EMPTY.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);

    public WarehouseStorageBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WAREHOUSE_STORAGE.get(), pos, state);
    }

    /**
     * Stores as much of the stack as fits, first on matching stacks, then in empty slots. The
     * argument is not changed; the returned stack is what did not fit (EMPTY when all of it did).
     */
    public ItemStack tryAddItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // Works on a copy, so the caller's stack is left as is.
        ItemStack remaining = stack.copy();
        boolean changed = false;

        // Fills matching stacks first, e.g. 40 items with a matching slot at 50 fill it to 64, and
        // the other 26 go to an empty slot.
        for (int i = 0; i < items.size() && !remaining.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, remaining)) {
                // The limit is the lower of the container's and the item's own, so a full slot
                // gives 0 and is skipped.
                int moved = Math.min(remaining.getCount(), getMaxStackSize(slot) - slot.getCount());
                if (moved > 0) {
                    slot.grow(moved);
                    remaining.shrink(moved);
                    changed = true;
                }
            }
        }
        for (int i = 0; i < items.size() && !remaining.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(remaining.getCount(), getMaxStackSize(remaining));
                // split takes the items off remaining, so the loop ends once it is empty.
                items.set(i, remaining.split(moved));
                changed = true;
            }
        }

        if (changed) {
            setChanged();
        }
        // Any leftover is the copy, never the caller's own stack.
        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
    }

    /**
     * Takes up to maxCount items matching the request (same item and components) out of the slots,
     * last slot first so partly used stacks at the front stay whole; returns how many were taken.
     */
    public int extractItem(ItemStack requestStack, int maxCount) {
        if (requestStack.isEmpty() || maxCount <= 0) {
            return 0;
        }
        int extracted = 0;
        // e.g. a request for 10, with 6 in the last slot and 8 in the one before, takes 6 then 4
        // and leaves 4.
        for (int i = items.size() - 1; i >= 0 && extracted < maxCount; i--) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, requestStack)) {
                int taken = Math.min(maxCount - extracted, slot.getCount());
                slot.shrink(taken);
                extracted += taken;
                if (slot.isEmpty()) {
                    items.set(i, ItemStack.EMPTY);
                }
            }
        }
        if (extracted > 0) {
            setChanged();
        }
        return extracted;
    }

    // ==================== Container ====================

    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public ItemStack removeItem(int index, int count) {
        ItemStack result = ContainerHelper.removeItem(items, index, count);
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        return ContainerHelper.takeItem(items, index);
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        items.set(index, stack);
        // The same stack object now sits in the slot, so clamping it caps the stored stack.
        if (stack.getCount() > getMaxStackSize(stack)) {
            stack.setCount(getMaxStackSize(stack));
        }
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Requires the block entity to still be in place and the player to be close enough.
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    // ==================== Menu ====================

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.hundred_years_war.warehouse_storage");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
        // The menu works on this container directly, so its slot changes go through the Container
        // methods above.
        return new WarehouseStorageScreenHandler(syncId, playerInventory, this);
    }

    // ==================== Save data ====================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // loadAllItems leaves slots that are absent from the tag untouched. Without the clear,
        // stale items would survive a reload.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
    }
}
