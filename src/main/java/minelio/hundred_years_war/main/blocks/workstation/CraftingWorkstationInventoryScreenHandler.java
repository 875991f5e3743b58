package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2586;
import net.minecraft.class_3917;

/**
 * Menu showing the workstation's 27 storage slots above the player's 36 inventory slots.
 */
public class CraftingWorkstationInventoryScreenHandler extends class_1703 {

    public static final class_3917<CraftingWorkstationInventoryScreenHandler> TYPE = new class_3917<>(
        CraftingWorkstationInventoryScreenHandler::clientCreate, null
    );

    // Static field to hold the BlockPos temporarily during client creation
    private static class_2338 clientBlockPos = null;

    // Client-side factory method
    public static CraftingWorkstationInventoryScreenHandler clientCreate(int syncId, class_1661 playerInventory) {
        // The position is taken once and cleared so a stale value can't leak into a later,
        // unrelated menu open.
        class_2338 pos = clientBlockPos;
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
    public static void setClientBlockPos(class_2338 pos) {
        clientBlockPos = pos;
    }

    // Try to extract position from the player's open workstation menu if available
    private static class_2338 getCurrentCraftingWorkstationPos(class_1661 playerInventory) {
        if (playerInventory.field_7546.field_7512 instanceof CraftingWorkstationInventoryScreenHandler inventoryHandler) {
            return inventoryHandler.getBlockPos();
        }
        if (playerInventory.field_7546.field_7512 instanceof CraftingWorkstationScreenHandler workstationHandler) {
            return workstationHandler.getBlockPos();
        }
        return null;
    }

    private CraftingWorkstationBlockEntity blockEntity;
    private class_1937 level;
    private class_2338 pos;

    public CraftingWorkstationInventoryScreenHandler(int syncId, class_1661 playerInventory, class_2338 pos) {
        super(TYPE, syncId);
        this.pos = pos;
        this.level = playerInventory.field_7546.method_37908();
        class_2586 be = level.method_8321(pos);
        // The block entity may be absent or of another type on the client; it is left null and
        // storage slots are skipped.
        if (be instanceof CraftingWorkstationBlockEntity) {
            this.blockEntity = (CraftingWorkstationBlockEntity) be;
        }

        setupSlots(playerInventory);
    }

    // Packet buffer constructor for client
    public CraftingWorkstationInventoryScreenHandler(int syncId, class_1661 playerInventory, class_2540 buf) {
        this(syncId, playerInventory, buf.method_10811());
    }

    // Server-side constructor with BlockEntity
    public CraftingWorkstationInventoryScreenHandler(int syncId, class_1661 playerInventory, class_2586 blockEntity) {
        super(TYPE, syncId);
        if (!(blockEntity instanceof CraftingWorkstationBlockEntity)) {
            throw new IllegalArgumentException("Expected CraftingWorkstationBlockEntity");
        }
        this.blockEntity = (CraftingWorkstationBlockEntity) blockEntity;
        this.level = blockEntity.method_10997();
        this.pos = blockEntity.method_11016();

        setupSlots(playerInventory);
    }

    private void setupSlots(class_1661 playerInventory) {
        // Add workstation inventory slots (27 slots in 3x9 grid)
        if (blockEntity != null) {
            for (int row = 0; row < 3; ++row) {
                for (int col = 0; col < 9; ++col) {
                    // Storage slots take menu indices 0 to 26 only when a block entity exists;
                    // without one, player slots shift down to 0.
                    this.method_7621(new class_1735(blockEntity, col + row * 9, 8 + col * 18, 18 + row * 18));
                }
            }
        }

        // Add player inventory slots (36 slots: 3x9 main + 9x1 hotbar)
        // Main inventory (3 rows of 9)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Player inventory indices 9 to 35 are the main grid; indices 0 to 8 are the
                // hotbar, added last.
                this.method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 86 + row * 18));
            }
        }

        // Hotbar (1 row of 9)
        for (int col = 0; col < 9; ++col) {
            this.method_7621(new class_1735(playerInventory, col, 8 + col * 18, 144));
        }
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // A menu with no block entity stays valid, since there is no storage to guard.
        return blockEntity == null || class_1263.method_49105(blockEntity, player);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int invSlot) {
        class_1799 newStack = class_1799.field_8037;
        class_1735 slot = this.field_7761.get(invSlot);
        if (slot != null && slot.method_7681()) {
            class_1799 originalStack = slot.method_7677();
            newStack = originalStack.method_7972();

            // Ranges assume 27 storage slots: player main is 27 to 53 and hotbar 54 to 62.
            if (invSlot < 27) {
                // Block inventory slots -> player inventory
                if (!this.method_7616(originalStack, 27, 63, true)) {
                    return class_1799.field_8037;
                }
            } else if (invSlot < 63) {
                // Player inventory -> block inventory
                if (!this.method_7616(originalStack, 0, 27, false)) {
                    // When storage is full, items move between player main and hotbar instead.
                    if (invSlot < 54) {
                        if (!this.method_7616(originalStack, 54, 63, false)) {
                            return class_1799.field_8037;
                        }
                    } else if (!this.method_7616(originalStack, 27, 54, false)) {
                        return class_1799.field_8037;
                    }
                }
            }

            if (originalStack.method_7960()) {
                slot.method_7673(class_1799.field_8037);
            } else {
                slot.method_7668();
            }

            // No count change means nothing moved, so an empty stack is returned to end the
            // shift-click loop.
            if (originalStack.method_7947() == newStack.method_7947()) {
                return class_1799.field_8037;
            }

            slot.method_7667(player, originalStack);
        }

        return newStack;
    }

    public CraftingWorkstationBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public class_2338 getBlockPos() {
        return pos;
    }
}
