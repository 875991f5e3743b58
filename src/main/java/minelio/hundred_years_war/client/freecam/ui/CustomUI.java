package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.screens.Screen;


import minelio.hundred_years_war.client.freecam.ui.manual.ManualUI;
/**
 * Shows a fixed 200 by 150 panel centered on the screen, with buttons that open the relation, team
 * and manual screens and a button that closes this one. init stores the panel corner in leftPos
 * and topPos and places every button relative to it. render reads the same fields to draw the
 * panel, border and title before Screen draws the buttons. Each navigation button replaces this
 * screen with a new instance.
 */
public class CustomUI extends Screen {
    
    /**
     * All button positions and the drawn panel are derived from these two sizes.
     */
    private static final int WINDOW_WIDTH = 200;
    private static final int WINDOW_HEIGHT = 150;
    
    // 定义按钮图标
    private static final ResourceLocation RELATION_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/relation.png");
    private static final ResourceLocation TEAM_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/team.png");
    // 使用物品纹理作为战术手册按钮的图标
    private static final ResourceLocation MANUAL_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/item/conquerors_manual.png");
    
    // 图标大小
    private static final int ICON_SIZE = 16;
    
    /**
     * The panel corner is written only in init, and render depends on init having run for the
     * current screen size.
     */
    private int leftPos;
    private int topPos;
    
    public CustomUI() {
        super(Component.translatable("ui.hundred_years_war.custom_ui"));
    }
    
    /**
     * In panel offsets, the relation button sits at (10, 30) and the team button at (10, 55) after
     * a 5-pixel gap. The 18 by 18 manual button sits at (174, 10), so its right edge is 8 pixels
     * from the panel edge. The 60 by 20 close button sits at (130, 120), 10 pixels from the
     * bottom-right corner.
     */
    @Override
    protected void init() {
        super.init();
        
        // 计算窗口位置（居中）
        this.leftPos = (this.width - WINDOW_WIDTH) / 2;
        // Positions are computed in init, which runs again on resize, so the layout
        // follows the new screen size.
        this.topPos = (this.height - WINDOW_HEIGHT) / 2;
        
        // 添加关系管理按钮（带图标）
        this.addRenderableWidget(new IconButton(
                this.leftPos + 10,
                this.topPos + 20 + 10,
                120, 20,
                Component.translatable("ui.hundred_years_war.relation_button"),
                button -> openRelationUI(),
                RELATION_ICON,
                ICON_SIZE,
                true // 使用蓝色背景
        ));
        
        // 添加队伍管理按钮（带图标）
        this.addRenderableWidget(new IconButton(
                this.leftPos + 10,
                this.topPos + 20 + 10 + 20 + 5,
                120, 20,
                Component.translatable("ui.hundred_years_war.teams_button"),
                button -> openTeamUI(),
                TEAM_ICON,
                ICON_SIZE,
                true // 使用蓝色背景
        ));
        
        // 添加战术手册按钮（右上角）
        this.addRenderableWidget(new IconButton(
                this.leftPos + WINDOW_WIDTH - ICON_SIZE - 10,
                this.topPos + 10,
                18, 18, // 按钮尺寸
                Component.empty(),
                button -> openManualUI(),
                MANUAL_ICON,
                ICON_SIZE,
                false // 不使用蓝色背景
        ));
        
        // 添加关闭按钮
        this.addRenderableWidget(new CustomButton(
                this.leftPos + WINDOW_WIDTH - 60 - 10,
                this.topPos + WINDOW_HEIGHT - 20 - 10,
                60, 20,
                Component.translatable("ui.hundred_years_war.close"),
                button -> this.onClose()
        ));
    }
    
    private void openRelationUI() {
        // setScreen replaces this screen, and the new screen is given no reference back to it.
        Minecraft.getInstance().setScreen(new RelationUI());
    }
    
    private void openTeamUI() {
        Minecraft.getInstance().setScreen(new TeamUI());
    }
    
    private void openManualUI() {
        Minecraft.getInstance().setScreen(new ManualUI());
    }
    
    /**
     * Draws the panel fill and border, then the title 10 pixels below the top. super.render comes
     * last so the widgets land on top of the panel.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 绘制窗口背景
        guiGraphics.fill(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0000000); // 半透明黑色
        
        // 绘制边框
        guiGraphics.fill(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + 1, 0xFFFFFFFF); // 白色边框（上）
        guiGraphics.fill(leftPos, topPos + WINDOW_HEIGHT - 1, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 白色边框（下）
        guiGraphics.fill(leftPos, topPos, leftPos + 1, topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 白色边框（左）
        guiGraphics.fill(leftPos + WINDOW_WIDTH - 1, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xFFFFFFFF); // 白色边框（右）
        
        // 绘制标题文字
        guiGraphics.drawCenteredString(this.font, this.title, leftPos + WINDOW_WIDTH / 2, topPos + 10, 0xFFFFFF);
        
        // 渲染所有控件，包括按钮
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
}
