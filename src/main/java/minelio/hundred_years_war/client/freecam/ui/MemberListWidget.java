/*
 * Scrollable container of MemberListEntry rows that draws its own inset box in place of the
 * default background and separators. Rows span the full widget width, and the scrollbar sits
 * inside the right edge.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

/**
 * 成员列表组件
 * 用于显示团队成员列表，继承自ContainerObjectSelectionList
 */
public class MemberListWidget extends ContainerObjectSelectionList<MemberListEntry> {

    /**
     * 创建成员列表组件
     * @param minecraft Minecraft实例
     * @param width 组件宽度
     * @param height 组件高度
     * @param y0 顶部Y坐标
     * @param y1 底部Y坐标
     * @param itemHeight 条目高度
     */
    public MemberListWidget(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        // The parent receives y1 - y0 as its height, e.g. y0 40 and y1 200 give a 160 pixel tall
        // list starting at y 40.
        super(minecraft, width, y1-y0, y0, itemHeight);
    }

    /**
     * 设置左侧位置
     * 用于在GUI尺寸变化时调整列表位置
     * @param leftPos 新的左侧X坐标
     */
    public void setLeftPos(int leftPos) {
        this.setX(leftPos);
    }

    /**
     * 不渲染列表背景
     */
    @Override
    protected void renderListBackground(GuiGraphics guiGraphics) {
    }

    /**
     * 不渲染列表分隔线
     */
    @Override
    protected void renderListSeparators(GuiGraphics guiGraphics) {
    }

    @Override
    public int getRowWidth() {
        // Rows get the full widget width, which is the width MemberListEntry.render uses to
        // right-align its buttons.
        return this.width;
    }

    /**
     * 设置滚动条位置
     * 滚动条贴在列表右侧内部
     */
    @Override
    protected int getScrollbarPosition() {
        // The scrollbar X position is 6 pixels in from the right edge.
        return this.getX() + this.width - 6;  // 6像素宽度的滚动条
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // All four edges count as inside.
        return mouseY >= this.getY() && mouseY <= this.getBottom() && mouseX >= this.getX() && mouseX <= this.getRight();
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The box is drawn first so the rows from super.renderWidget appear on top of it.
        UIStyle.drawInsetBox(guiGraphics, this.getX(), this.getY(), this.width, this.getBottom() - this.getY());
        super.renderWidget(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void clearEntries() {
        super.clearEntries();
    }

    @Override
    public int addEntry(MemberListEntry entry) {
        super.addEntry(entry);
        return 0; // 始终返回0，不返回真实索引
    }
}
