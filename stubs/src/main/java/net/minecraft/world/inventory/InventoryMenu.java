// Stand-in for Minecraft 1.21.1 net.minecraft.world.inventory.InventoryMenu: only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own inventory menu: the 27 main slots (menu 0-26, inventory 9-35) and the hotbar
 * (menu 27-35, inventory 0-8); the 2x2 crafting grid is held but not laid out, nor are the armour
 * slots.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public final boolean active;
    private final Player owner;
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);

    public InventoryMenu(Inventory playerInventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(new Slot(playerInventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    /** The 2x2 crafting grid; its slots are not part of the stand-in menu's slot list. */
    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Shift-click moves between the main inventory and the hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack original = slot.getItem();
        ItemStack moved = original.copy();
        boolean done = index < 27
                ? this.moveItemStackTo(original, 27, 36, false)
                : this.moveItemStackTo(original, 0, 27, false);
        if (!done) {
            return ItemStack.EMPTY;
        }
        if (original.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return moved;
    }
}
