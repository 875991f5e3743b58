/*
 * Draws a flat rectangular button with a one-pixel border and a centered label, and passes clicks
 * to the OnPress callback given at construction. renderWidget reads the three color fields on
 * every frame, so a setColor call shows on the next render.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.components.Renderable;


import org.jetbrains.annotations.NotNull;
public class CustomButton extends AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    private final OnPress onPress;
    private int normalColor = 0xFF1060D0;
    private int hoverColor = 0xFF3080FF;
    private int borderColor = 0xFFFFFFFF;
    
    public CustomButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }
    
    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Hover is tested here from the mouse coordinates with inclusive edges, so the point at
        // getX() + width still counts as inside even though the fill stops one pixel short of it.
        boolean isHovered = mouseX >= getX() && mouseX <= getX() + width && mouseY >= getY() && mouseY <= getY() + height;
        int buttonColor = isHovered ? hoverColor : normalColor;
        
        // 绘制按钮背景
        guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, buttonColor);
        
        // 绘制按钮边框
        guiGraphics.fill(getX(), getY(), getX() + width, getY() + 1, borderColor);
        // Each border edge is a one-pixel strip drawn inside the widget rectangle over the
        // background, so the border never enlarges the button.
        guiGraphics.fill(getX(), getY() + height - 1, getX() + width, getY() + height, borderColor);
        guiGraphics.fill(getX(), getY(), getX() + 1, getY() + height, borderColor);
        guiGraphics.fill(getX() + width - 1, getY(), getX() + width, getY() + height, borderColor);
        
        // 计算文本宽度并居中绘制
        int textWidth = Minecraft.getInstance().font.width(getMessage());
        // Centering example: width 100 and a 40-pixel label give an x offset of 30, and height 20
        // gives a y offset of (20 - 8) / 2 = 6, treating text as 8 pixels tall. A label wider than
        // the button gets a negative offset and spills past both sides.
        guiGraphics.drawString(
                Minecraft.getInstance().font,
                getMessage(),
                getX() + (width - textWidth) / 2,
                getY() + (height - 8) / 2,
                0xFFFFFFFF
        );
    }
    
    @Override
    public void onClick(double mouseX, double mouseY) {
        // The coordinates are ignored here, because the AbstractWidget click handling that calls
        // onClick has already decided that the click landed on this button.
        onPress.onPress(this);
    }
    
    @Override
    public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        // 简单实现，使用默认的方式
        this.defaultButtonNarrationText(narrationElementOutput);
    }
    
    @NotNull
    @Override
    public NarratableEntry.NarrationPriority narrationPriority() {
        return NarratableEntry.NarrationPriority.FOCUSED;
    }
    
    public void setColor(int normalColor, int hoverColor, int borderColor) {
        this.normalColor = normalColor;
        this.hoverColor = hoverColor;
        this.borderColor = borderColor;
    }
    /**
     * The callback receives the pressed button, so one handler can serve several buttons.
     */
    public interface OnPress {
        void onPress(CustomButton button);
    }
}
