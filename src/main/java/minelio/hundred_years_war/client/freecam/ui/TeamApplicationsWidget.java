package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;

/**
 * 团队申请列表控件
 */
public class TeamApplicationsWidget extends ContainerObjectSelectionList<TeamApplicationEntry> {

    /**
     * 构造函数
     * @param client Minecraft客户端实例
     * @param width 控件宽度
     * @param height 控件高度（实际高度由 y0 与 y1 决定）
     * @param y0 控件顶部Y坐标
     * @param y1 控件底部Y坐标
     * @param itemHeight 每项高度
     */
    public TeamApplicationsWidget(Minecraft client, int width, int height, int y0, int y1, int itemHeight) {
        // The height argument is not used. The list height is always y1 - y0 and its top is y0.
        super(client, width, y1 - y0, y0, itemHeight);
    }

    /**
     * 设置左侧位置
     * @param leftPos 左侧位置
     */
    public void setLeftPos(int leftPos) {
        // Only the horizontal position moves. The vertical placement stays as set in the
        // constructor.
        this.setX(leftPos);
    }

    protected void renderListBackground(GuiGraphics context) {
        // 统一列表不单独绘制背景，交由 renderWidget 统一处理
    }

    protected void renderListSeparators(GuiGraphics context) {
        // 不绘制分隔线
    }

    public int getRowWidth() {
        // 使整行占满控件宽度
        return this.width;
    }

    // 滚动条位于控件右侧内 6 像素处
    protected int getScrollbarPosition() {
        // The scrollbar is drawn inside the widget's right edge rather than outside it, so it
        // stays within the inset box.
        return this.getX() + this.width - 6;
    }

    /**
     * 重写点击检测方法，正确处理应用程序组件的边界
     */
    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // 检查鼠标是否在应用程序组件的边界内
        return mouseY >= this.getY() && mouseY <= this.getBottom() &&
               mouseX >= this.getX() && mouseX <= this.getRight();
    }

    /**
     * 统一的渲染方法，先绘制内嵌容器背景
     */
    @Override
    public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // 渲染统一样式的列表容器
        UIStyle.drawInsetBox(context, this.getX(), this.getY(), this.width, this.getBottom() - this.getY());
        // 调用父类渲染方法来渲染列表内容
        super.renderWidget(context, mouseX, mouseY, delta);
    }

    /**
     * 重写清空条目方法，使其可被外部调用
     */
    @Override
    public void clearEntries() {
        // Made public so owning screens can rebuild the whole list when new data arrives.
        super.clearEntries();
    }

    /**
     * 重写添加条目方法，使其可被外部调用
     */
    @Override
    public int addEntry(TeamApplicationEntry entry) {
        super.addEntry(entry);
        return 0; // 返回固定值
    }
}
