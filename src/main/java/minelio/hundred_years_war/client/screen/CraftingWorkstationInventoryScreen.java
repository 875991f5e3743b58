/*
 * Shows the crafting workstation's storage over the player inventory and adds a top-right button
 * that asks the server to open the recipe screen for this block position. The screen itself does
 * not change here; without a block position the button does nothing.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationInventoryScreenHandler;

/**
 * The crafting workstation's storage (3x9) over the player inventory, with a button that switches
 * to the recipe screen ({@link CraftingWorkstationScreen}) through the server.
 */
public class CraftingWorkstationInventoryScreen extends AbstractStorageWorkstationScreen<CraftingWorkstationInventoryScreenHandler> {
    public CraftingWorkstationInventoryScreen(CraftingWorkstationInventoryScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // The button spans x 118 to 170 and y 4 to 16 in the window, the same place as the storage
        // button on the recipe screen.
        this.addRenderableWidget(Button.builder(
                Component.translatable("ui.hundred_years_war.crafting_workstation.recipe"),
                button -> this.openRecipeScreen()
        ).bounds(this.leftPos + this.imageWidth - 58, this.topPos + 4, 52, 12).build());
    }

    private void openRecipeScreen() {
        if (this.menu.getBlockPos() != null) {
            ClientPacketHandler.sendOpenCraftingRecipe(this.menu.getBlockPos());
        }
    }
}
