package minelio.hundred_years_war.main.supply;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Screen Handler for the player supply GUI.
 * Supports real-time supply updates with ContainerData sync.
 */
public class PlayerSupplyScreenHandler extends AbstractContainerMenu {
    /**
     * Built with the client constructor only, so the server and client must create this menu with
     * matching slot and data layouts.
     */
    public static final MenuType<PlayerSupplyScreenHandler> TYPE = new MenuType<>(
        PlayerSupplyScreenHandler::new,
        null
    );

    // Container for food items (9 convertible slots)
    private final SimpleContainer foodContainer;

    // ContainerData for real-time sync: [0] = storedSupply, [1] = maxSupply, [2] = suppliedCount, [3] = encoded dailyConsumption
    private final ContainerData containerData;

    /**
     * Captured at construction so food conversion credits the player who opened the menu,
     * whichever slot owns the inventory.
     */
    private final UUID playerUUID;

    // Slot index for daily consumption in ContainerData
    private static final int DAILY_CONSUMPTION_SLOT = 3;

    /**
     * Slot order is fixed: 0-8 food, 9-35 main inventory, 36-44 hotbar. quickMoveStack relies on
     * these index ranges.
     */
    public PlayerSupplyScreenHandler(int syncId, Inventory playerInventory) {
        super(TYPE, syncId);
        this.playerUUID = playerInventory.player.getUUID();

        // Initialize food container (9 slots for convertible items)
        this.foodContainer = new SimpleContainer(9);

        // Initialize container data (4 slots: storedSupply, maxSupply, suppliedCount, dailyConsumption)
        this.containerData = new SimpleContainerData(4);

        // Update container data from supply manager
        updateContainerData(playerInventory.player);

        // Add data slots for automatic client-sync
        addDataSlots(this.containerData);

        // Food slots (top area, 9 slots) - can only hold items with food component
        for (int i = 0; i < 9; i++) {
            // Food slots sit in one row 18 pixels apart, starting at x=8; slot 8 lands at x=152.
            this.addSlot(new Slot(foodContainer, i, 8 + i * 18, 35) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Can only place items with food component
                    return stack.has(DataComponents.FOOD);
                }
            });
        }

        // Player inventory slots (27 slots: 3 rows x 9 columns, at y=120)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory index col + row * 9 + 9 skips the hotbar indices 0-8; row 2, col 8
                // gives index 35.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 120 + row * 18));
            }
        }

        // Hotbar slots (9 slots at y=178)
        for (int col = 0; col < 9; col++) {
            // Hotbar uses inventory indices 0-8, which become menu slots 36-44.
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 178));
        }
    }

    /**
     * Updates the container data from the supply manager.
     * Called when broadcasting changes.
     */
    private void updateContainerData(net.minecraft.world.entity.player.Player player) {
        // With no registered source the GUI shows placeholder values: empty stock, a 2000 cap and
        // no consumption.
        SupplyManager.SupplySource source = SupplyManager.getSupplySource(player.getUUID());
        if (source != null) {
            // Truncate double values to int for syncing
            containerData.set(0, (int)(source.getSupplyValue()));
            containerData.set(1, (int)(source.getMaxSupplyValue()));
            containerData.set(2, source.getSuppliedEntities().size());
            // Consumption is sent as tenths, capped, because data slots carry only small integers.
            containerData.set(DAILY_CONSUMPTION_SLOT, SupplyDataEncoding.encode(SupplyManager.getDailyConsumption(player.getUUID())));
        } else {
            containerData.set(0, 0);
            containerData.set(1, 2000);
            containerData.set(2, 0);
            containerData.set(DAILY_CONSUMPTION_SLOT, 0);
        }
    }

    /**
     * Values are refreshed after super's broadcast, so a change is sent on the following
     * broadcast, not this one.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Refresh container data for real-time sync
        for (int i = 0; i < this.slots.size(); i++) {
            // The first slot backed by an Inventory supplies the player; slot 9 is the first here.
            if (this.slots.get(i).container instanceof Inventory inv) {
                updateContainerData(inv.player);
                break;
            }
        }
    }

    /**
     * Converts all convertible food items to supply.
     */
    public void convertFood() {
        // A player with no source is registered lazily with a 2000 cap before converting.
        SupplyManager.SupplySource source = SupplyManager.getSupplySource(playerUUID);
        if (source == null) {
            SupplyManager.registerSupplySource(playerUUID, SupplyManager.SupplySourceType.PLAYER, 2000.0);
            source = SupplyManager.getSupplySource(playerUUID);
        }
        if (source == null) {
            return; // Should never happen if registerSupplySource worked
        }

        // Clamped at zero so an over-full source converts nothing instead of going negative.
        double remainingCapacity = Math.max(0.0, source.getMaxSupplyValue() - source.getSupplyValue());
        if (remainingCapacity <= 0.0) {
            return;
        }

        // Convert all top GUI supply slots up to the remaining supply capacity.
        double totalSupply = 0.0;
        // The tolerance lets a capacity that is an exact multiple of the per-item value survive
        // rounding error; 99.9999999 left with 10 per item still converts 10 items.
        final double EPSILON = 1e-6;
        boolean inventoryChanged = false;

        for (int i = 0; i < foodContainer.getContainerSize(); i++) {
            if (remainingCapacity <= 0.0) {
                break;
            }
            ItemStack stack = foodContainer.getItem(i);
            if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) {
                continue;
            }

            int nutrition = stack.get(DataComponents.FOOD).nutrition();
            double supplyPerItem = SupplyManager.convertFoodToSupply(nutrition);
            if (supplyPerItem <= 0.0) {
                continue;
            }

            // Converts only whole items that fit: 35 capacity at 10 per item with a stack of 64
            // converts 3.
            int maxConvertible = (int) Math.min(stack.getCount(), Math.floor((remainingCapacity + EPSILON) / supplyPerItem));
            if (maxConvertible <= 0) {
                continue;
            }

            double convertedSupply = supplyPerItem * maxConvertible;
            totalSupply += convertedSupply;
            remainingCapacity -= convertedSupply;
            // Clears floating leftovers so the loop stops instead of trying a near-zero remainder.
            if (remainingCapacity < EPSILON) {
                remainingCapacity = 0.0;
            }

            inventoryChanged = true;

            // Remove or reduce the stack
            if (maxConvertible == stack.getCount()) {
                foodContainer.setItem(i, ItemStack.EMPTY);
            } else {
                stack.shrink(maxConvertible);
                foodContainer.setItem(i, stack);
            }
        }

        // Supply is added once in total after all slots are reduced, so a partial pass still
        // credits what was consumed.
        if (totalSupply > 0) {
            if (inventoryChanged) {
                foodContainer.setChanged();
            }

            // Update the supply source
            source.addSupply(totalSupply);

            // Force immediate sync to client
            for (int i = 0; i < this.slots.size(); i++) {
                // Data is recomputed before broadcasting so the client sees the new stock now
                // rather than on the next broadcast.
                if (this.slots.get(i).container instanceof Inventory inv) {
                    updateContainerData(inv.player);
                    break;
                }
            }
            broadcastChanges();
        }
    }

    /**
     * Shift-click between food slots (0-8) and player slots (9-44); non-food never moves into the
     * food row.
     */
    @Override
    public ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        ItemStack itemStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            itemStack = slotStack.copy();

            if (index < 9) {
                // From food slots to player inventory
                if (!this.moveItemStackTo(slotStack, 9, 45, true)) {
                    return ItemStack.EMPTY;
                }
            } else {
                // From player inventory to food slots
                if (slotStack.has(DataComponents.FOOD)) {
                    if (!this.moveItemStackTo(slotStack, 0, 9, false)) {
                        return ItemStack.EMPTY;
                    }
                } else {
                    return ItemStack.EMPTY;
                }
            }

            if (slotStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // No count change means nothing moved; returning empty ends the shift-click loop.
            if (slotStack.getCount() == itemStack.getCount()) {
                return ItemStack.EMPTY;
            }

            slot.onTake(player, slotStack);
        }

        return itemStack;
    }

    @Override
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        // Always true, so the menu never closes from distance or block checks.
        return true; // Player can always access their own supply
    }

    /**
     * Called when the screen handler is closed.
     * Returns any items in the food container to the player.
     */
    @Override
    public void removed(net.minecraft.world.entity.player.Player player) {
        super.removed(player);

        // Only the server drops leftovers; the client copy would otherwise spawn ghost items.
        // Stacks are dropped but not cleared from the container.
        if (!player.level().isClientSide) {
            // Return items to player
            for (int i = 0; i < foodContainer.getContainerSize(); i++) {
                ItemStack stack = foodContainer.getItem(i);
                if (!stack.isEmpty()) {
                    player.drop(stack, false);
                }
            }
        }
    }

    /**
     * Gets the current stored supply from container data.
     */
    public double getStoredSupply() {
        // These getters read the truncated synced integers, not the live doubles.
        return containerData.get(0);
    }

    /**
     * Gets the maximum stored supply from container data.
     */
    public double getMaxStoredSupply() {
        return containerData.get(1);
    }

    /**
     * Gets the number of supplied entities from container data.
     */
    public int getSuppliedEntityCount() {
        return containerData.get(2);
    }

    /**
     * Gets daily consumption from container data.
     */
    public double getDailyConsumption() {
        // Values come back in tenths; an encoded 125 reads as 12.5.
        return SupplyDataEncoding.decode(containerData.get(DAILY_CONSUMPTION_SLOT));
    }

    /**
     * @return true if stored daily consumption value is clamped to the sync cap.
     */
    public boolean isDailyConsumptionClamped() {
        return SupplyDataEncoding.isClamped(containerData.get(DAILY_CONSUMPTION_SLOT));
    }

    /**
     * @return current synced cap for daily consumption.
     */
    public double getDailyConsumptionDisplayCap() {
        return SupplyDataEncoding.getClampValue();
    }

    // Level access for this menu
    private net.minecraft.world.inventory.ContainerLevelAccess containerAccess = net.minecraft.world.inventory.ContainerLevelAccess.NULL;

    public void setContainerAccess(net.minecraft.world.inventory.ContainerLevelAccess access) {
        this.containerAccess = access;
    }
}
