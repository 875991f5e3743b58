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
 * Workstation menu that holds only the player's inventory; recipe data lives in the block entity.
 */
public class CraftingWorkstationScreenHandler extends class_1703 {

    public static final class_3917<CraftingWorkstationScreenHandler> TYPE = new class_3917<>(
        CraftingWorkstationScreenHandler::clientCreate, null
    );

    // Static field to hold the BlockPos temporarily during client creation
    private static class_2338 clientBlockPos = null;

    // Client-side factory method
    public static CraftingWorkstationScreenHandler clientCreate(int syncId, class_1661 playerInventory) {
        class_2338 pos = clientBlockPos;
        clientBlockPos = null; // Clear it after use

        if (pos == null) {
            // Fallback: take the position from the currently open workstation menu
            pos = getCurrentCraftingWorkstationPos(playerInventory);
        }

        if (pos != null) {
            // A client without a matching block entity here gets an IllegalArgumentException from
            // the constructor.
            class_2586 blockEntity = playerInventory.field_7546.method_37908().method_8321(pos);
            return new CraftingWorkstationScreenHandler(syncId, playerInventory, blockEntity);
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

    private final CraftingWorkstationBlockEntity blockEntity;
    private final class_1937 level;
    private final class_2338 pos;

    // Packet buffer constructor for client
    public CraftingWorkstationScreenHandler(int syncId, class_1661 playerInventory, class_2540 buf) {
        // The position is read from the buffer and resolved in the player's current level.
        this(syncId, playerInventory, playerInventory.field_7546.method_37908().method_8321(buf.method_10811()));
    }

    // Server-side constructor with BlockEntity
    public CraftingWorkstationScreenHandler(int syncId, class_1661 playerInventory, class_2586 blockEntity) {
        super(TYPE, syncId);
        if (!(blockEntity instanceof CraftingWorkstationBlockEntity)) {
            throw new IllegalArgumentException("Expected CraftingWorkstationBlockEntity, got " + blockEntity);
        }
        this.blockEntity = (CraftingWorkstationBlockEntity) blockEntity;
        this.level = blockEntity.method_10997();
        this.pos = blockEntity.method_11016();

        // Add only player inventory slots (36 slots: 3x9 main + 9x1 hotbar)
        // Main inventory (3 rows of 9)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Menu indices 0 to 26 are player main slots and 27 to 35 the hotbar, used by the
                // shift-click ranges.
                this.method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }

        // Hotbar (1 row of 9)
        for (int col = 0; col < 9; ++col) {
            this.method_7621(new class_1735(playerInventory, col, 8 + col * 18, 142));
        }
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return class_1263.method_49105(blockEntity, player);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int invSlot) {
        class_1799 newStack = class_1799.field_8037;
        class_1735 slot = this.field_7761.get(invSlot);
        if (slot != null && slot.method_7681()) {
            class_1799 originalStack = slot.method_7677();
            newStack = originalStack.method_7972();

            // Indices at or above 36 don't exist here; other indices only move between main and
            // hotbar.
            if (invSlot < 27) {
                // Main inventory to hotbar
                if (!this.method_7616(originalStack, 27, 36, false)) {
                    return class_1799.field_8037;
                }
            } else if (invSlot < 36) {
                // Hotbar to main inventory
                if (!this.method_7616(originalStack, 0, 27, false)) {
                    return class_1799.field_8037;
                }
            }

            if (originalStack.method_7960()) {
                slot.method_7673(class_1799.field_8037);
            } else {
                slot.method_7668();
            }
        }

        // Unlike the storage menu, this returns the copy even if nothing moved.
        return newStack;
    }

    public CraftingWorkstationBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public class_2338 getBlockPos() {
        return pos;
    }

    // Recipe template access, delegated to the block entity
    public class_1799[] getRecipeTemplate() {
        return blockEntity.getRecipeTemplate();
    }

    public void setRecipeTemplateSlot(int index, class_1799 stack) {
        blockEntity.setRecipeTemplateSlot(index, stack);
    }

    public class_1799 getExpectedOutput() {
        return blockEntity.getExpectedOutput();
    }
}
