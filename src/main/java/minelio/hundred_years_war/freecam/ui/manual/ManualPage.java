package minelio.hundred_years_war.freecam.ui.manual;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class ManualPage {
    /**
     * Holds one page of already wrapped text lines plus the images shown on it.
     */
    private final List<class_5481> wrappedContent;
    private final List<ManualImage> images;
    private final int contentHeight;
    private final int lineHeight;

    public ManualPage(List<class_5481> wrappedContent, List<ManualImage> images, int lineHeight) {
        this.wrappedContent = wrappedContent;
        this.images = images;
        // Height counts text lines only; image heights are not included.
        this.contentHeight = wrappedContent.size() * lineHeight;
        this.lineHeight = lineHeight;
    }

    public List<ManualImage> getImages() {
        return images;
    }

    public List<class_5481> getWrappedContent() {
        return wrappedContent;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public void render(class_332 guiGraphics, int x, int y, int textColor) {
        class_327 font = class_310.method_1551().field_1772;
        
        int yOffset = y;
        for (class_5481 line : wrappedContent) {
            guiGraphics.method_51430(font, line, x, yOffset, textColor, false);
            yOffset += lineHeight;
        }
        
        for (ManualImage image : images) {
            // Images are drawn relative to the page top, not after the text, so their own offsets
            // decide where they sit.
            image.render(guiGraphics, x, y);
        }
    }
    
    public void renderTooltips(class_332 guiGraphics, int mouseX, int mouseY, int x, int y) {
        for (ManualImage image : images) {
            image.renderTooltip(guiGraphics, mouseX, mouseY, x, y);
        }
    }
}
