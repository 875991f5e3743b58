/*
 * Draws five right-aligned lines of mouse-control hints, scaled to 0.8, in the bottom-right corner
 * of the screen. It is a single instance created on the first getInstance call.
 * renderMouseControlInfo works out the block's position from the window size, then builds each
 * line from a translation key. Four lines carry the current name of HotKeyManager's select or move
 * key, shortened by formatKeyName. Each line is measured with getScaledWidth so that
 * drawScaledString can place its right edge at the same margin.
 */
package minelio.hundred_years_war.freecam.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

import minelio.hundred_years_war.freecam.config.keys.HotKeyManager;

@Environment(EnvType.CLIENT)
public class MouseControlInfoHandler {
    /**
     * Set on the first getInstance call; the private constructor leaves that call as the only way
     * to obtain the handler.
     */
    private static MouseControlInfoHandler instance;
    
    // UI相关常量
    private static final int PADDING = 5;
    /**
     * Unscaled row step; the layout multiplies it by FONT_SCALE (12 × 0.8 = 9.6), and row offsets
     * truncate that to 9.
     */
    private static final int ITEM_HEIGHT = 12;
    /**
     * Used both when drawing and when measuring, so the right-alignment offset matches the size
     * actually drawn.
     */
    private static final float FONT_SCALE = 0.8f;
    
    private MouseControlInfoHandler() {
    }
    
    public static MouseControlInfoHandler getInstance() {
        if (instance == null) {
            instance = new MouseControlInfoHandler();
        }
        return instance;
    }
    
    /**
     * 格式化键名称为简短形式
     * @param keyName 原始键名称
     * @param isLeftMouse 是否为左鼠标按钮
     * @return 格式化后的键名称
     */
    private String formatKeyName(String keyName, boolean isLeftMouse) {
        // Only an exact raw name or a case-insensitive "Left Button"/"Right Button" is shortened,
        // and only for the button the flag selects. For example, "Right Button" with isLeftMouse
        // true comes back unchanged, as does any keyboard binding.
        if (isLeftMouse) {
            // 检查是否包含 "button.mouse.left" 或类似文本
            if (keyName.equals("button.mouse.left") || keyName.equalsIgnoreCase("Left Button")) {
                return "LMB";
            }
        } else {
            // 检查是否包含 "button.mouse.right" 或类似文本
            if (keyName.equals("button.mouse.right") || keyName.equalsIgnoreCase("Right Button")) {
                return "RMB";
            }
        }
        return keyName;
    }
    
    /**
     * 获取左键短期信息
     */
    private class_2561 getLeftMouseShortInfo() {
        // The binding is read again on every call, so a rebound select key shows up in the next
        // frame drawn.
        String leftKeyName = HotKeyManager.getSelectCommandKey().method_16007().getString();
        String formattedKeyName = formatKeyName(leftKeyName, true);
        return class_2561.method_43469("control.hundred_years_war.left_mouse_short", new Object[]{formattedKeyName});
    }
    
    /**
     * 获取左键长期信息
     */
    private class_2561 getLeftMouseLongInfo() {
        String leftKeyName = HotKeyManager.getSelectCommandKey().method_16007().getString();
        String formattedKeyName = formatKeyName(leftKeyName, true);
        return class_2561.method_43469("control.hundred_years_war.left_mouse_long", new Object[]{formattedKeyName});
    }
    
    /**
     * 获取右键短期信息
     */
    private class_2561 getRightMouseShortInfo() {
        // Right-button lines read the move command key instead of the select key.
        String rightKeyName = HotKeyManager.getMoveCommandKey().method_16007().getString();
        String formattedKeyName = formatKeyName(rightKeyName, false);
        return class_2561.method_43469("control.hundred_years_war.right_mouse_short", new Object[]{formattedKeyName});
    }
    
    /**
     * 获取右键长期信息
     */
    private class_2561 getRightMouseLongInfo() {
        String rightKeyName = HotKeyManager.getMoveCommandKey().method_16007().getString();
        String formattedKeyName = formatKeyName(rightKeyName, false);
        return class_2561.method_43469("control.hundred_years_war.right_mouse_long", new Object[]{formattedKeyName});
    }
    
    /**
     * 获取鼠标滚轮信息
     */
    private class_2561 getMouseWheelInfo() {
        // The wheel line takes no key name, so its text comes from the translation key alone.
        return class_2561.method_43471("control.hundred_years_war.mouse_wheel");
    }
    
