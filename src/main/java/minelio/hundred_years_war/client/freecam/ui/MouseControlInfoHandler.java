/*
 * Draws six right-aligned lines of mouse-control hints in the bottom-right corner of the screen at
 * 0.8 text scale. A single instance is created lazily, and renderMouseControlInfo is meant to be
 * called each frame. Each call reads the current bindings of the select-command and move-command
 * keys from HotKeyManager, shortens the standard left and right mouse button names to LMB and RMB,
 * and inserts them into translated templates. Widths are measured at the scaled size, so each
 * line's right edge sits PADDING pixels from the screen edge.
 */
package minelio.hundred_years_war.client.freecam.ui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;

/**
 * 鼠标控制信息处理类
 * 负责在Freecam模式下显示当前鼠标按键的实际按键名称和功能
 */
public class MouseControlInfoHandler {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MouseControlInfoHandler instance;

    private static final int PADDING = 5;

    /**
     * Unscaled line spacing; scaled by FONT_SCALE it becomes 9.6 pixels.
     */
    private static final int ITEM_HEIGHT = 12;

    private static final float FONT_SCALE = 0.8f;

    /**
     * 获取单例实例
     * @return MouseControlInfoHandler实例
     */
    public static MouseControlInfoHandler getInstance() {
        // Lazy creation: no instance exists until the first call.
        if (instance == null) {
            instance = new MouseControlInfoHandler();
        }
        return instance;
    }

    /**
     * 私有构造函数
     */
    private MouseControlInfoHandler() {
    }

    /**
     * 格式化按键名称
     * @param keyName 原始按键名称
     * @param isLeftMouse 是否为左键
     * @return 格式化后的按键名称
     */
    private String formatKeyName(String keyName, boolean isLeftMouse) {
        // Only the exact translation key or the English label, compared case-insensitively, is
        // shortened; any other binding, such as a keyboard key, passes through unchanged.
        if (isLeftMouse) {
            // The flag selects which button name is checked, so a right-button name passed with
            // true is returned as is.
            if (keyName.equals("button.mouse.left") || keyName.equalsIgnoreCase("Left Button")) {
                return "LMB";
            }
        } else {
            if (keyName.equals("button.mouse.right") || keyName.equalsIgnoreCase("Right Button")) {
                return "RMB";
            }
        }
        return keyName;
    }

    /**
     * 获取左键短按信息
     * @return 左键短按信息文本
     */
    private Component getLeftMouseShortInfo() {
        // Looked up on every call, so a rebinding shows up on the next frame.
        String leftKeyName = HotKeyManager.getSelectCommandKey().getTranslatedKeyMessage().getString();
        String formattedKeyName = formatKeyName(leftKeyName, true);
        // The formatted key name becomes the first argument of the translated template.
        return Component.translatable("control.hundred_years_war.left_mouse_short", formattedKeyName);
    }

    /**
     * 获取左键长按信息
     * @return 左键长按信息文本
     */
    private Component getLeftMouseLongInfo() {
        String leftKeyName = HotKeyManager.getSelectCommandKey().getTranslatedKeyMessage().getString();
        String formattedKeyName = formatKeyName(leftKeyName, true);
        return Component.translatable("control.hundred_years_war.left_mouse_long", formattedKeyName);
    }

    /**
     * 获取右键短按信息
     * @return 右键短按信息文本
     */
    private Component getRightMouseShortInfo() {
        // The right-button hints come from the move-command key and are checked against the
        // right-button names.
        String rightKeyName = HotKeyManager.getMoveCommandKey().getTranslatedKeyMessage().getString();
        String formattedKeyName = formatKeyName(rightKeyName, false);
        return Component.translatable("control.hundred_years_war.right_mouse_short", formattedKeyName);
    }

    /**
     * 获取右键长按信息
     * @return 右键长按信息文本
     */
    private Component getRightMouseLongInfo() {
        String rightKeyName = HotKeyManager.getMoveCommandKey().getTranslatedKeyMessage().getString();
        String formattedKeyName = formatKeyName(rightKeyName, false);
        return Component.translatable("control.hundred_years_war.right_mouse_long", formattedKeyName);
    }

    /**
     * 获取中键信息
     * @return 中键信息文本
     */
    private Component getMiddleMouseInfo() {
        // The middle-button and wheel hints use fixed texts with no key lookup.
        return Component.translatable("control.hundred_years_war.middle_mouse");
    }

    /**
     * 获取鼠标滚轮信息
     * @return 鼠标滚轮信息文本
     */
    private Component getMouseWheelInfo() {
        return Component.translatable("control.hundred_years_war.mouse_wheel");
    }

