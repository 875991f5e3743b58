/*
 * Draws a small button near the top-right corner of the HUD while Freecam is enabled, and opens
 * CustomUI when a click lands on it. render recomputes the button's position every frame and
 * stores it in static fields. handleClick tests clicks against those stored values, so hits line
 * up with whatever was last drawn. Both methods rescale raw mouse coordinates by the ratio of the
 * two window widths and heights before comparing. Before the UI opens, any selection in progress
 * in SelectionHandler is ended.
 */
package minelio.hundred_years_war.freecam.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import minelio.hundred_years_war.freecam.Freecam;
import minelio.hundred_years_war.freecam.selection.SelectionHandler;

/**
 * UI按钮覆盖层，在屏幕右上角显示一个打开UI的按钮
 */
@Environment(EnvType.CLIENT)
public class UIButtonOverlay {
    // 按钮状态
    private static boolean isHovered = false;
    /**
     * Written by render and read by handleClick; until render first runs they hold 0, so clicks
     * are tested against a button at the origin.
     */
    private static int lastButtonX;
    private static int lastButtonY;
    
    /**
     * 渲染UI按钮
     * @param guiGraphics GUI绘图上下文
     */
    public static void render(class_332 guiGraphics) {
        if (!Freecam.isEnabled()) {
            return;
        }
        
        class_310 minecraft = class_310.method_1551();
        int screenWidth = minecraft.method_22683().method_4486();
        
        // 计算按钮位置（右上角，避开F3信息）
        int buttonX = screenWidth - UIStyle.BUTTON_WIDTH - UIStyle.MARGIN_SMALL - 5;
        // The x position keeps the button 10 pixels in from the right edge. For example, a width
        // of 427 gives 427 - 60 - 5 - 5 = 357.
        int buttonY = 18; // 固定在Y坐标18
        lastButtonX = buttonX;
        lastButtonY = buttonY;
        
        // 检查鼠标是否悬停在按钮上
        double mouseX = minecraft.field_1729.method_1603() * minecraft.method_22683().method_4486() / minecraft.method_22683().method_4489();
        double mouseY = minecraft.field_1729.method_1604() * minecraft.method_22683().method_4502() / minecraft.method_22683().method_4506();
        // Edges are inclusive, so the hover area is 61x21 pixels; the value is recomputed every
        // frame and only picks the background colour.
        isHovered = mouseX >= buttonX && mouseX <= buttonX + UIStyle.BUTTON_WIDTH &&
                    mouseY >= buttonY && mouseY <= buttonY + UIStyle.BUTTON_HEIGHT;
        
        // 绘制按钮背景
        int bgColor = isHovered ? UIStyle.BUTTON_COLOR_HOVER : UIStyle.BUTTON_COLOR_NORMAL;
        // The background fills the full 60x20 rectangle first, and the four 1-pixel border strips
        // below are drawn on top of it.
        guiGraphics.method_25294(buttonX, buttonY, buttonX + UIStyle.BUTTON_WIDTH, buttonY + UIStyle.BUTTON_HEIGHT, bgColor);
        
        // 绘制按钮边框
        guiGraphics.method_25294(buttonX, buttonY, buttonX + UIStyle.BUTTON_WIDTH, buttonY + 1, UIStyle.BUTTON_BORDER_COLOR); // 上边
        guiGraphics.method_25294(buttonX, buttonY + UIStyle.BUTTON_HEIGHT - 1, buttonX + UIStyle.BUTTON_WIDTH, buttonY + UIStyle.BUTTON_HEIGHT, UIStyle.BUTTON_BORDER_COLOR); // 下边
        guiGraphics.method_25294(buttonX, buttonY, buttonX + 1, buttonY + UIStyle.BUTTON_HEIGHT, UIStyle.BUTTON_BORDER_COLOR); // 左边
        guiGraphics.method_25294(buttonX + UIStyle.BUTTON_WIDTH - 1, buttonY, buttonX + UIStyle.BUTTON_WIDTH, buttonY + UIStyle.BUTTON_HEIGHT, UIStyle.BUTTON_BORDER_COLOR); // 右边
        
        // 绘制按钮文本
        class_2561 text = class_2561.method_43471("ui.hundred_years_war.open");
        int textWidth = minecraft.field_1772.method_27525(text);
        // Centres the label horizontally: a 30-pixel text gives textX = buttonX + (60 - 30) / 2 =
        // buttonX + 15.
        int textX = buttonX + (UIStyle.BUTTON_WIDTH - textWidth) / 2;
        // Assumes an 8-pixel glyph height: (20 - 8) / 2 puts the text 6 pixels below the top edge.
        int textY = buttonY + (UIStyle.BUTTON_HEIGHT - 8) / 2;
        guiGraphics.method_27535(minecraft.field_1772, text, textX, textY, UIStyle.BUTTON_TEXT_COLOR);
    }
    
    /**
     * 处理鼠标点击事件
     * @param mouseX 鼠标X坐标
     * @param mouseY 鼠标Y坐标
     * @return 如果点击了按钮则返回true，否则返回false
     */
    public static boolean handleClick(double mouseX, double mouseY) {
        if (!Freecam.isEnabled()) {
            return false;
        }
        
        class_310 minecraft = class_310.method_1551();
        
        // 将鼠标坐标从物理像素转换为GUI缩放坐标
        double scaledMouseX = mouseX * minecraft.method_22683().method_4486() / minecraft.method_22683().method_4489();
        // Same scaling as in render; for example, a 1708-pixel-wide window with a scaled width of
        // 854 halves the x coordinate.
        double scaledMouseY = mouseY * minecraft.method_22683().method_4502() / minecraft.method_22683().method_4506();
        
        // 检查鼠标是否点击了按钮
        boolean buttonClicked = scaledMouseX >= lastButtonX && scaledMouseX <= lastButtonX + UIStyle.BUTTON_WIDTH &&
                                scaledMouseY >= lastButtonY && scaledMouseY <= lastButtonY + UIStyle.BUTTON_HEIGHT;
        
        if (buttonClicked) {
            // 在打开UI前结束选区模式
            SelectionHandler selectionHandler = SelectionHandler.getInstance();
            // The handler may be absent; only an active selection is ended before the screen
            // changes.
            if (selectionHandler != null && selectionHandler.isSelecting()) {
                selectionHandler.endSelection();
            }
            
            // 打开UI
            minecraft.method_1507(new CustomUI());
            // True tells the caller the click was used by the button; false leaves it for other
            // handling.
            return true;
        }
        
        return false;
    }
}
