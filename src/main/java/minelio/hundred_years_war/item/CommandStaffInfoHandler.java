/*
 * Draws a seven-line, right-aligned list of control hints near the bottom-right of the screen
 * while the local player's main-hand item is a CommandStaffItem. renderCommandStaffInfo first
 * calls isHoldingCommandStaff. It then draws each hint through drawScaledString at 0.8 scale,
 * using getScaledWidth to right-align it. The hint text comes from seven private getters, each
 * returning text built by class_2561.method_43471 from a fixed key under
 * control.hundred_years_war.command_staff. A single lazily created instance is shared through
 * getInstance, and the class keeps no other state.
 */
package minelio.hundred_years_war.item;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

@Environment(EnvType.CLIENT)
public class CommandStaffInfoHandler {
    /**
     * Created on the first getInstance call and reused after that. Nothing resets it.
     */
    private static CommandStaffInfoHandler instance;

    /**
     * Gap in screen pixels kept from the right and bottom edges, and between the edge of the text
     * block and its first row.
     */
    private static final int PADDING = 5;
    /**
     * Unscaled row pitch. Multiplied by FONT_SCALE it gives 9.6, which the row steps truncate to
     * 9.
     */
    private static final int ITEM_HEIGHT = 12;
    /**
     * Applied both to the pose stack when drawing and to measured widths, so the right-alignment
     * uses the same size that is drawn.
     */
    private static final float FONT_SCALE = 0.8f;

    private CommandStaffInfoHandler() {}

    public static CommandStaffInfoHandler getInstance() {
        if (instance == null) instance = new CommandStaffInfoHandler();
        return instance;
    }

    /**
     * Each getter builds a fresh text object from its fixed key on every call, so nothing is
     * cached between frames.
     */
    private class_2561 getLeftClickInfo() {
        return class_2561.method_43471("control.hundred_years_war.command_staff.left_click");
    }

    private class_2561 getRightClickShortInfo() {
        return class_2561.method_43471("control.hundred_years_war.command_staff.right_click_short");
    }

    private class_2561 getRightClickLongInfo() {
        return class_2561.method_43471("control.hundred_years_war.command_staff.right_click_long");
    }

    private class_2561 getShiftRightClickShortInfo() {
        return class_2561.method_43471("control.hundred_years_war.command_staff.shift_right_click_short");
    }

    private class_2561 getShiftRightClickLongInfo() {
        return class_2561.method_43471("control.hundred_years_war.command_staff.shift_right_click_long");
    }

    private class_2561 getMiddleClickInfo() {
        return class_2561.method_43471("control.hundred_years_war.command_staff.middle_click");
    }

    private class_2561 getLookDownRightClickInfo() {
        return class_2561.method_43471("control.hundred_years_war.command_staff.look_down_right_click");
    }

    /**
     * Moves the origin to (x, y) before scaling, so the position stays in unscaled screen pixels
     * while only the glyphs shrink; drawing at 0, 0 then lands at x, y. The push at the start and
     * the pop at the end keep the translation and scale from carrying over to later draws on the
     * same guiGraphics.
     */
    private void drawScaledString(class_332 guiGraphics, class_327 font, class_2561 text, float x, float y, int color) {
        class_4587 poseStack = guiGraphics.method_51448();
        poseStack.method_22903();
        poseStack.method_46416(x, y, 0);
        poseStack.method_22905(FONT_SCALE, FONT_SCALE, 1.0f);
        guiGraphics.method_27535(font, text, 0, 0, color);
        poseStack.method_22909();
    }

    /**
     * Truncates toward zero. For example, a measured width of 101 gives (int) 80.8 = 80, so the
     * line starts at screenWidth - 5 - 80.
     */
    private int getScaledWidth(class_327 font, class_2561 text) {
        return (int)(font.method_27525(text) * FONT_SCALE);
    }