    /**
     * 绘制缩放后的文本
     * @param guiGraphics GUI图形上下文
     * @param font 字体
     * @param text 文本内容
     * @param x X坐标
     * @param y Y坐标
     * @param color 颜色
     */
    private void drawScaledString(class_332 guiGraphics, class_327 font, class_2561 text, float x, float y, int color) {
        // The pose stack is pushed before translating and scaling and popped afterwards, so the
        // transform does not affect later drawing on the same context.
        class_4587 poseStack = guiGraphics.method_51448();
        poseStack.method_22903();
        // The translation comes before the scale, so x and y stay in unscaled screen units while
        // only the glyphs shrink; the text itself is drawn at the transformed origin.
        poseStack.method_46416(x, y, 0.0f);
        poseStack.method_22905(FONT_SCALE, FONT_SCALE, 1.0f);
        guiGraphics.method_27535(font, text, 0, 0, color);
        poseStack.method_22909();
    }
    
    /**
     * 获取文本宽度
     * @param font 字体
     * @param text 文本内容
     * @return 缩放后的文本宽度
     */
    private int getScaledWidth(class_327 font, class_2561 text) {
        // The cast truncates. A 101-pixel text gives 80.8 → 80, so a right-aligned line can
        // overhang the margin by less than one pixel.
        return (int)(font.method_27525(text) * FONT_SCALE);
    }
    
    /**
     * 渲染屏幕右侧的鼠标控制信息
     * @param guiGraphics GUI图形上下文
     */
    public void renderMouseControlInfo(class_332 guiGraphics) {
        class_310 minecraft = class_310.method_1551();
        int screenWidth = minecraft.method_22683().method_4486();
        int screenHeight = minecraft.method_22683().method_4502();
        
        // 获取字体
        class_327 font = minecraft.field_1772;
        
        // 计算列表总高度 (5行信息 * 缩放后的行高)
        float scaledItemHeight = ITEM_HEIGHT * FONT_SCALE;
        // 9.6 × 5 = 48, plus 10 gives 58. With a 240-high window, startY = 240 − 58 − 5 = 177.
        int listHeight = (int)(scaledItemHeight * 5) + 10;
        
        // 计算屏幕右侧底部位置
        int startY = screenHeight - listHeight - PADDING;
        
        // 渲染右键长期信息
        class_2561 rightMouseLongText = getRightMouseLongInfo();
        // Half of the 10 extra pixels sits above the first row. Continuing the example, the rows
        // land at 182, 191, 200, 209 and 218, because each step adds the truncated 9.
        int rightMouseLongY = startY + 5;
        // The x value puts each line's right edge PADDING pixels from the screen edge. For
        // example, on a 320-wide screen a line with scaled width 80 starts at 235.
        drawScaledString(guiGraphics, font, rightMouseLongText, 
                         screenWidth - PADDING - getScaledWidth(font, rightMouseLongText), 
                         rightMouseLongY, 
                         0xFFFFFF);
        
        // 渲染左键长期信息
        class_2561 leftMouseLongText = getLeftMouseLongInfo();
        // Rows run top to bottom as right long, left long, right short, left short, then wheel;
        // each adds the same truncated step to the row before it.
        int leftMouseLongY = rightMouseLongY + (int)scaledItemHeight;
        drawScaledString(guiGraphics, font, leftMouseLongText, 
                         screenWidth - PADDING - getScaledWidth(font, leftMouseLongText), 
                         leftMouseLongY, 
                         0xFFFFFF);
        
        // 渲染右键短期信息
        class_2561 rightMouseShortText = getRightMouseShortInfo();
        int rightMouseShortY = leftMouseLongY + (int)scaledItemHeight;
        drawScaledString(guiGraphics, font, rightMouseShortText, 
                         screenWidth - PADDING - getScaledWidth(font, rightMouseShortText), 
                         rightMouseShortY, 
                         0xFFFFFF);
        
        // 渲染左键短期信息
        class_2561 leftMouseShortText = getLeftMouseShortInfo();
        int leftMouseShortY = rightMouseShortY + (int)scaledItemHeight;
        drawScaledString(guiGraphics, font, leftMouseShortText, 
                         screenWidth - PADDING - getScaledWidth(font, leftMouseShortText), 
                         leftMouseShortY, 
                         0xFFFFFF);
        
        // 渲染鼠标滚轮信息
        class_2561 mouseWheelText = getMouseWheelInfo();
        int mouseWheelY = leftMouseShortY + (int)scaledItemHeight;
        drawScaledString(guiGraphics, font, mouseWheelText, 
                         screenWidth - PADDING - getScaledWidth(font, mouseWheelText), 
                         mouseWheelY, 
                         0xFFFFFF);
    }
}
