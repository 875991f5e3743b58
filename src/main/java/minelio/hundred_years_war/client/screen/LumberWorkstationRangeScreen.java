/*
 * Lets the player edit a lumber workstation's left, right and upward work range and its show-range
 * flag on copies held in this screen. A grid preview and numeric labels are redrawn from those
 * copies every frame. The six repeat buttons step the copies within fixed limits, reset sets the
 * three ranges back to 3, and the toggle flips the flag and its label. Only the confirm button
 * sends the values, through a client packet carrying the block's position, before closing; cancel
 * closes without sending, and the block entity itself is only read here.
 */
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
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;

/**
 * 伐木工作站范围调整GUI
 */
public class LumberWorkstationRangeScreen extends Screen {

    private static final int GUI_WIDTH = 256;
    private static final int GUI_HEIGHT = 176;
    
    /**
     * Read in the constructor for starting values and in applyChanges for its position; this
     * screen never modifies it.
     */
    private final LumberWorkstationBlockEntity blockEntity;
    /**
     * These are working copies edited by the buttons: each plus only increments while the value is
     * below its limit, and each minus only decrements while it is above 0.
     */
    private int tempRangeLeft;
    private int tempRangeRight;
    private int tempRangeUp;
    private boolean tempShowRange;
    
    // 预览区域常量
    private static final int PREVIEW_SIZE = 120; // 预览区域大小
    /**
     * A 120-pixel preview with 8-pixel cells holds 15 columns, indexes 0 to 14. Only 84 pixels of
     * height are used, which fits 10 full rows, indexes 0 to 9.
     */
    private static final int CELL_SIZE = 8;      // 每个格子的大小
    private static final int MAX_DISPLAY_RANGE = 8;
    
    // 按钮管理
    private final List<RepeatButton> repeatButtons = new ArrayList<>();
    
    // 范围限制
    private static final int MAX_RANGE_LEFT = 10;
    /**
     * These upper bounds are checked only by the plus buttons; the lower bound of 0 is checked by
     * the minus buttons.
     */
    private static final int MAX_RANGE_RIGHT = 10;
    private static final int MAX_RANGE_UP = 20;
    
