/*
 * Draws a flat button made of a filled rectangle, a 1-pixel white border, an icon and an optional
 * label, and runs a caller-supplied OnPress callback when it is clicked. renderWidget repaints
 * everything each frame from the stored fields and works out hover itself from the mouse position.
 * A click reaches onClick, which hands this button to the callback. Narration uses the default
 * button text built from the message.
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
import net.minecraft.resources.ResourceLocation;

import com.mojang.blaze3d.systems.RenderSystem;


import org.jetbrains.annotations.NotNull;

public class IconButton extends AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    private final OnPress onPress;
    /**
     * Blitted with texture size equal to iconSize, so the whole image is drawn into an iconSize by
     * iconSize square.
     */
    private final ResourceLocation iconTexture;
    private final int iconSize;
    /**
     * When false, the label is skipped and the icon is centred horizontally instead of sitting 5
     * pixels in from the left edge.
     */
    private final boolean showText;

    public IconButton(int x, int y, int width, int height, Component message, OnPress onPress, ResourceLocation iconTexture, int iconSize, boolean showText) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.iconTexture = iconTexture;
        this.iconSize = iconSize;
        this.showText = showText;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Computed here from the mouse position, with inclusive edges, so a pointer at exactly x +
        // width still counts as hovered.
        boolean isHovered = mouseX >= this.getX() && mouseX <= this.getX() + this.width &&
                           mouseY >= this.getY() && mouseY <= this.getY() + this.height;

        int buttonColor = isHovered ? 0xFF3080FF : 0xFF1060D0;
        guiGraphics.fill(this.getX(), this.getY(), 
                                this.getX() + this.width, this.getY() + this.height, buttonColor);
        
        // The four 1-pixel strips (top, bottom, left, right) are drawn after the fill so the
        // border lies on top of it.
        guiGraphics.fill(this.getX(), this.getY(), 
                                this.getX() + this.width, this.getY() + 1, 0xFFFFFFFF);
        guiGraphics.fill(this.getX(), this.getY() + this.height - 1, 
                                this.getX() + this.width, this.getY() + this.height, 0xFFFFFFFF);
        guiGraphics.fill(this.getX(), this.getY(), 
                                this.getX() + 1, this.getY() + this.height, 0xFFFFFFFF);
        guiGraphics.fill(this.getX() + this.width - 1, this.getY(), 
                                this.getX() + this.width, this.getY() + this.height, 0xFFFFFFFF);

        // Example: with width 100 and iconSize 16 and no text, the offset is (100 - 16) / 2 = 42.
        // With text, the icon sits a fixed 5 pixels in.
        int iconX = this.getX() + (showText ? 5 : (this.width - iconSize) / 2);
        int iconY = this.getY() + (this.height - iconSize) / 2;
        // Blending is switched on so transparent icon pixels let the button colour show through.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        guiGraphics.blit(this.iconTexture, iconX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize);
        
        if (showText) {
            // The label starts 5 pixels past the icon's right edge, and nothing here limits it to
            // the button width.
            int textX = iconX + iconSize + 5;
            // 8 is taken as the text height for vertical centring, so a height of 20 gives an
            // offset of 6.
            int textY = this.getY() + (this.height - 8) / 2;
            guiGraphics.drawString(Minecraft.getInstance().font, this.getMessage(), textX, textY, 0xFFFFFFFF);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Passes this button itself, so one OnPress can serve several buttons and tell which one
        // fired.
        this.onPress.onPress(this);
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        this.defaultButtonNarrationText(narrationElementOutput);
    }

    @NotNull
    @Override
    public NarratableEntry.NarrationPriority narrationPriority() {
        return NarratableEntry.NarrationPriority.FOCUSED;
    }
    public interface OnPress {
        void onPress(IconButton button);
    }
}
