package minelio.hundred_years_war.client.freecam.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.config.ModBindings;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;

/**
 * In RTS mode, shows how to leave the mode (top middle of the screen) and the list of RTS hotkeys
 * with their bound keys (left side, under the selection HUD).
 */
public class HotKeyInfoHandler {
    /**
     * Created on the first getInstance call, without locking.
     */
    private static HotKeyInfoHandler instance;

    private static final int PADDING = 5;
    private static final int ITEM_HEIGHT = 12;
    private static final int HINT_TOP = 5;

    public static HotKeyInfoHandler getInstance() {
        if (instance == null) {
            instance = new HotKeyInfoHandler();
        }
        return instance;
    }

    private HotKeyInfoHandler() {
    }

    /**
     * The hint line: which key leaves RTS mode.
     */
    public Component getToggleHint() {
        // The key name is read on every call, so a rebind shows up at the next frame.
        return Component.translatable("hint.hundred_years_war.rts_toggle", keyName(ModBindings.KEY_TOGGLE.getKeyMapping()));
    }

    /**
     * Draws the toggle hint, centred at the top of the screen.
     */
    public void renderToggleHint(GuiGraphics guiGraphics) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        Component hint = this.getToggleHint();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int textWidth = font.width(hint);
        // Centred horizontally: on a 320-wide GUI with 100-pixel text, x is 110.
        int x = (screenWidth - textWidth) / 2;
        // The backing box reaches PADDING past each side of the text and 2 pixels above and below
        // it. With a 9-pixel line height it spans y 3 to 16.
        guiGraphics.fill(x - PADDING, HINT_TOP - 2, x + textWidth + PADDING, HINT_TOP + font.lineHeight + 2, 0x80000000);
        UIStyle.drawString(guiGraphics, font, hint, x, HINT_TOP, 0xFFFFFF);
    }

    /**
     * The hotkey lines, in the order they are shown; modes that are on are marked.
     */
    public List<Component> getHotKeyLines() {
        // The order here is the display order. Toggle lines show the current on/off state, which
        // is read again on every call.
        List<Component> lines = new ArrayList<>();
        lines.add(line("action.hundred_years_war.attack", HotKeyManager.getAttackCommandKey()));
        lines.add(line("action.hundred_years_war.cancel", HotKeyManager.getCancelCommandKey()));
        lines.add(line("action.hundred_years_war.hold", HotKeyManager.getHoldCommandKey()));
        lines.add(toggleLine("action.hundred_years_war.patrol", HotKeyManager.getPatrolToggleKey(), HotKeyManager.isPatrolMode()));
        lines.add(toggleLine("action.hundred_years_war.queue", HotKeyManager.getQueueModeCommandKey(), HotKeyManager.isQueueMode()));
        lines.add(toggleLine("action.hundred_years_war.siege", HotKeyManager.getSiegeModeToggleKey(), HotKeyManager.isSiegeMode()));
        lines.add(line("action.hundred_years_war.formation", HotKeyManager.getFormationToggleKey()));
        lines.add(line("action.hundred_years_war.formation_facing", HotKeyManager.getFormationFacingKey()));
        lines.add(line("action.hundred_years_war.command_wheel", HotKeyManager.getCommandWheelKey()));
        lines.add(line("action.hundred_years_war.select_all", HotKeyManager.getSelectAllUnitsKey()));
        lines.add(line("action.hundred_years_war.build_mode", HotKeyManager.getBuildModeToggleKey()));
        lines.add(line("action.hundred_years_war.key_hints", HotKeyManager.getRtsKeyHintsToggleKey()));
        return lines;
    }

    /**
     * Draws the hotkey list down the left side, below the selection HUD's usual place.
     */
    public void renderHotKeyInfo(GuiGraphics guiGraphics) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        List<Component> lines = this.getHotKeyLines();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        // Twelve lines of 12 pixels plus 10 of padding make 154. On a 240-high GUI the list starts
        // at y 43; on a short screen it is held at PADDING.
        int listHeight = lines.size() * ITEM_HEIGHT + PADDING * 2;
        // Centred vertically on the left edge.
        int startY = Math.max(PADDING, (screenHeight - listHeight) / 2);
        for (int i = 0; i < lines.size(); i++) {
            // Text starts PADDING below startY and PADDING from the left edge.
            UIStyle.drawString(guiGraphics, font, lines.get(i), PADDING, startY + PADDING + i * ITEM_HEIGHT, 0xFFFFFF);
        }
    }

    /**
     * The basic format gets the action name and the key name. The toggle format gets the on/off
     * word as a third argument.
     */
    private static Component line(String actionKey, KeyMapping keyMapping) {
        return Component.translatable("action.hundred_years_war.format.basic", Component.translatable(actionKey), keyName(keyMapping));
    }

    private static Component toggleLine(String actionKey, KeyMapping keyMapping, boolean on) {
        return Component.translatable("action.hundred_years_war.format.toggle", Component.translatable(actionKey), keyName(keyMapping),
                Component.translatable(on ? "msg.hyw.true" : "msg.hyw.false"));
    }

    private static String keyName(KeyMapping keyMapping) {
        // A missing mapping shows an empty key name instead of failing.
        return keyMapping != null ? keyMapping.getTranslatedKeyMessage().getString() : "";
    }
}
