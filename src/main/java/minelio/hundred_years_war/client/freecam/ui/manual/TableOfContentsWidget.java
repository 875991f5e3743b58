/*
 * Scrollable list holding the manual's table-of-contents entries. ManualUI places and sizes it,
 * rebuilds it through clearEntries and addEntry, and reads its edges for scroll hit tests. It
 * draws its own inset box instead of the default list background and separators, and lets rows
 * span the full widget width.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public class TableOfContentsWidget extends ContainerObjectSelectionList<ManualTableOfContentsEntry> {

    public TableOfContentsWidget(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        // The list height is taken as y1 - y0 with its top at y0; the horizontal position is set
        // afterwards through setLeftPos.
        super(minecraft, width, y1 - y0, y0, itemHeight);
    }

    public void setLeftPos(int leftPos) {
        this.setX(leftPos);
    }

    /**
     * Draws nothing, so only the inset box from renderWidget shows behind the entries.
     */
    protected void renderListBackground(GuiGraphics guiGraphics) {
    }

    protected void renderListSeparators(GuiGraphics guiGraphics) {
    }

    /**
     * Rows fill the whole widget width instead of a centered narrower row.
     */
    public int getRowWidth() {
        return this.width;
    }

    /**
     * Places the scrollbar 6 px inside the right edge, over the inset box.
     */
    protected int getScrollbarPosition() {
        // Scrollbar at the right edge
        return this.getX() + this.width - 6;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Inclusive edges, matching the test in ManualUI.mouseScrolled.
        return mouseY >= this.getY() && mouseY <= this.getBottom() && mouseX >= this.getX() && mouseX <= this.getRight();
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw an inset background behind the entries
        UIStyle.drawInsetBox(guiGraphics, this.getX(), this.getY(), this.width, this.getBottom() - this.getY());
        super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public int addEntry(ManualTableOfContentsEntry entry) {
        return super.addEntry(entry);
    }

    @Override
    public void clearEntries() {
        super.clearEntries();
    }

    /**
     * Aliases of getX and getY used for the screen's scroll hit test.
     */
    public int getLeft() {
        return this.getX();
    }

    @Override
    public int getRight() {
        return super.getRight();
    }

    public int getTop() {
        return this.getY();
    }

    @Override
    public int getBottom() {
        return super.getBottom();
    }
}
