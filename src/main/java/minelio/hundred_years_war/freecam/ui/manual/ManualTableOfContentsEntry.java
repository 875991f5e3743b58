/*
 * One clickable row in the table of contents list. Each render records whether the row is hovered,
 * and the click handler checks that flag. A hovered title wider than the row scrolls left by one
 * pixel at most every 30 ms, and a second copy is drawn after a gap so the text wraps around. The
 * row holds no child widgets, so both child lists it reports are empty.
 */
package minelio.hundred_years_war.freecam.ui.manual;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_6379;

import org.jetbrains.annotations.NotNull;

@Environment(EnvType.CLIENT)
public class ManualTableOfContentsEntry extends class_4265.class_4266<ManualTableOfContentsEntry> {
    private final class_2561 title;
    private final TableOfContentsWidget parent;
    private final List<class_364> children = new ArrayList<>();
    private final class_310 minecraft;
    private final Runnable onClick;
    /**
     * Taken from the most recent render, so a click only counts on a row that was hovered when it
     * was last drawn.
     */
    private boolean isHovered = false;

    private int scrollOffset = 0;
    private long lastScrollTime = 0;
    private static final int SCROLL_INTERVAL_MS = 30;
    /**
     * Gap in pixels between the end of the title and its repeated copy.
     */
    private static final int SCROLL_PADDING = 10;

    public ManualTableOfContentsEntry(class_2561 title, TableOfContentsWidget parent, Runnable onClick) {
        this.title = title;
        this.parent = parent;
        this.onClick = onClick;
        this.minecraft = class_310.method_1551();
    }

    @Override
    public void method_25343(class_332 guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTick) {
        this.isHovered = isHovered;

        // Text color
        int textColor = isHovered ? 0xFFFFFF : 0xDDDDDD;

        int textWidth = this.minecraft.field_1772.method_27525(title);
        // Leaves 5 pixels of inset on each side of the title.
        int availableTextWidth = width - 10;

        // Render hover background
        if (isHovered) {
            guiGraphics.method_25294(left, top, left + width, top + height, 0x40FFFFFF);
        }

        // Centers text that is taken as 8 pixels tall: in a 20 pixel row the text starts 6 pixels
        // below top.
        int textY = top + (height - 8) / 2;

        // Scrolling logic for long text
        if (isHovered && textWidth > availableTextWidth) {
            long currentTime = System.currentTimeMillis();
            // Throttled by wall-clock time, so the scroll advances at most one pixel per 30 ms,
            // about 33 pixels a second, whatever the frame rate.
            if (currentTime - lastScrollTime >= SCROLL_INTERVAL_MS) {
                lastScrollTime = currentTime;
                scrollOffset += 1;

                // Reset scroll when at the end
                int totalScrollWidth = textWidth + SCROLL_PADDING;
                // For a 150 pixel title the cycle is 160. When the offset passes 160 it drops back
                // to 0, where the second copy had reached the first copy's starting place.
                if (scrollOffset > totalScrollWidth) {
                    scrollOffset = 0;
                }
            }

            // Draw first instance of text
            guiGraphics.method_27535(this.minecraft.field_1772, title, left + 5 - scrollOffset, textY, textColor);

            // Draw second instance for seamless looping
            guiGraphics.method_27535(this.minecraft.field_1772, title, left + 5 - scrollOffset + textWidth + SCROLL_PADDING, textY, textColor);
        } else {
            // Not hovered or text fits, render normally
            scrollOffset = 0;
            // Resetting the timer here makes the first scroll step wait a full interval after
            // hovering begins.
            lastScrollTime = System.currentTimeMillis();
            guiGraphics.method_27535(this.minecraft.field_1772, title, left + 5, textY, textColor);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 triggers navigation, and only while the row was hovered at its last
        // render.
        if (this.isHovered && button == 0) {
            onClick.run();
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public List<? extends class_364> method_25396() {
        return this.children;
    }

    @NotNull
    @Override
    public List<? extends class_6379> method_37025() {
        // Keeps only children of type class_6379. Because children is never filled, this is a new
        // empty list on each call.
        List<class_6379> result = new ArrayList<>();
        for (class_364 child : this.children) {
            if (child instanceof class_6379) {
                result.add((class_6379) child);
            }
        }
        return result;
    }
}
