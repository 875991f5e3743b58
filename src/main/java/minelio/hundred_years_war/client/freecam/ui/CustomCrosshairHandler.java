package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;

/**
 * The RTS crosshair: a small cross at the cursor (at the screen centre while the view is being
 * turned, since the cursor is then grabbed). Its colour tells the armed command: red for attack,
 * white otherwise.
 */
public class CustomCrosshairHandler {
    /**
     * Created on the first getInstance call, without locking.
     */
    private static CustomCrosshairHandler instance;

    private static final int ARM_LENGTH = 4;
    private static final int GAP = 1;
    private static final int COLOR_DEFAULT = 0xFFFFFFFF;
    private static final int COLOR_ATTACK = 0xFFFF4040;

    public static CustomCrosshairHandler getInstance() {
        if (instance == null) {
            instance = new CustomCrosshairHandler();
        }
        return instance;
    }

    private CustomCrosshairHandler() {
    }

    /**
     * The crosshair colour for the command that is armed now.
     */
    public int getColor() {
        // The constant comes first, so a null active command gives white.
        return "attack".equals(HotKeyManager.getCurrentActive()) ? COLOR_ATTACK : COLOR_DEFAULT;
    }

    /**
     * Where the crosshair goes, in GUI-scaled coordinates: {x, y}.
     */
    public int[] getPosition() {
        Minecraft minecraft = Minecraft.getInstance();
        int guiWidth = minecraft.getWindow().getGuiScaledWidth();
        int guiHeight = minecraft.getWindow().getGuiScaledHeight();
        // A zero screen size would make the scale factors infinite, so it falls back to the
        // centre, just as rotation does.
        if (Freecam.isRotateCamera() || minecraft.getWindow().getScreenWidth() <= 0 || minecraft.getWindow().getScreenHeight() <= 0) {
            return new int[] {guiWidth / 2, guiHeight / 2};
        }
        // The mouse position is in window pixels; scaling by GUI size over window size maps it to
        // GUI pixels. A 1920-wide window at GUI width 960 maps x 1000 to 500.
        double scaleX = (double) guiWidth / minecraft.getWindow().getScreenWidth();
        double scaleY = (double) guiHeight / minecraft.getWindow().getScreenHeight();
        return new int[] {(int) (minecraft.mouseHandler.xpos() * scaleX), (int) (minecraft.mouseHandler.ypos() * scaleY)};
    }

    public void renderCustomCrosshair(GuiGraphics guiGraphics) {
        Minecraft minecraft = Minecraft.getInstance();
        // Hidden while any screen is open or the HUD is hidden with F1.
        if (minecraft.screen != null || minecraft.options.hideGui) {
            return;
        }
        int[] position = this.getPosition();
        int x = position[0];
        int y = position[1];
        int color = this.getColor();
        // Four arms around an empty centre pixel.
        guiGraphics.fill(x - GAP - ARM_LENGTH, y, x - GAP, y + 1, color);
        // With GAP 1 and ARM_LENGTH 4, the right arm covers x+2 to x+5 and the left arm x-5 to
        // x-2. This leaves the centre and its direct neighbours empty on every side.
        guiGraphics.fill(x + GAP + 1, y, x + GAP + 1 + ARM_LENGTH, y + 1, color);
        guiGraphics.fill(x, y - GAP - ARM_LENGTH, x + 1, y - GAP, color);
        guiGraphics.fill(x, y + GAP + 1, x + 1, y + GAP + 1 + ARM_LENGTH, color);
    }
}
