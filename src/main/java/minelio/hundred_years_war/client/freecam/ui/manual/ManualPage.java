/*
 * Holds one page of manual text that is already wrapped into lines, plus the images placed on it,
 * and draws them at a given origin. Text lines stack downward one lineHeight apart from y. Every
 * image is drawn against the same x and y plus its own offsets, so where an image lands does not
 * depend on how many text lines come before it. Tooltips are drawn in a separate pass so the
 * caller can run it after other widgets.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;

import java.util.List;
public class ManualPage {
    private final List<FormattedCharSequence> wrappedContent;
    private final List<ManualImage> images;
    private final int contentHeight;
    private final int lineHeight;

    public ManualPage(List<FormattedCharSequence> wrappedContent, List<ManualImage> images, int lineHeight) {
        this.wrappedContent = wrappedContent;
        this.images = images;
        // Counts text lines only: 5 lines at a line height of 12 gives 60, and images add nothing
        // to this height.
        this.contentHeight = wrappedContent.size() * lineHeight;
        this.lineHeight = lineHeight;
    }

    public List<ManualImage> getImages() {
        return images;
    }

    public List<FormattedCharSequence> getWrappedContent() {
        return wrappedContent;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public void render(GuiGraphics guiGraphics, int x, int y, int textColor) {
        Font font = Minecraft.getInstance().font;
        
        int yOffset = y;
        for (FormattedCharSequence line : wrappedContent) {
            guiGraphics.drawString(font, line, x, yOffset, textColor, false);
            yOffset += lineHeight;
        }
        
        for (ManualImage image : images) {
            // Images get the page origin y, not the running yOffset; their own offsetY places them
            // on the page.
            image.render(guiGraphics, x, y);
        }
    }
    
    public void renderTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y) {
        for (ManualImage image : images) {
            image.renderTooltip(guiGraphics, mouseX, mouseY, x, y);
        }
    }
}
