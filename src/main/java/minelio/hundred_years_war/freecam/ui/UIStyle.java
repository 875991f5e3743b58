/*
 * Holds the shared colours, sizes and spacing used by the freecam screens and the HUD overlay.
 * Colours are packed ints in which the top byte is alpha, for example 0xC0 for the partly
 * transparent window background.
 */
package minelio.hundred_years_war.freecam.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 现代简约风格UI样式类
 */
@Environment(EnvType.CLIENT)
public class UIStyle {
    // 按钮颜色
    public static final int BUTTON_COLOR_NORMAL = 0xFF1060D0;    // 正常状态背景
    public static final int BUTTON_COLOR_HOVER = 0xFF3080FF;     // 悬停状态背景
    public static final int BUTTON_BORDER_COLOR = 0xFFFFFFFF;    // 正常状态边框
    public static final int BUTTON_TEXT_COLOR = 0xFFFFFFFF;      // 按钮文字颜色
    
    // 窗口颜色
    public static final int WINDOW_BACKGROUND_COLOR = 0xC0000000; // 窗口背景色
    public static final int WINDOW_BORDER_COLOR = 0xFFFFFFFF;     // 窗口边框色
    public static final int WINDOW_TITLE_COLOR = 0xFFFFFF;      // 窗口标题文字色
    public static final int WINDOW_TEXT_COLOR = 0xFFFFFF;       // 窗口文本色
    
    // 按钮尺寸
    public static final int BUTTON_WIDTH = 60;
    /**
     * UIButtonOverlay uses these for both drawing and hit testing, so changing them moves the
     * clickable area with the drawn button.
     */
    public static final int BUTTON_HEIGHT = 20;
    
    // 间距
    public static final int MARGIN_SMALL = 5;
    /**
     * Only MARGIN_SMALL feeds into UIButtonOverlay's right-edge position.
     */
    public static final int MARGIN_MEDIUM = 10;
    public static final int MARGIN_LARGE = 20;
}
