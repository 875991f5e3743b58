package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;


import org.jetbrains.annotations.Nullable;

/**
 * 团队列表组件
 * 用于在TeamJoinUI中显示团队列表
 */
public class TeamListWidget extends ContainerObjectSelectionList<TeamListEntry> {
    
    /**
     * 构造函数
     * 
     * @param minecraft Minecraft实例
     * @param width 宽度
     * @param height 高度
     * @param top 顶部Y坐标
     * @param bottom 底部Y坐标
     * @param itemHeight 项目高度
     */
    public TeamListWidget(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        // The background and shadow flags are turned off, so the render override below provides
        // the only backdrop.
        super(minecraft, width, bottom - top, top, itemHeight);
    }

    // No default list background: the render override draws the only backdrop.
    @Override
    protected void renderListBackground(GuiGraphics guiGraphics) {
    }

    // No top and bottom separators.
    @Override
    protected void renderListSeparators(GuiGraphics guiGraphics) {
    }
    
    /**
     * 获取列表宽度
     * @return 宽度
     */
    @Override
    public int getRowWidth() {
        // Rows are as wide as width, and the scrollbar below sits 6 px left of getX() +
        // width.
        return this.width;
    }
    
    /**
     * 计算滚动条的X坐标
     */
    @Override
    protected int getScrollbarPosition() {
        return this.getX() + this.width - 6;
    }
    
    /**
     * 判断鼠标是否悬停在此控件上
     */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // Inclusive on all four bounds, so a point exactly on an edge counts as over the list.
        return mouseY >= this.getY() && mouseY <= this.getBottom() && mouseX >= this.getX() && mouseX <= this.getRight();
    }
    
    /**
     * 渲染控件
     */
    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // 绘制背景
        guiGraphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getBottom(), 0x80000000);
        
        // 继续渲染列表项
        super.renderWidget(guiGraphics, mouseX, mouseY, partialTicks);
    }
    
    /**
     * 清空列表
     */
    @Override
    public void clearEntries() {
        super.clearEntries();
    }
    
    /**
     * 添加条目
     * @return 始终返回0
     */
    @Override
    public int addEntry(TeamListEntry entry) {
        super.addEntry(entry);
        // The result of super is discarded, so callers cannot use the return value as the new
        // entry's index.
        return 0; 
    }
    
    /**
     * 获取当前焦点的子组件
     */
    @Nullable
    public TeamListEntry getFocused() {
        return super.getSelected();
    }
}
