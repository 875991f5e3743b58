// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.components.AbstractScrollWidget: only what this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public abstract class AbstractScrollWidget extends AbstractWidget implements Renderable {
    private double scrollAmount;
    private boolean scrolling;

    public AbstractScrollWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!this.visible) {
            return false;
        }
        boolean inside = this.withinContentAreaPoint(mouseX, mouseY);
        boolean onBar = this.scrollbarVisible() && mouseX >= (double) (this.getX() + this.width)
                && mouseX <= (double) (this.getX() + this.width + 8) && mouseY >= (double) this.getY() && mouseY < (double) (this.getY() + this.height);
        if (onBar && button == 0) {
            this.scrolling = true;
            return true;
        }
        return inside || onBar;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            this.scrolling = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.visible && this.isFocused() && this.scrolling) {
            if (mouseY < (double) this.getY()) {
                this.setScrollAmount(0.0);
            } else if (mouseY > (double) (this.getY() + this.height)) {
                this.setScrollAmount((double) this.getMaxScrollAmount());
            } else {
                int barHeight = this.getScrollBarHeight();
                double scale = Math.max(1, this.getMaxScrollAmount() / Math.max(1, this.height - barHeight));
                this.setScrollAmount(this.scrollAmount + dragY * scale);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!this.visible) {
            return false;
        }
        this.setScrollAmount(this.scrollAmount - scrollY * this.scrollRate());
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean up = keyCode == 265;
        boolean down = keyCode == 264;
        if (up || down) {
            double old = this.scrollAmount;
            this.setScrollAmount(this.scrollAmount + (double) (up ? -1 : 1) * this.scrollRate());
            if (old != this.scrollAmount) {
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.visible) {
            // Only renderContents runs here, with no clipping and no pose shift. Minecraft draws
            // the background and border, clips to the box and moves the pose up by the scroll
            // amount around renderContents. It then draws the scrollbar through renderDecorations.
            this.renderContents(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    protected void renderBorder(GuiGraphics guiGraphics, int x, int y, int width, int height) {
    }

    protected boolean withinContentAreaTopBottom(int top, int bottom) {
        return (double) bottom - this.scrollAmount >= (double) this.getY()
                && (double) top - this.scrollAmount <= (double) (this.getY() + this.height);
    }

    protected boolean withinContentAreaPoint(double x, double y) {
        return x >= (double) this.getX() && x < (double) (this.getX() + this.width)
                && y >= (double) this.getY() && y < (double) (this.getY() + this.height);
    }

    protected void renderDecorations(GuiGraphics guiGraphics) {
    }

    protected int innerPadding() {
        return 4;
    }

    protected int totalInnerPadding() {
        return this.innerPadding() * 2;
    }

    protected double scrollAmount() {
        return this.scrollAmount;
    }

    protected void setScrollAmount(double scrollAmount) {
        this.scrollAmount = Mth.clamp(scrollAmount, 0.0, (double) this.getMaxScrollAmount());
    }

    protected int getMaxScrollAmount() {
        return Math.max(0, this.getContentHeight() - (this.height - 4));
    }

    private int getContentHeight() {
        return this.getInnerHeight() + 4;
    }

    protected void renderBackground(GuiGraphics guiGraphics) {
    }

    private int getScrollBarHeight() {
        return Mth.clamp((int) ((float) (this.height * this.height) / (float) Math.max(1, this.getContentHeight())), 32, this.height);
    }

    protected boolean scrollbarVisible() {
        return this.getInnerHeight() > this.getHeight();
    }

    protected abstract int getInnerHeight();

    protected abstract double scrollRate();

    protected abstract void renderContents(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);
}
