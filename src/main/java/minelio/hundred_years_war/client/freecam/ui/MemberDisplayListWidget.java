package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;


import org.jetbrains.annotations.Nullable;

/**
 * Scrolling list of MemberDisplayListEntry rows drawn over a half-transparent dark backdrop.
 */
public class MemberDisplayListWidget extends ContainerObjectSelectionList<MemberDisplayListEntry> {
    public MemberDisplayListWidget(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, y1 - y0, y0, itemHeight);
    }

    /**
     * Moves the list's left edge; used when the GUI size changes.
     */
    public void setLeftPos(int leftPos) {
        this.setX(leftPos);
    }

    // No default list background: the render override draws the only backdrop.
    @Override
    protected void renderListBackground(GuiGraphics guiGraphics) {
    }

    // No top and bottom separators.
    @Override
    protected void renderListSeparators(GuiGraphics guiGraphics) {
    }
    
    // Rows span the full width of the widget
    public int getRowWidth() {
        return this.width;
    }

    @Override
    protected int getScrollbarPosition() {   
        // Placed 6 pixels inside the right edge: left 10 and width 200 give 204.
        return this.getX() + this.width - 6;
    }
    
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // All four bounds are inclusive.
        return mouseY >= (double)this.getY() && mouseY <= (double)this.getBottom() 
            && mouseX >= (double)this.getX() && mouseX <= (double)this.getRight();
    }
    
    /**
     * The backdrop's alpha 0x80 is 128 of 255. It is drawn before super so the entries paint over
     * it; reversing the order would cover them.
     */
    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Translucent backdrop behind the entries
        guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getBottom(), 0x80000000);
        
        // Render the actual entries (our members list)
        super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public void clearEntries() {
        super.clearEntries();
    }
    
    @Override
    public int addEntry(MemberDisplayListEntry entry) {
        // Always reports index 0 to the caller
        super.addEntry(entry);
        return 0;
    }
    
    @Nullable
    @Override
    public MemberDisplayListEntry getFocused() {
        return super.getSelected();
    }
}
