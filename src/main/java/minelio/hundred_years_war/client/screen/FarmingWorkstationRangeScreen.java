package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.widgets.RepeatButton;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;

/**
 * Farming workstation range adjustment screen
 * Used for configuring the farming workstation's work range
 * 耕种作坊工作范围调节界面，用于配置耕种作坊的工作范围
 */
public class FarmingWorkstationRangeScreen extends Screen {

    // GUI dimensions and layout
    // GUI界面尺寸和布局常量
    private static final int GUI_WIDTH = 256;   // GUI界面宽度，单位：像素
    private static final int GUI_HEIGHT = 176;  // GUI界面高度，单位：像素

    // Associated block entity
    // 关联的方块实体
    private final FarmingWorkstationBlockEntity blockEntity;    // 关联的耕种作坊方块实体
    
    // Temporary range values for editing
    // 用于编辑的临时范围值
    private int tempRangeLeft;      // 左侧工作范围，单位：方块（0-8）
    private int tempRangeRight;     // 右侧工作范围，单位：方块（0-8）
    private int tempRangeUp;        // 上方工作范围，单位：方块（0-16）
    private boolean tempShowRange; // 工作范围显示状态，true表示显示，false表示隐藏

    // Preview display related constants
    // 预览显示相关常量
    private static final int PREVIEW_SIZE = 120;    // 预览区域大小，单位：像素
    private static final int CELL_SIZE = 8;         // 每个网格单元的像素大小
    private static final int MAX_DISPLAY_RANGE = 8; // 最大显示范围，单位：方块

    // Button list for automatic management
    // 按钮列表，用于自动管理
    private final List<RepeatButton> repeatButtons = new ArrayList<>();

    // Range limits constants (farming workstation specific)
    // 范围限制常量（耕种作坊特定）
    private static final int MAX_RANGE_LEFT = 8;    // 左侧最大范围，单位：方块
    private static final int MAX_RANGE_RIGHT = 8;   // 右侧最大范围，单位：方块
    private static final int MAX_RANGE_UP = 16;     // 上方最大范围，单位：方块

    /**
     * Constructor
     * 构造函数
     *
     * @param blockEntity Target farming workstation block entity
     *                    目标耕种作坊方块实体
     */
    public FarmingWorkstationRangeScreen(FarmingWorkstationBlockEntity blockEntity) {
        // The title is empty, so the title drawn in render shows nothing; the screen relies on
        // translated labels instead.
        super(Component.literal(""));
        this.blockEntity = blockEntity;
        // All edits go to these temp copies; the block entity is only changed through the packet
        // sent on confirm, so cancel or close discards edits.
        this.tempRangeLeft = blockEntity.getWorkRangeLeft();
        this.tempRangeRight = blockEntity.getWorkRangeRight();
        this.tempRangeUp = blockEntity.getWorkRangeUp();
        this.tempShowRange = blockEntity.isShowRange();
    }

