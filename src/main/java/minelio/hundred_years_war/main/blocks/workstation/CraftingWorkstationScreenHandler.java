package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Workstation menu that holds only the player's inventory; recipe data lives in the block entity.
 */
public class CraftingWorkstationScreenHandler extends AbstractContainerMenu {

    public static final MenuType<CraftingWorkstationScreenHandler> TYPE = new MenuType<>(
        CraftingWorkstationScreenHandler::clientCreate, null
    );

    // Static field to hold the BlockPos temporarily during client creation
    private static BlockPos clientBlockPos = null;

    // Client-side factory method
    public static CraftingWorkstationScreenHandler clientCreate(int syncId, Inventory playerInventory) {
        BlockPos pos = clientBlockPos;
        clientBlockPos = null; // Clear it after use

        if (pos == null) {
            // Fallback: take the position from the currently open workstation menu
            pos = getCurrentCraftingWorkstationPos(playerInventory);
        }

        if (pos != null) {
            // A client without a matching block entity here gets an IllegalArgumentException from
            // the constructor.
            BlockEntity blockEntity = playerInventory.player.level().getBlockEntity(pos);
            return new CraftingWorkstationScreenHandler(syncId, playerInventory, blockEntity);
        }

        // If we still don't have a position, this is an error state
        throw new IllegalStateException("No BlockPos set for client screen handler creation");
    }

    // Method to set BlockPos before client screen handler creation
    public static void setClientBlockPos(BlockPos pos) {
        clientBlockPos = pos;
    }

    // Try to extract position from the player's open workstation menu if available
    private static BlockPos getCurrentCraftingWorkstationPos(Inventory playerInventory) {
        if (playerInventory.player.containerMenu instanceof CraftingWorkstationInventoryScreenHandler inventoryHandler) {
            return inventoryHandler.getBlockPos();
        }
        if (playerInventory.player.containerMenu instanceof CraftingWorkstationScreenHandler workstationHandler) {
            return workstationHandler.getBlockPos();
        }
        return null;
    }

    private final CraftingWorkstationBlockEntity blockEntity;
    private final Level level;
    private final BlockPos pos;

    // Packet buffer constructor for client
    public CraftingWorkstationScreenHandler(int syncId, Inventory playerInventory, FriendlyByteBuf buf) {
        // The position is read from the buffer and resolved in the player's current level.
        this(syncId, playerInventory, playerInventory.player.level().getBlockEntity(buf.readBlockPos()));
    }

    // Server-side constructor with BlockEntity
    public CraftingWorkstationScreenHandler(int syncId, Inventory playerInventory, BlockEntity blockEntity) {
        super(TYPE, syncId);
        if (!(blockEntity instanceof CraftingWorkstationBlockEntity)) {
            throw new IllegalArgumentException("Expected CraftingWorkstationBlockEntity, got " + blockEntity);
        }
        this.blockEntity = (CraftingWorkstationBlockEntity) blockEntity;
        this.level = blockEntity.getLevel();
        this.pos = blockEntity.getBlockPos();

        // Add only player inventory slots (36 slots: 3x9 main + 9x1 hotbar)
        // Main inventory (3 rows of 9)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Menu indices 0 to 26 are player main slots and 27 to 35 the hotbar, used by the
                // shift-click ranges.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }

        // Hotbar (1 row of 9)
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(blockEntity, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int invSlot) {
        ItemStack newStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(invSlot);
        if (slot != null && slot.hasItem()) {
            ItemStack originalStack = slot.getItem();
            newStack = originalStack.copy();

            // Indices at or above 36 don't exist here; other indices only move between main and
            // hotbar.
            if (invSlot < 27) {
                // Main inventory to hotbar
                if (!this.moveItemStackTo(originalStack, 27, 36, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (invSlot < 36) {
                // Hotbar to main inventory
                if (!this.moveItemStackTo(originalStack, 0, 27, false)) {
                    return ItemStack.EMPTY;
                }
            }

            if (originalStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }

        // Unlike the storage menu, this returns the copy even if nothing moved.
        return newStack;
    }

    public CraftingWorkstationBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    // Recipe template access, delegated to the block entity
    public ItemStack[] getRecipeTemplate() {
        return blockEntity.getRecipeTemplate();
    }

    public void setRecipeTemplateSlot(int index, ItemStack stack) {
        blockEntity.setRecipeTemplateSlot(index, stack);
    }

    public ItemStack getExpectedOutput() {
        return blockEntity.getExpectedOutput();
    }
}
