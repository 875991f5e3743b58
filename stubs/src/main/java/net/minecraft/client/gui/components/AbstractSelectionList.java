// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.components.AbstractSelectionList: only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.util.Mth;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget implements ContainerEventHandler {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new AbstractSelectionList.TrackedList();
    protected boolean centerListVertically = true;
    private double scrollAmount;
    private boolean renderHeader;
    protected int headerHeight;
    private boolean scrolling;
    private boolean dragging;
    private E selected;
    private E focused;
    private E hovered;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, net.minecraft.network.chat.Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    protected void setRenderHeader(boolean renderHeader, int headerHeight) {
        this.renderHeader = renderHeader;
        this.headerHeight = headerHeight;
        if (!renderHeader) {
            this.headerHeight = 0;
        }
    }

    public int getRowWidth() {
        return 220;
    }

    public E getSelected() {
        return this.selected;
    }

    public void setSelected(E selected) {
        this.selected = selected;
    }

    public E getFirstElement() {
        return this.children.get(0);
    }

    @Override
    public E getFocused() {
        return this.focused;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setFocused(GuiEventListener listener) {
        E old = this.focused;
        if (old != listener && old instanceof ContainerEventHandler handler) {
            handler.setFocused(null);
        }
        this.focused = (E) listener;
    }

    @Override
    public final List<E> children() {
        return this.children;
    }

    protected void clearEntries() {
        this.children.clear();
        this.selected = null;
    }

    protected void replaceEntries(Collection<E> entries) {
        this.clearEntries();
        this.children.addAll(entries);
    }

    protected E getEntry(int index) {
        return this.children().get(index);
    }

    protected int addEntry(E entry) {
        this.children.add(entry);
        return this.children.size() - 1;
    }

    protected void addEntryToTop(E entry) {
        double distanceFromBottom = this.getMaxScroll() - this.getScrollAmount();
        this.children.add(0, entry);
        this.setScrollAmount(this.getMaxScroll() - distanceFromBottom);
    }

    protected boolean removeEntryFromTop(E entry) {
        double distanceFromBottom = this.getMaxScroll() - this.getScrollAmount();
        boolean removed = this.removeEntry(entry);
        this.setScrollAmount(this.getMaxScroll() - distanceFromBottom);
        return removed;
    }

    protected int getItemCount() {
        return this.children().size();
    }

    protected boolean isSelectedItem(int index) {
        return Objects.equals(this.getSelected(), this.children().get(index));
    }

    protected final E getEntryAtPosition(double mouseX, double mouseY) {
        int half = this.getRowWidth() / 2;
        int center = this.getX() + this.width / 2;
        int left = center - half;
        int right = center + half;
        int offset = Mth.floor(mouseY - (double) this.getY()) - this.headerHeight + (int) this.getScrollAmount() - 4;
        int index = offset / this.itemHeight;
        return mouseX >= (double) left && mouseX <= (double) right && index >= 0 && offset >= 0 && index < this.getItemCount()
                ? this.children().get(index) : null;
    }

    public void updateSize(int width, int height, int y) {
        this.setSize(width, height);
        this.setY(y);
        this.clampScrollAmount();
    }

    public void updateSizeAndPosition(int width, int height, int y) {
        this.setSize(width, height);
        this.setPosition(0, y);
        this.clampScrollAmount();
    }

    protected int getMaxPosition() {
        return this.getItemCount() * this.itemHeight + this.headerHeight;
    }

    protected boolean clickedHeader(int x, int y) {
        return false;
    }

    protected void renderHeader(GuiGraphics guiGraphics, int x, int y) {
    }

    protected void renderListBackground(GuiGraphics guiGraphics) {
    }

    protected void renderListSeparators(GuiGraphics guiGraphics) {
    }

    protected void renderDecorations(GuiGraphics guiGraphics, int mouseX, int mouseY) {
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Only the hover lookup, the rows and renderDecorations run here. Minecraft also draws the
        // list background, clips to the list area and calls renderHeader when the header is
        // enabled. It also draws the separators and the scrollbar when scrollbarVisible is true.
        this.hovered = this.isMouseOver(mouseX, mouseY) ? this.getEntryAtPosition(mouseX, mouseY) : null;
        this.renderListItems(guiGraphics, mouseX, mouseY, partialTick);
        this.renderDecorations(guiGraphics, mouseX, mouseY);
    }

    protected void renderListItems(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int left = this.getRowLeft();
        int width = this.getRowWidth();
        int height = this.itemHeight - 4;
        for (int index = 0; index < this.getItemCount(); index++) {
            int top = this.getRowTop(index);
            int bottom = this.getRowBottom(index);
            if (bottom >= this.getY() && top <= this.getBottom()) {
                this.renderItem(guiGraphics, mouseX, mouseY, partialTick, index, left, top, width, height);
            }
        }
    }

    protected void renderItem(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, int index, int left, int top, int width, int height) {
        E entry = this.getEntry(index);
        entry.renderBack(guiGraphics, index, top, left, width, height, mouseX, mouseY, Objects.equals(this.hovered, entry), partialTick);
        // No selection highlight is drawn between renderBack and render, unlike Minecraft, which
        // outlines the row when isSelectedItem is true.
        entry.render(guiGraphics, index, top, left, width, height, mouseX, mouseY, Objects.equals(this.hovered, entry), partialTick);
    }

    protected void centerScrollOn(E entry) {
        this.setScrollAmount((double) (this.children().indexOf(entry) * this.itemHeight + this.itemHeight / 2 - this.height / 2));
    }

    protected void ensureVisible(E entry) {
        int rowTop = this.getRowTop(this.children().indexOf(entry));
        int above = rowTop - this.getY() - 4 - this.itemHeight;
        if (above < 0) {
            this.scroll(above);
        }
        int below = this.getBottom() - rowTop - this.itemHeight - this.itemHeight;
        if (below < 0) {
            this.scroll(-below);
        }
    }

    private void scroll(int scroll) {
        this.setScrollAmount(this.getScrollAmount() + (double) scroll);
    }

    public double getScrollAmount() {
        return this.scrollAmount;
    }

    public void setClampedScrollAmount(double scroll) {
        this.scrollAmount = Mth.clamp(scroll, 0.0, (double) this.getMaxScroll());
    }

    public void setScrollAmount(double scroll) {
        this.setClampedScrollAmount(scroll);
    }

    public void clampScrollAmount() {
        this.setClampedScrollAmount(this.getScrollAmount());
    }

    public int getMaxScroll() {
        return Math.max(0, this.getMaxPosition() - (this.height - 4));
    }

    protected void updateScrollingState(double mouseX, double mouseY, int button) {
        this.scrolling = button == 0 && mouseX >= (double) this.getScrollbarPosition() && mouseX < (double) (this.getScrollbarPosition() + 6);
    }

    protected int getScrollbarPosition() {
        return this.getDefaultScrollbarPosition();
    }

    protected int getDefaultScrollbarPosition() {
        return this.getRealRowRightEdge() + this.getListOutlinePadding();
    }

    private int getListOutlinePadding() {
        return 10;
    }

    protected boolean isValidMouseClick(int button) {
        return button == 0;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!this.isValidMouseClick(button)) {
            return false;
        }
        this.updateScrollingState(mouseX, mouseY, button);
        if (!this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        E entry = this.getEntryAtPosition(mouseX, mouseY);
        if (entry != null) {
            if (entry.mouseClicked(mouseX, mouseY, button)) {
                E old = this.getFocused();
                if (old != entry && old instanceof ContainerEventHandler handler) {
                    handler.setFocused(null);
                }
                this.setFocused(entry);
                this.setDragging(true);
                return true;
            }
        } else if (this.clickedHeader((int) (mouseX - (double) (this.getX() + this.width / 2 - this.getRowWidth() / 2)),
                (int) (mouseY - (double) this.getY()) + (int) this.getScrollAmount() - 4)) {
            return true;
        }
        return this.scrolling;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.getFocused() != null) {
            this.getFocused().mouseReleased(mouseX, mouseY, button);
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (super.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        if (button == 0 && this.scrolling) {
            if (mouseY < (double) this.getY()) {
                this.setScrollAmount(0.0);
            } else if (mouseY > (double) this.getBottom()) {
                this.setScrollAmount((double) this.getMaxScroll());
            } else {
                double max = Math.max(1, this.getMaxScroll());
                int barHeight = Mth.clamp((int) ((float) (this.height * this.height) / (float) Math.max(1, this.getMaxPosition())), 32, this.height - 8);
                double scale = Math.max(1.0, max / (double) (this.height - barHeight));
                this.setScrollAmount(this.getScrollAmount() + dragY * scale);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        this.setScrollAmount(this.getScrollAmount() - scrollY * (double) this.itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return this.getFocused() != null && this.getFocused().keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return this.getFocused() != null && this.getFocused().charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isDragging() {
        return this.dragging;
    }

    @Override
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseY >= (double) this.getY() && mouseY <= (double) this.getBottom()
                && mouseX >= (double) this.getX() && mouseX <= (double) this.getRight();
    }

    public int getRowLeft() {
        return this.getX() + this.width / 2 - this.getRowWidth() / 2 + 2;
    }

    private int getRealRowLeftEdge() {
        return this.getX() + this.width / 2 - this.getRowWidth() / 2;
    }

    public int getRowRight() {
        return this.getRowLeft() + this.getRowWidth();
    }

    private int getRealRowRightEdge() {
        return this.getX() + this.width / 2 + this.getRowWidth() / 2;
    }

    protected int getRowTop(int index) {
        return this.getY() + 4 - (int) this.getScrollAmount() + index * this.itemHeight + this.headerHeight;
    }

    protected int getRowBottom(int index) {
        return this.getRowTop(index) + this.itemHeight;
    }

    protected boolean scrollbarVisible() {
        return this.getMaxScroll() > 0;
    }

    @Override
    public NarratableEntry.NarrationPriority narrationPriority() {
        if (this.isFocused()) {
            return NarratableEntry.NarrationPriority.FOCUSED;
        }
        return this.hovered != null ? NarratableEntry.NarrationPriority.HOVERED : NarratableEntry.NarrationPriority.NONE;
    }

    protected E remove(int index) {
        E entry = this.children.get(index);
        return this.removeEntry(this.children.get(index)) ? entry : null;
    }

    protected boolean removeEntry(E entry) {
        boolean removed = this.children.remove(entry);
        if (removed && entry == this.getSelected()) {
            this.setSelected(null);
        }
        return removed;
    }

    protected E getHovered() {
        return this.hovered;
    }

    void bindEntryToSelf(AbstractSelectionList.Entry<E> entry) {
        entry.list = this;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }

    protected abstract static class Entry<E extends AbstractSelectionList.Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        @Override
        public void setFocused(boolean focused) {
        }

        @Override
        public boolean isFocused() {
            // An entry not bound to any list gives false here, while Minecraft reads list with no
            // null check and throws for an unbound entry.
            return this.list != null && this.list.getFocused() == this;
        }

        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        public void renderBack(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean isMouseOver, float partialTick) {
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // As with isFocused, an unbound entry gives false here rather than throwing as in
            // Minecraft.
            return this.list != null && Objects.equals(this.list.getEntryAtPosition(mouseX, mouseY), this);
        }

        public net.minecraft.network.chat.Component getNarration() {
            return null;
        }
    }

    class TrackedList extends AbstractList<E> {
        private final List<E> delegate = new ArrayList<>();

        @Override
        public E get(int index) {
            return this.delegate.get(index);
        }

        @Override
        public int size() {
            return this.delegate.size();
        }

        @Override
        public E set(int index, E entry) {
            E old = this.delegate.set(index, entry);
            AbstractSelectionList.this.bindEntryToSelf(entry);
            return old;
        }

        @Override
        public void add(int index, E entry) {
            this.delegate.add(index, entry);
            AbstractSelectionList.this.bindEntryToSelf(entry);
        }

        @Override
        public E remove(int index) {
            return this.delegate.remove(index);
        }
    }
}
