package minelio.hundred_years_war.freecam.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4265;

import org.jetbrains.annotations.Nullable;

/**
 * 团队列表组件
 * 用于在TeamJoinUI中显示团队列表
 */
@Environment(EnvType.CLIENT)
public class TeamListWidget extends class_4265<TeamListEntry> {
    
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
    public TeamListWidget(class_310 minecraft, int width, int height, int top, int bottom, int itemHeight) {
        // The background and shadow flags are turned off, so the render override below provides
        // the only backdrop.
        super(minecraft, width, height, top, bottom, itemHeight);
        
        // 设置列表样式
        this.method_31322(false); // 不渲染默认背景
        this.method_31323(false); // 不渲染顶部和底部阴影
        
        // 渲染选中高亮
        this.method_29344(true);
    }
    
    /**
     * 获取列表宽度
     * @return 宽度
     */
    @Override
    public int method_25322() {
        // Rows are as wide as field_22742, and the scrollbar below sits 6 px left of field_19088 +
        // field_22742.
        return this.field_22742;
    }
    
    /**
     * 计算滚动条的X坐标
     */
    @Override
    protected int method_25329() {
        return this.field_19088 + this.field_22742 - 6;
    }
    
    /**
     * 判断鼠标是否悬停在此控件上
     */
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // Inclusive on all four bounds, so a point exactly on an edge counts as over the list.
        return mouseY >= this.field_19085 && mouseY <= this.field_19086 && mouseX >= this.field_19088 && mouseX <= this.field_19087;
    }
    
    /**
     * 渲染控件
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // 绘制背景
        guiGraphics.method_25294(this.field_19088, this.field_19085, this.field_19088 + this.field_22742, this.field_19086, 0x80000000);
        
        // 继续渲染列表项
        super.method_25394(guiGraphics, mouseX, mouseY, partialTicks);
    }
    
    /**
     * 清空列表
     */
    @Override
    public void method_25339() {
        super.method_25339();
    }
    
    /**
     * 添加条目
     * @return 始终返回0
     */
    @Override
    public int method_25321(TeamListEntry entry) {
        super.method_25321(entry);
        // The result of super is discarded, so callers cannot use the return value as the new
        // entry's index.
        return 0; 
    }
    
    /**
     * 获取当前焦点的子组件
     */
    @Nullable
    public class_364 method_25399() {
        return super.method_25336();
    }
}
