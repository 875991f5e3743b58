package minelio.hundred_years_war.freecam.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import minelio.hundred_years_war.freecam.ui.manual.ManualUI;

@Environment(EnvType.CLIENT)
public class CustomUI extends class_437 {
    
    private static final int WINDOW_WIDTH = 200;
    private static final int WINDOW_HEIGHT = 150;
    
    // 定义按钮图标
    private static final class_2960 RELATION_ICON = new class_2960("hundred_years_war", "textures/gui/relation.png");
    private static final class_2960 TEAM_ICON = new class_2960("hundred_years_war", "textures/gui/team.png");
    // 使用物品纹理作为战术手册按钮的图标
    private static final class_2960 MANUAL_ICON = new class_2960("hundred_years_war", "textures/item/conquerors_manual.png");
    
    // 图标大小
    private static final int ICON_SIZE = 16;
    
    private int leftPos;
    private int topPos;
    
    public CustomUI() {
        super(class_2561.method_43471("ui.hundred_years_war.custom_ui"));
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // 计算窗口位置（居中）
        this.leftPos = (this.field_22789 - WINDOW_WIDTH) / 2;
        // Positions are computed in method_25426, which runs again on resize, so the layout
        // follows the new screen size.
        this.topPos = (this.field_22790 - WINDOW_HEIGHT) / 2;
        
        // 添加关系管理按钮（带图标）
        this.method_37063(new IconButton(
                this.leftPos + 10,
                this.topPos + 20 + 10,
                120, 20,
                class_2561.method_43471("ui.hundred_years_war.relation_button"),
                button -> openRelationUI(),
                RELATION_ICON,
                ICON_SIZE,
                true // 使用蓝色背景
        ));
        
        // 添加队伍管理按钮（带图标）
        this.method_37063(new IconButton(
                this.leftPos + 10,
                this.topPos + 20 + 10 + 20 + 5,
                120, 20,
                class_2561.method_43471("ui.hundred_years_war.teams_button"),
                button -> openTeamUI(),
                TEAM_ICON,
                ICON_SIZE,
                true // 使用蓝色背景
        ));
        
        // 添加战术手册按钮（右上角）
        this.method_37063(new IconButton(
                this.leftPos + WINDOW_WIDTH - ICON_SIZE - 10,
                this.topPos + 10,
                18, 18, // 按钮尺寸
                class_2561.method_43473(),
                button -> openManualUI(),
                MANUAL_ICON,
                ICON_SIZE,
                false // 不使用蓝色背景
        ));
        
        // 添加关闭按钮
        this.method_37063(new CustomButton(
                this.leftPos + WINDOW_WIDTH - 60 - 10,
                this.topPos + WINDOW_HEIGHT - 20 - 10,
                60, 20,
                class_2561.method_43471("ui.hundred_years_war.close"),
                button -> this.method_25419()
        ));
    }
    
    private void openRelationUI() {
        // CustomUI is not passed to the new screen, so closing it does not return here.
        class_310.method_1551().method_1507(new RelationUI());
    }
    
    private void openTeamUI() {
        class_310.method_1551().method_1507(new TeamUI());
    }
    
    private void openManualUI() {
        class_310.method_1551().method_1507(new ManualUI());
    }
    
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 绘制窗口背景
        guiGraphics.method_25294(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0000000); // 半透明黑色
        
        // 绘制边框
        guiGraphics.method_25294(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + 1, 0xFFFFFFFF); // 白色边框（上）
        guiGraphics.method_25294(leftPos, topPos + WINDOW_HEIGHT - 1, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 白色边框（下）
        guiGraphics.method_25294(leftPos, topPos, leftPos + 1, topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 白色边框（左）
        guiGraphics.method_25294(leftPos + WINDOW_WIDTH - 1, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 白色边框（右）
        
        // 绘制标题文字
        guiGraphics.method_27534(this.field_22793, this.field_22785, leftPos + WINDOW_WIDTH / 2, topPos + 10, 0xFFFFFF);
        
        // 渲染所有控件，包括按钮
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
}