    /**
     * Initialize interface
     * 初始化界面
     */
    @Override
    protected void init() {
        super.init();
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // Left range controls
        // 左侧范围控制按钮（基于交界点）
        RepeatButton leftPlusBtn = new RepeatButton(
                centerX - 120, centerY, 20, 20,
                Component.literal("+"),
                () -> {
                    // Each repeat button clamps its own value, so holding a button stops at the
                    // limit instead of running past it; left and right stay in 0 to 8, up in 0 to
                    // 16.
                    if (tempRangeLeft < MAX_RANGE_LEFT) {
                        tempRangeLeft++;
                    }
                }
        );
        this.addRenderableWidget(leftPlusBtn);
        repeatButtons.add(leftPlusBtn);

        RepeatButton leftMinusBtn = new RepeatButton(
                centerX - 95, centerY, 20, 20,
                Component.literal("-"),
                () -> {
                    if (tempRangeLeft > 0) {
                        tempRangeLeft--;
                    }
                }
        );
        this.addRenderableWidget(leftMinusBtn);
        repeatButtons.add(leftMinusBtn);

        // Right range controls
        // 右侧范围控制按钮
        RepeatButton rightMinusBtn = new RepeatButton(
                centerX + 75, centerY, 20, 20,
                Component.literal("-"),
                () -> {
                    if (tempRangeRight > 0) {
                        tempRangeRight--;
                    }
                }
        );
        this.addRenderableWidget(rightMinusBtn);
        repeatButtons.add(rightMinusBtn);

        RepeatButton rightPlusBtn = new RepeatButton(
                centerX + 100, centerY, 20, 20,
                Component.literal("+"),
                () -> {
                    if (tempRangeRight < MAX_RANGE_RIGHT) {
                        tempRangeRight++;
                    }
                }
        );
        this.addRenderableWidget(rightPlusBtn);
        repeatButtons.add(rightPlusBtn);

        // Up range controls
        // 上方范围控制按钮（基于交界点）
        RepeatButton upPlusBtn = new RepeatButton(
                centerX - 10, centerY - 80, 20, 20,
                Component.literal("+"),
                () -> {
                    if (tempRangeUp < MAX_RANGE_UP) {
                        tempRangeUp++;
                    }
                }
        );
        this.addRenderableWidget(upPlusBtn);
        repeatButtons.add(upPlusBtn);

        RepeatButton upMinusBtn = new RepeatButton(
                centerX - 10, centerY - 55, 20, 20,
                Component.literal("-"),
                () -> {
                    if (tempRangeUp > 0) {
                        tempRangeUp--;
                    }
                }
        );
        this.addRenderableWidget(upMinusBtn);
        repeatButtons.add(upMinusBtn);

        // Action buttons
        // 操作按钮
        // Confirm button - 确认按钮
        this.addRenderableWidget(Button.builder(
                Component.translatable("ui.hundred_years_war.farming_workstation.confirm"),
                button -> {
                    applyChanges();
                    onClose();
                }
        ).bounds(centerX - 50, centerY + 80, 40, 15).build());

        // Cancel button - 取消按钮
        this.addRenderableWidget(Button.builder(
                Component.translatable("ui.hundred_years_war.farming_workstation.cancel"),
                button -> onClose()
        ).bounds(centerX + 10, centerY + 80, 40, 15).build());

        // Reset button - 重置按钮
        this.addRenderableWidget(Button.builder(
                Component.translatable("ui.hundred_years_war.farming_workstation.reset"),
                button -> {
                    // Reset only changes the temp values to 3 each and leaves the show-range flag
                    // alone; nothing is sent until confirm.
                    tempRangeLeft = 3;
                    tempRangeRight = 3;
                    tempRangeUp = 3;
                }
        ).bounds(centerX - 20, centerY + 63, 40, 15).build());

        // Display range toggle button
        // 显示范围切换按钮
        this.addRenderableWidget(Button.builder(
                Component.translatable(tempShowRange ? 
                    "ui.hundred_years_war.farming_workstation.hide_range" : 
                    "ui.hundred_years_war.farming_workstation.show_range"),
                button -> {
                    // The label names the action, not the state: while the range is shown the
                    // button offers to hide it.
                    tempShowRange = !tempShowRange;
                    button.setMessage(Component.translatable(tempShowRange ? 
                        "ui.hundred_years_war.farming_workstation.hide_range" : 
                        "ui.hundred_years_war.farming_workstation.show_range"));
                }
        ).bounds(centerX + 30, centerY + 63, 60, 15).build());
    }

