/*
 * A chest-like menu that shows a workstation block entity's slots 0 to 26 above the player's main
 * inventory and hotbar. The server builds it from the block entity itself, and the client builds
 * it from a position. Client creation goes through TYPE's factory, clientCreate, which uses a
 * position left by setClientBlockPos just once and otherwise falls back to the position of the
 * workstation menu the player already has open. quickMoveStack shift-moves stacks between the
 * workstation range and the player ranges, using fixed menu slot indices.
 */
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

public class CraftingWorkstationInventoryScreenHandler extends AbstractContainerMenu {

    public static final MenuType<CraftingWorkstationInventoryScreenHandler> TYPE = new MenuType<>(
        CraftingWorkstationInventoryScreenHandler::clientCreate, null
    );

    // Static field to hold the BlockPos temporarily during client creation
    private static BlockPos clientBlockPos = null;

    // Client-side factory method
    public static CraftingWorkstationInventoryScreenHandler clientCreate(int syncId, Inventory playerInventory) {
        // The static position is consumed here, so a later creation without a fresh
        // setClientBlockPos call cannot reuse an old position and falls back instead.
        BlockPos pos = clientBlockPos;
        clientBlockPos = null; // Clear it after use

        if (pos == null) {
            // Fallback: take the position from the currently open workstation menu
            pos = getCurrentCraftingWorkstationPos(playerInventory);
        }

        if (pos != null) {
            return new CraftingWorkstationInventoryScreenHandler(syncId, playerInventory, pos);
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
        // Either workstation menu can supply the position, so opening this menu from the other
        // workstation screen keeps the same block.
        if (playerInventory.player.containerMenu instanceof CraftingWorkstationInventoryScreenHandler inventoryHandler) {
            return inventoryHandler.getBlockPos();
        }
        if (playerInventory.player.containerMenu instanceof CraftingWorkstationScreenHandler workstationHandler) {
            return workstationHandler.getBlockPos();
        }
        return null;
    }

    private CraftingWorkstationBlockEntity blockEntity;
    private Level level;
    private BlockPos pos;

    public CraftingWorkstationInventoryScreenHandler(int syncId, Inventory playerInventory, BlockPos pos) {
        super(TYPE, syncId);
        this.pos = pos;
        this.level = playerInventory.player.level();
        BlockEntity be = level.getBlockEntity(pos);
        // If the client has no workstation block entity at pos, blockEntity stays null and
        // setupSlots adds only the 36 player slots.
        if (be instanceof CraftingWorkstationBlockEntity) {
            this.blockEntity = (CraftingWorkstationBlockEntity) be;
        }

        setupSlots(playerInventory);
    }

    // Packet buffer constructor for client
    public CraftingWorkstationInventoryScreenHandler(int syncId, Inventory playerInventory, FriendlyByteBuf buf) {
        this(syncId, playerInventory, buf.readBlockPos());
    }

    // Server-side constructor with BlockEntity
    public CraftingWorkstationInventoryScreenHandler(int syncId, Inventory playerInventory, BlockEntity blockEntity) {
        super(TYPE, syncId);
        if (!(blockEntity instanceof CraftingWorkstationBlockEntity)) {
            throw new IllegalArgumentException("Expected CraftingWorkstationBlockEntity");
        }
        this.blockEntity = (CraftingWorkstationBlockEntity) blockEntity;
        this.level = blockEntity.getLevel();
        this.pos = blockEntity.getBlockPos();

        setupSlots(playerInventory);
    }

    private void setupSlots(Inventory playerInventory) {
        // Add workstation inventory slots (27 slots in 3x9 grid)
        if (blockEntity != null) {
            for (int row = 0; row < 3; ++row) {
                for (int col = 0; col < 9; ++col) {
                    // Container index col + row * 9 runs 0 to 26, and x = 8 + col * 18, so col 8
                    // sits at x 152. Rows sit at y 18, 36 and 54.
                    this.addSlot(new Slot(blockEntity, col + row * 9, 8 + col * 18, 18 + row * 18));
                }
            }
        }

        // Add player inventory slots (36 slots: 3x9 main + 9x1 hotbar)
        // Main inventory (3 rows of 9)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // The offset of 9 skips player inventory indices 0 to 8, which the hotbar loop
                // uses, so row 2 col 8 maps to index 35.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 86 + row * 18));
            }
        }

        // Hotbar (1 row of 9)
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 144));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return blockEntity == null || Container.stillValidBlockEntity(blockEntity, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int invSlot) {
        ItemStack newStack = ItemStack.EMPTY;
        // With a block entity present, menu slots 0 to 26 are the workstation, 27 to 53 are the
        // main inventory and 54 to 62 are the hotbar.
        Slot slot = this.slots.get(invSlot);
        if (slot != null && slot.hasItem()) {
            ItemStack originalStack = slot.getItem();
            newStack = originalStack.copy();

            if (invSlot < 27) {
                // Block inventory slots -> player inventory
                if (!this.moveItemStackTo(originalStack, 27, 63, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (invSlot < 63) {
                // Player inventory -> block inventory
                if (!this.moveItemStackTo(originalStack, 0, 27, false)) {
                    // The workstation is tried first. Only if nothing fits there does a
                    // main-inventory stack go to the hotbar and a hotbar stack go to the main
                    // inventory. For example, slot 40 with a full workstation tries 54 to 62.
                    if (invSlot < 54) {
                        if (!this.moveItemStackTo(originalStack, 54, 63, false)) {
                            return ItemStack.EMPTY;
                        }
                    } else if (!this.moveItemStackTo(originalStack, 27, 54, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            }

            // An empty stack means everything moved, so the slot is cleared. Otherwise setChanged
            // records the partial move.
            if (originalStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // An unchanged count means nothing moved, and returning EMPTY tells the caller to stop
            // repeating the quick move.
            if (originalStack.getCount() == newStack.getCount()) {
                return ItemStack.EMPTY;
            }

            slot.onTake(player, originalStack);
        }

        // The result is the copy taken before the move, not what remains in the slot.
        return newStack;
    }

    public CraftingWorkstationBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
