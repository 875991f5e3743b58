/*
 * One row of the team list: a 16-pixel icon, the team name and a button on the right. The button
 * is the row's only child, which is how the list routes mouse input and narration to it. Its
 * position is recomputed on every render from the row bounds the list passes in. TeamJoinUI sets
 * the label, then swaps in a button that runs its own click handler.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;


import org.jetbrains.annotations.NotNull;

/**
 * 团队列表项
 * 显示单个团队的信息、图标和操作按钮
 */
public class TeamListEntry extends ContainerObjectSelectionList.Entry<TeamListEntry> {
    
    private final String teamName;
    private final TeamListWidget parent;
    /**
     * Holds only the current join button; children exposes it so the list can route clicks to
     * it.
     */
    private final List<GuiEventListener> children = new ArrayList<>();
    private final Minecraft minecraft;
    /**
     * Not final because setButtonClickHandler replaces it with a new button.
     */
    private CustomButton joinButton;
    private final UUID teamUUID; // 团队UUID
    
    // 团队图标资源位置
    private static final ResourceLocation TEAM_ICON = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/gui/team.png");
    /**
     * Used both as the drawn size and as the texture size passed to blit, so the whole 16 by 16
     * image is drawn at 1:1.
     */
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
        this.minecraft = Minecraft.getInstance();
        
        // 创建按钮 - 使用自定义按钮
        this.joinButton = new CustomButton(
            0, 0, 60, 20,
            Component.translatable("button.hundred_years_war.join"),
            button -> onJoinTeam()
        );
        children.add(joinButton);
    }
    
    /**
     * 设置按钮文本
     * 
     * @param text 按钮文本
     */
    public void setButtonText(Component text) {
        // Changes the label of the current button only. setButtonClickHandler copies the label,
        // position and size into its replacement, so either call order keeps the text.
        this.joinButton.setMessage(text);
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
            joinButton.getX(), joinButton.getY(),
            joinButton.getWidth(), joinButton.getHeight(),
            joinButton.getMessage(),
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
     * The button sits 5 pixels from the row's right edge and is centred vertically. With left 0,
     * width 220 and a row height of 24, buttonX = 220 - 60 - 5 = 155 and buttonY = top + 2.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean isHovered, float partialTicks) {
        // 渲染团队图标
        guiGraphics.blit(
            TEAM_ICON, 
            left + 5, 
            top + 4, 
            0.0F, 0.0F, 
            ICON_SIZE, ICON_SIZE, 
            ICON_SIZE, ICON_SIZE
        );
        
        // 渲染团队名称
        guiGraphics.drawString(
            this.minecraft.font, 
            this.teamName, 
            left + ICON_SIZE + 10, 
            top + 6, 
            this.nameColor
        );
        
        // 设置按钮位置 - 靠右对齐并垂直居中
        int buttonWidth = 60;
        int buttonHeight = 20;
        int buttonX = left + width - buttonWidth - 5;
        int buttonY = top + (height - buttonHeight) / 2;
        
        // 设置按钮位置
        this.joinButton.setX(buttonX);
        this.joinButton.setY(buttonY);
        
        // Positioned just before drawing, so the button's hit area is wherever the last rendered
        // frame put it.
        this.joinButton.render(guiGraphics, mouseX, mouseY, partialTicks);
    }
    
    /**
     * Returns the live list, so a button swapped in by setButtonClickHandler is seen by the list
     * without further calls.
     */
    @NotNull
    @Override
    public List<? extends GuiEventListener> children() {
        return this.children;
    }
    
    @NotNull
    @Override
    public List<? extends NarratableEntry> narratables() {
        // Children that are not NarratableEntry are left out of narration.
        return this.children.stream()
            .filter(child -> child instanceof NarratableEntry)
            .map(child -> (NarratableEntry) child)
            .collect(Collectors.toList());
    }
}
