/*
 * Draws a one-line formation-mode indicator in the top-right corner of the HUD, shown only while
 * freecam is enabled or the main hand holds a command staff. The on/off state comes from the
 * hotkey manager in freecam and from the command staff handler otherwise. The line is a white
 * label followed by a green on word or a red off word.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.main.item.CommandStaffItem;

public class FormationModeOverlay {
    private static final int MARGIN_RIGHT = 5;
    private static final int MARGIN_TOP = 5;

    public static void render(GuiGraphics guiGraphics) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean isFreecam = Freecam.isEnabled();
        boolean isHoldingCommandStaff = false;

        // Check if player is holding a CommandStaffItem
        if (minecraft.player != null) {
            ItemStack itemStack = minecraft.player.getMainHandItem();
            isHoldingCommandStaff = !itemStack.isEmpty() && itemStack.getItem() instanceof CommandStaffItem;
        }

        // Only render formation mode display if freecam or holding CommandStaffItem
        if (!isFreecam && !isHoldingCommandStaff) {
            return;
        }

        int screenWidth = minecraft.getWindow().getGuiScaledWidth();

        boolean formationModeEnabled;
        Component displayComponent;

        // Freecam takes precedence, so when it is on, the hotkey state is shown even if a staff is
        // also held.
        if (isFreecam) {
            formationModeEnabled = HotKeyManager.getFormationMode();
            displayComponent = Component.translatable("hud.hyw.formation_mode.freecam");
        } else {
            formationModeEnabled = CommandStaffHandler.getInstance().isFormationMode();
            displayComponent = Component.translatable("hud.hyw.formation_mode.staff");
        }

        Component statusComponent;
        if (formationModeEnabled) {
            statusComponent = Component.translatable("hud.hyw.formation_mode.on")
                    .withStyle(ChatFormatting.GREEN);
        } else {
            statusComponent = Component.translatable("hud.hyw.formation_mode.off")
                    .withStyle(ChatFormatting.RED);
        }

        int totalWidth = minecraft.font.width(displayComponent) + minecraft.font.width(statusComponent);
        // The line is right-aligned: with a scaled width of 320 and text widths of 80 and 20, the
        // label starts at 320 - 100 - 5 = 215.
        int xPos = screenWidth - totalWidth - MARGIN_RIGHT;
        int yPos = MARGIN_TOP;

        guiGraphics.drawString(minecraft.font, displayComponent, xPos, yPos, 0xFFFFFF);
        // The status is drawn exactly where the label ends, so the two pieces form one
        // right-aligned line.
        guiGraphics.drawString(minecraft.font, statusComponent, xPos + minecraft.font.width(displayComponent), yPos, 0xFFFFFF);
    }
}