    public boolean isHoldingCommandStaff() {
        class_310 minecraft = class_310.method_1551();
        // Returns false while field_1724 is null, so the later calls on it are never reached then.
        if (minecraft.field_1724 == null) return false;
        class_1799 mainHandItem = minecraft.field_1724.method_6047();
        return !mainHandItem.method_7960() && mainHandItem.method_7909() instanceof CommandStaffItem;
    }

    public void renderCommandStaffInfo(class_332 guiGraphics) {
        // Checked on every call, so the overlay follows the held item without any stored flag.
        if (!isHoldingCommandStaff()) return;

        class_310 minecraft = class_310.method_1551();
        int screenWidth = minecraft.method_22683().method_4486();
        int screenHeight = minecraft.method_22683().method_4502();
        class_327 font = minecraft.field_1772;

        float scaledItemHeight = ITEM_HEIGHT * FONT_SCALE;
        int totalItems = 7;
        // With ITEM_HEIGHT 12 and FONT_SCALE 0.8 each row is 9.6 pixels, so totalHeight = (int)(7
        // * 9.6) + 10 = 67 + 10 = 77. totalItems has to match the seven rows drawn below.
        int totalHeight = (int)(totalItems * scaledItemHeight) + PADDING * 2;

        // Lines are right-aligned in the bottom-right corner of the screen
        int startY = screenHeight - totalHeight - PADDING;

        class_2561 leftClickText = getLeftClickInfo();
        // The first row sits PADDING below startY. With totalHeight 77 that is screenHeight - 82 +
        // 5 = screenHeight - 77. Each later row adds (int) 9.6 = 9, so the seventh row lands at
        // screenHeight - 23.
        int leftClickY = startY + PADDING;
        // Subtracting the scaled width from screenWidth - PADDING makes each line end at the right
        // margin. Every row uses the same 0xFFFFFF colour.
        drawScaledString(guiGraphics, font, leftClickText, screenWidth - PADDING - getScaledWidth(font, leftClickText), leftClickY, 0xFFFFFF);

        class_2561 rightClickShortText = getRightClickShortInfo();
        // Each row's y is chained from the previous row's y, so removing or reordering a block
        // shifts every row below it, and totalItems must change with it.
        int rightClickShortY = leftClickY + (int)scaledItemHeight;
        drawScaledString(guiGraphics, font, rightClickShortText, screenWidth - PADDING - getScaledWidth(font, rightClickShortText), rightClickShortY, 0xFFFFFF);

        class_2561 rightClickLongText = getRightClickLongInfo();
        int rightClickLongY = rightClickShortY + (int)scaledItemHeight;
        drawScaledString(guiGraphics, font, rightClickLongText, screenWidth - PADDING - getScaledWidth(font, rightClickLongText), rightClickLongY, 0xFFFFFF);

        class_2561 shiftRightClickShortText = getShiftRightClickShortInfo();
        int shiftRightClickShortY = rightClickLongY + (int)scaledItemHeight;
        drawScaledString(guiGraphics, font, shiftRightClickShortText, screenWidth - PADDING - getScaledWidth(font, shiftRightClickShortText), shiftRightClickShortY, 0xFFFFFF);

        class_2561 shiftRightClickLongText = getShiftRightClickLongInfo();
        int shiftRightClickLongY = shiftRightClickShortY + (int)scaledItemHeight;
        drawScaledString(guiGraphics, font, shiftRightClickLongText, screenWidth - PADDING - getScaledWidth(font, shiftRightClickLongText), shiftRightClickLongY, 0xFFFFFF);

        class_2561 middleClickText = getMiddleClickInfo();
        int middleClickY = shiftRightClickLongY + (int)scaledItemHeight;
        drawScaledString(guiGraphics, font, middleClickText, screenWidth - PADDING - getScaledWidth(font, middleClickText), middleClickY, 0xFFFFFF);

        class_2561 lookDownRightClickText = getLookDownRightClickInfo();
        int lookDownRightClickY = middleClickY + (int)scaledItemHeight;
        drawScaledString(guiGraphics, font, lookDownRightClickText, screenWidth - PADDING - getScaledWidth(font, lookDownRightClickText), lookDownRightClickY, 0xFFFFFF);
    }
}