    /**
     * Render interface
     * 渲染界面
     *
     * @param graphics Graphics render context
     *                 图形渲染上下文
     * @param mouseX Mouse X coordinate
     *               鼠标X坐标
     * @param mouseY Mouse Y coordinate
     *               鼠标Y坐标
     * @param partialTick Partial tick time
     *                    局部刻时间
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 更新所有重复按钮状态
        for (RepeatButton button : repeatButtons) {
            // Repeat buttons are ticked once per rendered frame, so the hold-to-repeat rate
            // follows the frame rate, not the game tick.
            button.tick();
        }
        
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // Render background
        // 渲染背景
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // The shader colour set here stays in effect for the fills and widgets drawn afterwards,
        // until it is reset at the end of render.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.8F);
        graphics.fill(centerX - 140, centerY - 100, centerX + 140, centerY + 100, 0x80000000);

        // Render title
        // 渲染标题
        graphics.drawCenteredString(font, this.title, centerX, centerY - 90, 0xFFFFFF);

        // Render range adjustment area
        // 渲染范围调节区域
        drawRangePreview(graphics, centerX, centerY);

        // Render range information
        // 渲染范围信息
        drawRangeInfo(graphics, centerX, centerY);

        // Widgets are drawn last by the superclass so the buttons sit on top of the dark panel and
        // the preview.
        super.render(graphics, mouseX, mouseY, partialTick);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Render range preview area
     * 渲染范围预览区域
     *
     * @param guiGraphics Graphics render context
     *                    图形渲染上下文
     * @param centerX Screen center X coordinate
     *                屏幕中心X坐标
     * @param centerY Screen center Y coordinate
     *                屏幕中心Y坐标
     */
    private void drawRangePreview(GuiGraphics guiGraphics, int centerX, int centerY) {
        int previewX = centerX - 60;
        int previewY = centerY - 30;
        int previewWidth = PREVIEW_SIZE;
        // The preview is 120 by 84 pixels, which is 15 columns by 10.5 rows of 8-pixel cells.
        int previewHeight = PREVIEW_SIZE - 36;

        // Background with border
        // 背景和边框
        guiGraphics.fill(previewX - 2, previewY - 2, previewX + previewWidth + 2, previewY + previewHeight + 2, 0xFF333333);
        guiGraphics.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, 0xFF666666);

        // Center position of the machine block in the grid
        // 机器方块在网格中的位置
        int centerGridX = 7;
        // Column 7 is the middle of the 15 columns (0 to 14), so 7 cells fit on each side; row 8
        // is the last whole row, since row 9 would end at pixel 80 and row 10 at 88, past 84.
        int centerGridY = 8;

        // Calculate work range boundaries based on corner position
        // 基于角落位置计算工作范围边界
        int startX = centerGridX - tempRangeLeft;
        int endX = centerGridX + tempRangeRight;
        int startY = centerGridY - tempRangeUp;
        // The area reaches upward only; the machine row is its bottom edge.
        int endY = centerGridY;  // 包含机器位置

        // Draw work area grid starting from the bottom corner
        // 从底部角落开始绘制工作范围网格
        for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
                // Cell coordinates can be negative or past the edge when a range exceeds what
                // fits; the check below drops those cells instead of clipping them.
                int gridX = previewX + (x * CELL_SIZE);
                int gridY = previewY + (y * CELL_SIZE);

