/*
 * Draws one clickable row of the manual's table of contents and runs its action on a left click.
 * render highlights the row when hovered and, if the title is wider than the row, scrolls it
 * sideways as a looping marquee. The hover state that render records is what mouseClicked later
 * checks. The entry has no child widgets, so children and narratables return empty lists.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public class ManualTableOfContentsEntry extends ContainerObjectSelectionList.Entry<ManualTableOfContentsEntry> {

    private final Component title;
    private final TableOfContentsWidget parent;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final Minecraft minecraft;
    private final Runnable onClick;
    /**
     * Hover flag from the latest render call; mouseClicked relies on it instead of testing the
     * mouse position.
     */
    private boolean isHovered = false;
    /**
     * Pixels the title has scrolled left; this and the timer below reset whenever the row is not
     * hovered.
     */
    private int scrollOffset = 0;
    private long lastScrollTime = 0;
    private static final int SCROLL_INTERVAL_MS = 30;
    private static final int SCROLL_PADDING = 10;

    public ManualTableOfContentsEntry(Component title, TableOfContentsWidget parent, Runnable onClick) {
        this.title = title;
        this.parent = parent;
        this.onClick = onClick;
        this.minecraft = Minecraft.getInstance();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTick) {
        this.isHovered = isHovered;

        final int textColor = isHovered ? 0xFFFFFF : 0xDDDDDD;
        // Leaves five pixels of margin on each side of the text.
        final int availableWidth = width - 10;
        final int textWidth = minecraft.font.width(title);

        if (isHovered) {
            guiGraphics.fill(left, top, left + width, top + height, 0x40FFFFFF);
        }

        // Centres text 8 pixels tall within the row.
        final int textY = top + (height - 8) / 2;
        // Scroll titles that are too wide while hovered, drawing a second copy to wrap around
        if (isHovered && textWidth > availableWidth) {
            final long now = System.currentTimeMillis();
            // Moves at most one pixel per frame, and no more than once every 30 ms. Example: a
            // title 150 wide has a cycle of 160, so the offset runs from 0 to 160 and then wraps
            // back to 0.
            if (now - lastScrollTime >= SCROLL_INTERVAL_MS) {
                lastScrollTime = now;
                scrollOffset++;
                final int fullCycle = textWidth + SCROLL_PADDING;
                if (scrollOffset > fullCycle) {
                    scrollOffset = 0;
                }
            }

            UIStyle.drawString(guiGraphics, minecraft.font, this.title, left + 5 - scrollOffset, textY, textColor);
            // The second copy trails by the text width plus padding. After a full cycle it sits
            // where the first copy began, so the wrap looks seamless.
            UIStyle.drawString(guiGraphics, minecraft.font, this.title, left + 5 - scrollOffset + textWidth + SCROLL_PADDING, textY, textColor);
        } else {
            scrollOffset = 0;
            // Setting the timer to now delays the first step by a full interval once hovering
            // starts.
            lastScrollTime = System.currentTimeMillis();

            UIStyle.drawString(guiGraphics, minecraft.font, this.title, left + 5, textY, textColor);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0, the left button, counts, and only while the last render saw the row
        // hovered.
        if (isHovered && button == 0) {
            onClick.run();
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    @NotNull
    @Override
    public List<? extends NarratableEntry> narratables() {
        List<NarratableEntry> result = new ArrayList<>();
        for (GuiEventListener child : children) {
            if (child instanceof NarratableEntry) {
                result.add((NarratableEntry) child);
            }
        }
        return result;
    }
}
