package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4265;
import net.minecraft.class_6379;

import org.jetbrains.annotations.NotNull;

/**
 * 团队列表项
 * 显示单个团队的信息、图标和操作按钮
 */
@Environment(EnvType.CLIENT)
public class TeamListEntry extends class_4265.class_4266<TeamListEntry> {
    
    private final String teamName;
    private final TeamListWidget parent;
    /**
     * Holds only the current join button; method_25396 exposes it so the list can route clicks to
     * it.
     */
    private final List<class_364> children = new ArrayList<>();
    private final class_310 minecraft;
    private CustomButton joinButton;
    private final UUID teamUUID; // 团队UUID
    
    // 团队图标资源位置
    private static final class_2960 TEAM_ICON = new class_2960("hundred_years_war", "textures/gui/team.png");
    private static final int ICON_SIZE = 16;
    
    // 文本颜色
    private int nameColor = 0xFFFFFF; // 默认白色
    
    /**
     * 构造函数
     *
     * @param teamName 团队名称
     * @param teamUUID 团队UUID
     * @param parent 父列表组件
     */
    public TeamListEntry(String teamName, UUID teamUUID, TeamListWidget parent) {
        this.teamName = teamName;
        this.teamUUID = teamUUID;
        this.parent = parent;
        this.minecraft = class_310.method_1551();
        
        // 创建按钮 - 使用自定义按钮
        this.joinButton = new CustomButton(
            0, 0, 60, 20,
            class_2561.method_43471("button.hundred_years_war.join"),
            button -> onJoinTeam()
        );
        // A button's action is fixed when it is built, so setButtonClickHandler swaps this one out
        // of children for a new button with the same position, size and text.
        children.add(joinButton);
    }
    
    /**
     * 设置按钮文本
     * 
     * @param text 按钮文本
     */
    public void setButtonText(class_2561 text) {
        // Changes the current button only; setButtonClickHandler copies the text over, so either
        // call order gives the same label.
        this.joinButton.method_25355(text);
    }

    /**
     * 设置按钮点击回调
     * 
     * @param handler 点击回调
     */
    public void setButtonClickHandler(Runnable handler) {
        // 移除旧按钮
        children.remove(joinButton);
        
        // 创建新按钮 - 使用自定义按钮
        this.joinButton = new CustomButton(
            joinButton.method_46426(), joinButton.method_46427(),
            joinButton.method_25368(), joinButton.method_25364(),
            joinButton.method_25369(),
            button -> handler.run()
        );
        
        // 添加新按钮
        children.add(joinButton);
    }
    
    /**
     * 设置名称颜色
     * 
     * @param color 颜色值
     */
    public void setNameColor(int color) {
        this.nameColor = color;
    }
    
    /**
     * 获取团队UUID
     * @return 团队UUID
     */
    public UUID getTeamUUID() {
        return teamUUID;
    }
    
    /**
     * 获取团队名称
     * @return 团队名称
     */
    public String getTeamName() {
        return teamName;
    }
    
    /**
     * 加入团队处理逻辑
     * 子类可重写此方法
     */
    protected void onJoinTeam() {
        // 默认空实现，TeamJoinUI通过setButtonClickHandler设置实际的处理逻辑
    }
    
    /**
     * The icon is drawn at left + 5 and the name at left + 26 (16 px icon plus 10), both offset
     * from the row top.
     */
    @Override
    public void method_25343(class_332 guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTicks) {
        // 渲染团队图标
        guiGraphics.method_25290(
            TEAM_ICON, 
            left + 5, 
            top + 4, 
            0.0F, 0.0F, 
            ICON_SIZE, ICON_SIZE, 
            ICON_SIZE, ICON_SIZE
        );
        
        // 渲染团队名称
        guiGraphics.method_25303(
            this.minecraft.field_1772, 
            this.teamName, 
            left + ICON_SIZE + 10, 
            top + 6, 
            this.nameColor
        );
        
        // 设置按钮位置 - 靠右对齐并垂直居中
        int buttonWidth = 60;
        int buttonHeight = 20;
        // Right-aligned 5 px from the row edge; for a 24 px row, (24 - 20) / 2 puts the button at
        // top + 2.
        int buttonX = left + width - buttonWidth - 5;
        int buttonY = top + (height - buttonHeight) / 2;
        
        // 设置按钮位置
        this.joinButton.method_46421(buttonX);
        // The button is created at 0,0, so it must take the row's coordinates each frame before it
        // is drawn or clicked.
        this.joinButton.method_46419(buttonY);
        
        this.joinButton.method_25394(guiGraphics, mouseX, mouseY, partialTicks);
    }
    
    @NotNull
    @Override
    public List<? extends class_364> method_25396() {
        return this.children;
    }
    
    @NotNull
    @Override
    public List<? extends class_6379> method_37025() {
        return this.children.stream()
            .filter(child -> child instanceof class_6379)
            .map(child -> (class_6379) child)
            .collect(Collectors.toList());
    }
}
