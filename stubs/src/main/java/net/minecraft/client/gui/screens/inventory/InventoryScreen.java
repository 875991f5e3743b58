// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.screens.inventory.InventoryScreen: only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

// Only the static entity-preview helpers this mod calls; they draw nothing.
public class InventoryScreen {
    private InventoryScreen() {
    }

    public static void renderEntityInInventoryFollowsMouse(GuiGraphics guiGraphics, int x1, int y1, int x2, int y2, int scale,
                                                          float yOffset, float mouseX, float mouseY, LivingEntity entity) {
    }
}