    /**
     * 绘制缩放后的字符串
     * @param guiGraphics GUI图形上下文
     * @param font 字体渲染器
     * @param text 要绘制的文本
     * @param x X坐标
     * @param y Y坐标
     * @param color 颜色
     */
    private void drawScaledString(GuiGraphics guiGraphics, Font font, Component text, float x, float y, int color) {
        PoseStack poseStack = guiGraphics.pose();
        // Push and pop confine the translate and scale to this one string, so later drawing is not
        // scaled.
        poseStack.pushPose();
        poseStack.translate(x, y, 0);
        // Because translate happens before scale, x and y stay in unscaled screen pixels while
        // only the text shrinks.
        poseStack.scale(FONT_SCALE, FONT_SCALE, 1.0f);

        UIStyle.drawString(guiGraphics, font, text, 0, 0, color);

        poseStack.popPose();
    }

    /**
     * 获取缩放后的文本宽度
     * @param font 字体渲染器
     * @param text 文本
     * @return 缩放后的宽度
     */
    private int getScaledWidth(Font font, Component text) {
        // Truncates toward zero, e.g. a 101 pixel wide text gives 80.8, which becomes 80.
        return (int)(font.width(text) * FONT_SCALE);
    }

    /**
     * 渲染鼠标控制信息
     * 在Freecam模式下，根据当前按键配置显示鼠标控制信息
     * @param guiGraphics GUI图形上下文
     */
    public void renderMouseControlInfo(GuiGraphics guiGraphics) {
        // 获取Minecraft实例以获取屏幕和字体信息
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        Font font = minecraft.font;

        // 计算起始Y坐标（底部位置）
        int totalItems = 6; // 总共6行文本
        float scaledItemHeight = ITEM_HEIGHT * FONT_SCALE;
        // Example: 6 * 9.6 = 57.6, truncated to 57, plus 10 for padding gives 67.
        int listHeight = (int)(totalItems * scaledItemHeight) + PADDING * 2;
        // On a 240 pixel tall screen, startY = 240 - 67 - 5 = 168, and the first line is drawn at
        // 173.
        int startY = screenHeight - listHeight - 5;

        // 从上到下排列按键信息，整体显示在屏幕右下角
        int yPos = startY + PADDING;

        // 第一行: 中键信息
        Component middleMouseInfo = getMiddleMouseInfo();
        // Right-aligned: x is the screen width minus PADDING minus the scaled text width.
        drawScaledString(guiGraphics, font, middleMouseInfo, screenWidth - PADDING - getScaledWidth(font, middleMouseInfo), yPos, 0xFFFFFF);
        // The compound assignment casts back to int, so yPos + 9.6 is truncated and each line
        // actually moves down 9 pixels.
        yPos += scaledItemHeight;

        // 第二行: 右键长按信息
        Component rightMouseLongInfo = getRightMouseLongInfo();
        drawScaledString(guiGraphics, font, rightMouseLongInfo, screenWidth - PADDING - getScaledWidth(font, rightMouseLongInfo), yPos, 0xFFFFFF);
        yPos += scaledItemHeight;

        // 第三行: 左键长按信息
        Component leftMouseLongInfo = getLeftMouseLongInfo();
        drawScaledString(guiGraphics, font, leftMouseLongInfo, screenWidth - PADDING - getScaledWidth(font, leftMouseLongInfo), yPos, 0xFFFFFF);
        yPos += scaledItemHeight;

        // 第四行: 右键短按信息
        Component rightMouseShortInfo = getRightMouseShortInfo();
        drawScaledString(guiGraphics, font, rightMouseShortInfo, screenWidth - PADDING - getScaledWidth(font, rightMouseShortInfo), yPos, 0xFFFFFF);
        yPos += scaledItemHeight;

        // 第五行: 左键短按信息
        Component leftMouseShortInfo = getLeftMouseShortInfo();
        drawScaledString(guiGraphics, font, leftMouseShortInfo, screenWidth - PADDING - getScaledWidth(font, leftMouseShortInfo), yPos, 0xFFFFFF);
        yPos += scaledItemHeight;

        // 第六行: 鼠标滚轮信息
        Component mouseWheelInfo = getMouseWheelInfo();
        // The last line needs no yPos advance.
        drawScaledString(guiGraphics, font, mouseWheelInfo, screenWidth - PADDING - getScaledWidth(font, mouseWheelInfo), yPos, 0xFFFFFF);
    }
}
