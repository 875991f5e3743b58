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

/**
 * Top-right HUD line showing whether formation mode is on. It is drawn only in freecam or while
 * holding a CommandStaffItem.
 */
public class FormationModeOverlay {
    private static final int MARGIN_RIGHT = 5;
    private static final int MARGIN_TOP = 5;

    public static void render(GuiGraphics guiGraphics) {
        Minecraft minecraft = Minecraft.m_91087_();
        boolean isFreecam = Freecam.isEnabled();
        boolean isHoldingCommandStaff = false;

        // Check if player is holding a CommandStaffItem
        if (minecraft.f_91074_ != null) {
            ItemStack itemStack = minecraft.f_91074_.m_21205_();
            isHoldingCommandStaff = !itemStack.m_41619_() && itemStack.m_41720_() instanceof CommandStaffItem;
        }

        // Only render formation mode display if freecam or holding CommandStaffItem
        if (!isFreecam && !isHoldingCommandStaff) {
            return;
        }

        int screenWidth = minecraft.m_91268_().m_85445_();

        boolean formationModeEnabled;
        Component displayComponent;

        // Freecam takes precedence when both apply, so the label and the flag come from
        // HotKeyManager rather than the staff handler.
        if (isFreecam) {
            formationModeEnabled = HotKeyManager.getFormationMode();
            displayComponent = Component.m_237115_("hud.hyw.formation_mode.freecam");
        } else {
            formationModeEnabled = CommandStaffHandler.getInstance().isFormationMode();
            displayComponent = Component.m_237115_("hud.hyw.formation_mode.staff");
        }

        Component statusComponent;
        if (formationModeEnabled) {
            statusComponent = Component.m_237115_("hud.hyw.formation_mode.on")
                    .m_130940_(ChatFormatting.GREEN);
        } else {
            statusComponent = Component.m_237115_("hud.hyw.formation_mode.off")
                    .m_130940_(ChatFormatting.RED);
        }

        // Right-aligns label and status together. On a 320-wide screen with a 60-pixel label and a
        // 20-pixel status, xPos = 320 - 80 - 5 = 235.
        int totalWidth = minecraft.f_91062_.m_92852_(displayComponent) + minecraft.f_91062_.m_92852_(statusComponent);
        int xPos = screenWidth - totalWidth - MARGIN_RIGHT;
        int yPos = MARGIN_TOP;

        guiGraphics.m_280430_(minecraft.f_91062_, displayComponent, xPos, yPos, 0xFFFFFF);
        // The status starts where the label ends, and its green or red style overrides the white
        // default.
        guiGraphics.m_280430_(minecraft.f_91062_, statusComponent, xPos + minecraft.f_91062_.m_92852_(displayComponent), yPos, 0xFFFFFF);
    }
}
