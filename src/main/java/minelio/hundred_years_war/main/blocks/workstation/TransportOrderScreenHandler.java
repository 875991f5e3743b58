package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;

public class TransportOrderScreenHandler extends AbstractContainerMenu {
    public static final MenuType<TransportOrderScreenHandler> TYPE = IMenuTypeExtension.create(TransportOrderScreenHandler::clientCreate);

    // Store ItemStack temporarily for client-side screen handler creation
    private static ItemStack clientItemStack = null;

    private final ItemStack itemStack;
    private final BlockPos boundPos;
    private final TransportData transportData;

    // Factory method for client-side creation using the previously stored ItemStack
    public static TransportOrderScreenHandler clientCreate(int syncId, Inventory playerInventory) {
        ItemStack stack = clientItemStack;
        // The slot is cleared so a later menu cannot reuse a stale stack. A second open without
        // setting it again throws.
        clientItemStack = null; // Clear after use
        if (stack != null) {
            return new TransportOrderScreenHandler(syncId, playerInventory, stack);
        }
        throw new IllegalStateException("No ItemStack set for client screen handler creation");
    }

    // Method to set the ItemStack before opening the screen
    public static void setClientItemStack(ItemStack stack) {
        clientItemStack = stack;
    }

    // Factory method that reads the menu data from the buffer when one is given
    public static TransportOrderScreenHandler clientCreate(int syncId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        if (buf != null) {
            // Read everything from the buffer
            return new TransportOrderScreenHandler(syncId, playerInventory, buf);
        } else {
            // Fall back to the stored ItemStack
            return clientCreate(syncId, playerInventory);
        }
    }

    /**
     * The read order must match the writer exactly: the item stack, then a presence flag and the
     * block position, then a presence flag and the NBT data.
     */
    public TransportOrderScreenHandler(int syncId, Inventory playerInventory, FriendlyByteBuf buf) {
        super(TYPE, syncId);

        // Read ItemStack from buffer
        this.itemStack = LegacyItemStackBuffer.readItem(buf);
        this.boundPos = buf.readBoolean() ? buf.readBlockPos() : null;

        // Read TransportData from buffer
        this.transportData = new TransportData();
        if (buf.readBoolean()) {
            this.transportData.deserializeNBT(buf.readNbt(), LegacyItemStackBuffer.registryAccess());
        }

        setupSlots(playerInventory);
    }

    public TransportOrderScreenHandler(int syncId, Inventory playerInventory, ItemStack stack) {
        super(TYPE, syncId);

        this.itemStack = stack;

        if (stack.getItem() instanceof TransportOrderItem) {
            this.boundPos = TransportOrderItem.getBoundWorkstation(stack);
            this.transportData = TransportOrderItem.getTransportData(stack);
        } else {
            this.boundPos = null;
            this.transportData = new TransportData();
        }

        setupSlots(playerInventory);
    }

    private void setupSlots(Inventory playerInventory) {
        // Player inventory slots
        int yOffset = 158;

        // Main player inventory (3 rows of 9)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Player inventory indices 9 to 35 are the main grid; indices 0 to 8 are the
                // hotbar. Slots are 18 pixels apart.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 47 + col * 18, yOffset + row * 18));
            }
        }

        // Player hotbar - below main inventory
        for (int col = 0; col < 9; ++col) {
            addSlot(new Slot(playerInventory, col, 47 + col * 18, yOffset + 58));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // No quick-move support
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        if (itemStack.isEmpty()) return false;

        // Valid if the item is held, in the player's inventory, or is a transport order item
        return player.getMainHandItem() == itemStack ||
               player.getOffhandItem() == itemStack ||
               player.getInventory().contains(itemStack) ||
               itemStack.getItem() instanceof TransportOrderItem;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public BlockPos getBoundPos() {
        return boundPos;
    }

    public TransportData getTransportData() {
        return transportData;
    }
}
