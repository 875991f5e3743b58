package minelio.hundred_years_war.main.blocks.workstation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A bounded workstation with a 27-slot storage (three chest rows), shown by its screen above the
 * player's inventory. The storage is a SimpleContainer the subclasses fill and read directly
 * (addItem merges into matching stacks first) and mark changed themselves; the block entity is itself the Container the menu
 * slots point at, delegating to that storage.
 */
public abstract class InventoryBoundedWorkstationBlockEntity extends BoundedWorkstationBlockEntity implements Container {

    /**
     * Three rows of nine, the size the workstation screens lay out.
     */
    public static final int INVENTORY_SIZE = 27;

    /**
     * The storage; a subclass may put its own container in place in its constructor.
     */
    protected SimpleContainer inventory = new SimpleContainer(INVENTORY_SIZE);

    public InventoryBoundedWorkstationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    /**
     * Picks up the item entities lying in the work area into the storage. What does not fit stays
     * on the ground, so a full storage stops collection instead of deleting items.
     */
    protected void collectDroppedItems() {
        // Item entities are picked up and removed on the server only.
        if (level == null || level.isClientSide) {
            return;
        }
        List<ItemEntity> droppedItems = level.getEntitiesOfClass(ItemEntity.class, getWorkArea(),
                itemEntity -> itemEntity.isAlive() && !itemEntity.getItem().isEmpty());
        for (ItemEntity itemEntity : droppedItems) {
            // The entity's own stack is not passed in. Its count changes only through setItem, or
            // the entity is discarded.
            ItemStack remaining = inventory.addItem(itemEntity.getItem().copy());
            if (remaining.isEmpty()) {
                itemEntity.discard();
            } else {
                itemEntity.setItem(remaining);
            }
        }
    }

    /**
     * Drops the whole storage at the position; called when the block is broken.
     */
    public void dropAllItems(Level world, BlockPos pos) {
        Containers.dropContents(world, pos, inventory);
        // Clearing after the drop means a second call drops nothing.
        inventory.clearContent();
    }

    // ==================== Container ====================

    @Override
    public int getContainerSize() {
        return inventory.getContainerSize();
    }

    @Override
    public boolean isEmpty() {
        return inventory.isEmpty();
    }

    @Override
    public ItemStack getItem(int index) {
        return inventory.getItem(index);
    }

    @Override
    public ItemStack removeItem(int index, int count) {
        ItemStack removed = inventory.removeItem(index, count);
        // Only a removal that actually took items marks the block entity changed.
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        // Unlike removeItem and setItem, this method never calls setChanged.
        return inventory.removeItemNoUpdate(index);
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        inventory.setItem(index, stack);
        setChanged();
    }

    @Override
    public void clearContent() {
        inventory.clearContent();
        setChanged();
    }

    // ==================== Save data ====================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag slotTag = new CompoundTag();
                // The slot is stored as a byte; indices 0-26 fit in it.
                slotTag.putByte("Slot", (byte) i);
                items.add(stack.save(registries, slotTag));
            }
        }
        tag.put("Items", items);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Slots absent from the saved list are emptied, so a load fully replaces the contents.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            inventory.setItem(i, ItemStack.EMPTY);
        }
        ListTag items = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag slotTag = items.getCompound(i);
            // The mask reads the byte as unsigned: a stored -1 becomes 255 and fails the size
            // check instead of giving a negative index.
            int slot = slotTag.getByte("Slot") & 255;
            if (slot < inventory.getContainerSize()) {
                // Entries that cannot be parsed come back as an empty stack.
                inventory.setItem(slot, ItemStack.parseOptional(registries, slotTag));
            }
        }
    }
}
