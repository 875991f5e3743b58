/*
 * Draws and hit-tests a single "open" button in the top-right corner while Freecam is enabled;
 * pressing it ends any active selection in SelectionHandler and opens CustomUI. render and
 * handleClick each recompute the button's position from the current scaled width and convert raw
 * window mouse coordinates into GUI-scaled ones. They share one lazily built static Button, so
 * drawing and clicking use the same widget.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;

/**
 * 右上角UI按钮覆盖层
 * 在自由视角模式下显示"打开UI"按钮
 */
public class UIButtonOverlay {
    private static Button overlayButton;
    private static final int BUTTON_Y = 8; // 按钮Y坐标
    
    /**
     * 在右上角渲染"打开UI"按钮
     */
    public static void render(GuiGraphics guiGraphics) {
        if (!Freecam.isEnabled()) return;
        
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int buttonWidth = 60;
        // The 60 px width plus two 5 px margins puts the button 10 px from the right edge. For
        // example, a scaled width of 427 gives x = 357, so the button spans 357 to 417.
        int buttonX = screenWidth - buttonWidth - 5 - 5; // 距右边缘10像素
        int buttonY = BUTTON_Y; // 固定在顶部

        // 将窗口坐标换算为GUI缩放坐标
        double mouseXScaled = minecraft.mouseHandler.xpos() * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
        double mouseYScaled = minecraft.mouseHandler.ypos() * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();

        // 创建或更新按钮
        Button button = getOverlayButton();
        button.setX(buttonX);
        button.setY(buttonY);
        button.render(guiGraphics, (int)mouseXScaled, (int)mouseYScaled, 0);
    }
    
    /**
     * 处理按钮点击
     * @return 如果点击了按钮返回true
     */
    public static boolean handleClick(double mouseX, double mouseY) {
        if (!Freecam.isEnabled()) return false;
        
        Minecraft minecraft = Minecraft.getInstance();
        double mouseXScaled = mouseX * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
        double mouseYScaled = mouseY * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
        
        Button button = getOverlayButton();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int buttonX = screenWidth - 60 - 5 - 5; // 距右边缘10像素
        // The position is set again here so the hit test matches the current screen size even if
        // render has not run since a resize.
        button.setX(buttonX);
        button.setY(BUTTON_Y);
        
        // The click is always tested as button 0, the left button; a hit runs the button's press
        // action and tells the caller the click was used.
        if (button.mouseClicked(mouseXScaled, mouseYScaled, 0)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * 获取或创建按钮实例
     */
    private static Button getOverlayButton() {
        // The button is built on first use and rebuilt if its size is no longer 60x20; otherwise
        // the same instance is reused across frames.
        if (overlayButton == null || overlayButton.getWidth() != 60 || overlayButton.getHeight() != 20) {
            overlayButton = Button.builder(
                Component.translatable("ui.hundred_years_war.open"),
                btn -> {
                    // 退出选择模式
                    SelectionHandler selectionHandler = SelectionHandler.getInstance();
                    if (selectionHandler != null && selectionHandler.isSelecting()) {
                        selectionHandler.endSelection();
                    }
                    
                    // 打开 CustomUI
                    Minecraft.getInstance().setScreen(new CustomUI());
                }
            ).size(60, 20).build();
        }
        return overlayButton;
    }
}