                // Ensure grid is within preview area
                // 确保网格在预览区域内
                if (gridX >= previewX && gridX + CELL_SIZE <= previewX + previewWidth &&
                    gridY >= previewY && gridY + CELL_SIZE <= previewY + previewHeight) {

                    // Machine block gets red background
                    // 机器方块用红色背景
                    if (x == centerGridX && y == centerGridY) {
                        // The red cell is drawn one row below the machine's grid cell, at pixels
                        // 72 to 80 of row 9, so it shows under the green area rather than inside
                        // it.
                        guiGraphics.fill(gridX, gridY + CELL_SIZE, gridX + CELL_SIZE, gridY + CELL_SIZE * 2, 0xFFFF0000);
                    }

                    // Draw work range with semi-transparent green
                    // 工作范围用半透明绿色
                    guiGraphics.fill(gridX, gridY, gridX + CELL_SIZE, gridY + CELL_SIZE, 0x8000FF00);
                }
            }
        }

        // Draw limit indicators if the work area exceeds the preview
        // 如果超出显示范围，绘制指示器
        int leftEdgeX = previewX + (startX * CELL_SIZE);
        int rightEdgeX = previewX + (endX * CELL_SIZE);
        int topEdgeY = previewY + (startY * CELL_SIZE);
        
        // Left edge indicator with range number
        // 左侧边缘指示器，显示范围数字
        if (leftEdgeX < previewX) {
            int leftExcess = (previewX - leftEdgeX) / CELL_SIZE;
            String leftText = "+" + leftExcess;
            // The vertical position uses PREVIEW_SIZE / 2, i.e. 60 pixels down, not half of the
            // 84-pixel preview height.
            guiGraphics.drawString(font, leftText, previewX + 2, previewY + PREVIEW_SIZE / 2, 0xFFFF00, false);
        }
        
        // Right edge indicator with range number
        // 右侧边缘指示器，显示范围数字
        if (rightEdgeX + CELL_SIZE > previewX + previewWidth) {
            // Example: right range 8 gives endX 15, whose cell ends at 128, 8 past the 120-pixel
            // edge, so "+1" is shown.
            int rightExcess = ((rightEdgeX + CELL_SIZE) - (previewX + previewWidth)) / CELL_SIZE;
            String rightText = "+" + rightExcess;
            guiGraphics.drawString(font, rightText, previewX + previewWidth - 20, previewY + PREVIEW_SIZE / 2, 0xFFFF00, false);
        }
        
        // Top edge indicator with range number
        // 上方边缘指示器，显示范围数字
        if (topEdgeY < previewY) {
            // Example: up range 16 gives startY -8, 64 pixels above the preview, so "+8" is shown;
            // ranges up to 8 need no indicator.
            int topExcess = (previewY - topEdgeY) / CELL_SIZE;
            String topText = "+" + topExcess;
            guiGraphics.drawString(font, topText, previewX + previewWidth / 2 - 5, previewY + 2, 0xFFFF00, false);
        }
    }

    /**
     * Render range information
     * 渲染范围信息
     *
     * @param graphics Graphics render context
     *                 图形渲染上下文
     * @param centerX Screen center X coordinate
     *                屏幕中心X坐标
     * @param centerY Screen center Y coordinate
     *                屏幕中心Y坐标
     */
    private void drawRangeInfo(GuiGraphics graphics, int centerX, int centerY) {
        // Range information
        // 范围信息显示
        String leftInfo = Component.translatable("ui.hundred_years_war.farming_workstation.left", tempRangeLeft).getString();
        graphics.drawString(font, leftInfo, centerX - 120, centerY - 25, 0xFFFFFF, false);

        String rightInfo = Component.translatable("ui.hundred_years_war.farming_workstation.right", tempRangeRight).getString();
        graphics.drawString(font, rightInfo, centerX + 80, centerY - 25, 0xFFFFFF, false);

        String upInfo = Component.translatable("ui.hundred_years_war.farming_workstation.up", tempRangeUp).getString();
        graphics.drawString(font, upInfo, centerX - 15, centerY - 95, 0xFFFFFF, false);

        // Calculate interface dimensions for display
        // 计算界面尺寸用于显示
        int totalWidth = tempRangeLeft + tempRangeRight + 1;
        // Height counts the machine row too; an up range of 3 gives 4.
        int totalHeight = tempRangeUp + 1;
        String areaInfo = Component.translatable("ui.hundred_years_war.farming_workstation.work_area", totalWidth, totalHeight).getString();
        graphics.drawCenteredString(font, areaInfo, centerX, centerY + 15, 0xFFFFFF);
    }

    /**
     * Apply changes
     * 应用更改
     */
    private void applyChanges() {
        // Send range update packet to server
        // 发送范围更新包到服务器
        ClientPacketHandler.sendFarmingWorkstationRangePacket(
            blockEntity.getBlockPos(),
            tempRangeLeft,
            tempRangeRight,
            tempRangeUp,
            tempShowRange
        );
    }

    /**
     * Screen does not pause the game
     * 屏幕不暂停游戏
     *
     * @return false表示不暂停游戏
     */
    @Override
    public boolean isPauseScreen() {
        // Keeping the game running lets world state continue updating while the range is being
        // edited.
        return false;
    }
}
