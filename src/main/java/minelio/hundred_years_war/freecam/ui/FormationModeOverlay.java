package minelio.hundred_years_war.freecam.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.item.CommandStaffHandler;
import minelio.hundred_years_war.item.CommandStaffItem;

/**
 * Client-only HUD line in the top-right corner showing whether formation mode is on, either for
 * freecam or for a held command staff.
 */
@Environment(value = EnvType.CLIENT)
public class FormationModeOverlay {
    private static final int MARGIN_RIGHT = 5;
    private static final int MARGIN_TOP = 5;
    
    /**
     * Render the formation mode indicator on the heads-up display.
     * 
     * @param guiGraphics The drawing context used to render the overlay
     */
    public static void render(class_332 guiGraphics) {
        class_310 minecraft = class_310.method_1551();
        boolean isFreecamActive = Freecam.isEnabled();
        
        // Check if player is holding a command staff in hand
        boolean holdingCommandStaff = false;
        
        // With no player present the staff check is skipped, so only freecam can show the overlay.
        if (minecraft.field_1724 != null) {
            class_1799 mainHandItem = minecraft.field_1724.method_6047();
            // The stack is checked for emptiness before its item type is tested.
            holdingCommandStaff = !mainHandItem.method_7960() && mainHandItem.method_7909() instanceof CommandStaffItem;
        }
        
        // Only display the HUD when freecam is active or a command staff is held
        if (!isFreecamActive && !holdingCommandStaff) {
            return;
        }
        
        int width = minecraft.method_22683().method_4486();
        boolean formationModeEnabled;
        class_2561 modeText;
        
        // When freecam is active and a staff is also held, the freecam setting and label win.
        if (isFreecamActive) {
            // Use freecam's formation mode setting
            formationModeEnabled = HotKeyManager.getFormationMode();
            modeText = class_2561.method_43471("hud.hyw.formation_mode.freecam");
        } else {
            // Use command staff's formation mode setting
            formationModeEnabled = CommandStaffHandler.getInstance().isFormationMode();
            modeText = class_2561.method_43471("hud.hyw.formation_mode.staff");
        }
        
        // Create status text with appropriate styling based on current mode
        class_2561 statusText;
        if (formationModeEnabled) {
            statusText = class_2561.method_43471("hud.hyw.formation_mode.on")
                .method_27692(class_124.field_1060);
        } else {
            statusText = class_2561.method_43471("hud.hyw.formation_mode.off")
                .method_27692(class_124.field_1061);
        }
        
        // Both parts are measured so the pair ends MARGIN_RIGHT pixels from the right edge: screen
        // width 320 and text 100 wide give x = 215.
        int textWidth = minecraft.field_1772.method_27525(modeText) + minecraft.field_1772.method_27525(statusText);
        int x = width - textWidth - MARGIN_RIGHT;
        
        guiGraphics.method_27535(minecraft.field_1772, modeText, x, MARGIN_TOP, 0xFFFFFF);
        // The status starts exactly where the mode label ends, so the two read as one line.
        guiGraphics.method_27535(minecraft.field_1772, statusText, x + minecraft.field_1772.method_27525(modeText), MARGIN_TOP, 0xFFFFFF);
    }
}