    public LumberWorkstationRangeScreen(LumberWorkstationBlockEntity blockEntity) {
        super(Component.literal(""));
        this.blockEntity = blockEntity;
        
        // 初始化临时范围值
        this.tempRangeLeft = blockEntity.getWorkRangeLeft();
        this.tempRangeRight = blockEntity.getWorkRangeRight();
        this.tempRangeUp = blockEntity.getWorkRangeUp();
        // Copying at construction means each new range screen starts from the block entity's
        // values at that moment, so unconfirmed edits from an earlier screen are gone.
        this.tempShowRange = blockEntity.isShowRange();
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Every widget and drawing position is an offset from the screen centre, computed here and
        // again in render, so the layout follows the window size.
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        // 左右范围调整按钮（支持长按）
        RepeatButton leftPlusBtn = new RepeatButton(centerX - 120, centerY, 20, 20,
            Component.literal("+"), () -> {
                // The guard makes any further press at the limit a no-op instead of pushing the
                // value past MAX_RANGE_LEFT.
                if (tempRangeLeft < MAX_RANGE_LEFT) tempRangeLeft++;
            });
        this.addRenderableWidget(leftPlusBtn);
        // The button is also kept in repeatButtons so render can tick it; addRenderableWidget
        // alone only draws it and routes input to it.
        repeatButtons.add(leftPlusBtn);
        
        RepeatButton leftMinusBtn = new RepeatButton(centerX - 95, centerY, 20, 20, 
            Component.literal("-"), () -> {
                if (tempRangeLeft > 0) tempRangeLeft--;
            });
        this.addRenderableWidget(leftMinusBtn);
        repeatButtons.add(leftMinusBtn);
        
        RepeatButton rightMinusBtn = new RepeatButton(centerX + 75, centerY, 20, 20,
            Component.literal("-"), () -> {
                if (tempRangeRight > 0) tempRangeRight--;
            });
        this.addRenderableWidget(rightMinusBtn);
        repeatButtons.add(rightMinusBtn);
        
        RepeatButton rightPlusBtn = new RepeatButton(centerX + 100, centerY, 20, 20,
            Component.literal("+"), () -> {
                if (tempRangeRight < MAX_RANGE_RIGHT) tempRangeRight++;
            });
        this.addRenderableWidget(rightPlusBtn);
        repeatButtons.add(rightPlusBtn);
        
        // 上方范围调整按钮（支持长按）
        RepeatButton upPlusBtn = new RepeatButton(centerX - 10, centerY - 80, 20, 20,
            Component.literal("+"), () -> {
                if (tempRangeUp < MAX_RANGE_UP) tempRangeUp++;
            });
        this.addRenderableWidget(upPlusBtn);
        repeatButtons.add(upPlusBtn);
        
        RepeatButton upMinusBtn = new RepeatButton(centerX - 10, centerY - 55, 20, 20,
            Component.literal("-"), () -> {
                if (tempRangeUp > 0) tempRangeUp--;
            });
        this.addRenderableWidget(upMinusBtn);
        repeatButtons.add(upMinusBtn);
        
        // 确认按钮
        this.addRenderableWidget(
            Button.builder(
                Component.translatable("ui.hundred_years_war.lumber_workstation.confirm"),
                button -> {
                    // Sending happens before onClose, which for a plain Screen clears the current
                    // screen, so the player returns to the world rather than to the container
                    // screen.
                    applyChanges();
                    onClose();
                }
            )
            .bounds(centerX - 50, centerY + 80, 40, 15)
            .build()
        );
        
        // 取消按钮
        this.addRenderableWidget(
            Button.builder(
                Component.translatable("ui.hundred_years_war.lumber_workstation.cancel"),
                button -> onClose()
            )
            .bounds(centerX + 10, centerY + 80, 40, 15)
            .build()
        );
        
        // 添加重置到默认值的按钮
        this.addRenderableWidget(
            Button.builder(
                Component.translatable("ui.hundred_years_war.lumber_workstation.reset"),
                button -> {
                    // Reset changes only the three range copies, not the show-range flag, and
                    // sends nothing until confirm.
                    tempRangeLeft = 3;
                    tempRangeRight = 3;
                    tempRangeUp = 3;
                }
            )
            .bounds(centerX - 20, centerY + 63, 40, 15)
            .build()
        );
        
        // 显示/隐藏范围按钮（放在重置按钮旁边）
        this.addRenderableWidget(
            Button.builder(
                Component.translatable(tempShowRange ? 
                    "ui.hundred_years_war.lumber_workstation.hide_range" : 
                    "ui.hundred_years_war.lumber_workstation.show_range"),
                button -> {
                    // The label is rebuilt here because the one chosen in init reflects only the
                    // flag's value at that time.
                    tempShowRange = !tempShowRange;
                    button.setMessage(Component.translatable(tempShowRange ? 
                        "ui.hundred_years_war.lumber_workstation.hide_range" : 
                        "ui.hundred_years_war.lumber_workstation.show_range"));
                }
            )
            .bounds(centerX + 30, centerY + 63, 60, 15)
            .build()
        );
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 更新按钮状态（支持长按连续点击）
        for (RepeatButton button : repeatButtons) {
            // Each repeat button is ticked once per rendered frame, before anything is drawn.
            button.tick();
        }
        
        // 渲染背景
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        // 绘制背景面板
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // The 0.8 alpha stays in effect for later RenderSystem-based drawing until it is reset at
        // the end of render; the fill below carries its own colour.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.8F);
        
        // This is a 280×200 translucent backdrop centred on the screen; the preview, labels and
        // buttons are drawn over it.
        guiGraphics.fill(centerX - 140, centerY - 100, centerX + 140, centerY + 100, 0x80000000);
        
        // 绘制标题
        guiGraphics.drawCenteredString(this.font, this.title, centerX, centerY - 90, 0xFFFFFF);
        
        // 渲染范围预览
        drawRangePreview(guiGraphics, centerX, centerY);
        
        // 显示范围信息
        drawRangeInfo(guiGraphics, centerX, centerY);
        
        // 渲染按钮
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
    
    /**
     * Maps the working ranges onto a fixed grid where the workstation sits at column 7, row 8.
     * Cells outside the visible 15×10 grid are skipped, and the count of hidden cells on each
     * clipped side is printed instead.
     */
    private void drawRangePreview(GuiGraphics guiGraphics, int centerX, int centerY) {
        // 预览区域位置（向下偏移，避免与上方按钮重叠）
        int previewX = centerX - PREVIEW_SIZE / 2;
        // The 120×84 area spans centerX − 60 to centerX + 60 and centerY − 30 to centerY + 54,
        // with a 2-pixel darker border drawn around it first.
        int previewY = centerY - 30;
        
        // 绘制预览区域背景
        guiGraphics.fill(previewX - 2, previewY - 2, previewX + PREVIEW_SIZE + 2, previewY + PREVIEW_SIZE - 36 + 2, 0xFF333333);
        guiGraphics.fill(previewX, previewY, previewX + PREVIEW_SIZE, previewY + PREVIEW_SIZE - 36, 0xFF666666);
        
        // 计算中心方块在预览网格中的位置
        int centerBlockX = 7;   // 中心X坐标
        // Column 7 is the middle of columns 0–14, so up to 7 cells fit on each side. Row 8 leaves
        // row 9 free for the red marker below and lets up to 8 cells fit above.
        int centerBlockY = 8;   // 中心Y坐标
        
        // 计算工作区域在预览网格中的位置
        int workAreaStartX = centerBlockX - tempRangeLeft;
        int workAreaEndX = centerBlockX + tempRangeRight;
        int workAreaStartY = centerBlockY - tempRangeUp;
        // The area ends at the centre row, because the range only grows upward from it.
        int workAreaEndY = centerBlockY;
        
        // 绘制工作区域网格
        for (int x = workAreaStartX; x <= workAreaEndX; x++) {
            for (int y = workAreaStartY; y <= workAreaEndY; y++) {
                int blockX = previewX + x * CELL_SIZE;
                // Cell (x, y) starts at previewX + 8x and previewY + 8y; with left 3 the first
                // column is 4, drawn at previewX + 32.
                int blockY = previewY + y * CELL_SIZE;
                
                // 确保方块在预览区域内
                if (blockX >= previewX && blockX + CELL_SIZE <= previewX + PREVIEW_SIZE &&
                    blockY >= previewY && blockY + CELL_SIZE <= previewY + PREVIEW_SIZE - 36) {
                    // 先绘制中心方块（红色，在底部，作为大树底部）
                    if (x == centerBlockX && y == centerBlockY) {
                        // The red marker is drawn one cell below the centre cell, at row 9, so the
                        // green area sits above it. The bounds check only tests the green cell,
                        // and row 9 ends at pixel 80, inside the 84-pixel area.
                        guiGraphics.fill(blockX, blockY + CELL_SIZE, blockX + CELL_SIZE, blockY + CELL_SIZE * 2, 0xFFFF0000);
                    }
                    // 再绘制所选区域方块（绿色，透明，覆盖在中心方块上方）
                    guiGraphics.fill(blockX, blockY, blockX + CELL_SIZE, blockY + CELL_SIZE, 0x8000FF00);  // 半透明绿色
                }
            }
        }
        
        // 绘制超出预览区域的提示
        int totalRangeX = tempRangeLeft + tempRangeRight + 1;
        int totalRangeY = tempRangeUp + 1;
        int actualStartX = previewX + workAreaStartX * CELL_SIZE;
        int actualStartY = previewY + workAreaStartY * CELL_SIZE;
        // This reduces to previewX + (8 + right) × 8, the pixel just past the last column.
        int actualEndX = actualStartX + totalRangeX * CELL_SIZE;
        
        boolean exceedsLeft = actualStartX < previewX;
        boolean exceedsRight = actualEndX > previewX + PREVIEW_SIZE;
        boolean exceedsUp = actualStartY < previewY;
        
        // 显示超出提示
        if (exceedsLeft) {
            // Example: left 10 puts the start at column −3, 24 pixels left of the area, so the
            // label reads +3.
            int exceedX = (previewX - actualStartX) / CELL_SIZE;
            guiGraphics.drawString(this.font, "+" + exceedX, previewX + 2, previewY + 60, 0xFFFF00, false);
        }
        if (exceedsRight) {
            // Example: right 10 ends at previewX + 144, 24 pixels past 120, so the label reads +3.
            // Right 7 ends exactly at 120 and shows nothing.
            int exceedX = (actualEndX - previewX - PREVIEW_SIZE) / CELL_SIZE;
            guiGraphics.drawString(this.font, "+" + exceedX, previewX + PREVIEW_SIZE - 20, previewY + 60, 0xFFFF00, false);
        }
        if (exceedsUp) {
            // Example: up 20 starts at row −12, so the label reads +12. Up 8 starts at row 0 and
            // shows nothing.
            int exceedY = (previewY - actualStartY) / CELL_SIZE;
            guiGraphics.drawString(this.font, "+" + exceedY, previewX + PREVIEW_SIZE / 2 - 5, previewY + 2, 0xFFFF00, false);
        }
    }
    
    /**
     * Draws the current left, right and up copies beside their buttons and the total area below
     * the preview.
     */
    private void drawRangeInfo(GuiGraphics guiGraphics, int centerX, int centerY) {
        // 在左右按钮上方显示范围数值
        guiGraphics.drawString(this.font,
            Component.translatable("ui.hundred_years_war.lumber_workstation.left", tempRangeLeft).getString(),
            centerX - 120, centerY - 25, 0xFFFFFF, false);
            
        guiGraphics.drawString(this.font,
            Component.translatable("ui.hundred_years_war.lumber_workstation.right", tempRangeRight).getString(),
            centerX + 80, centerY - 25, 0xFFFFFF, false);
            
        guiGraphics.drawString(this.font,
            Component.translatable("ui.hundred_years_war.lumber_workstation.up", tempRangeUp).getString(),
            centerX - 15, centerY - 95, 0xFFFFFF, false);
            
        // 显示总范围
        int totalWidth = tempRangeLeft + tempRangeRight + 1;
        // With the reset values 3, 3 and 3, this gives a 7 by 4 area.
        int totalHeight = tempRangeUp + 1;
        guiGraphics.drawCenteredString(this.font,
            Component.translatable("ui.hundred_years_war.lumber_workstation.work_area", totalWidth, totalHeight).getString(),
            centerX, centerY + 15, 0xFFFFFF);
    }
    
    /**
     * Only the edited values and the block position are sent; the local block entity is left as it
     * is.
     */
    private void applyChanges() {
        // 发送数据包到服务器更新方块实体
        ClientPacketHandler.sendLumberWorkstationRangePacket(blockEntity.getBlockPos(), tempRangeLeft, tempRangeRight, tempRangeUp, tempShowRange);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world running while this screen is open.
        return false;
    }
}
