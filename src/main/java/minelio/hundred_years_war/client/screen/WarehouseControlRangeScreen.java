/*
 * Client screen for editing a warehouse controller's work range: how far it reaches left, right
 * and up, a signed height value, and whether the range is shown. The constructor copies the block
 * entity's current values into temp fields, and the buttons change only those temp fields within
 * bounds. Each frame, render draws a panel, a grid preview and text labels from the temp values.
 * Confirm sends all temp values through ClientPacketHandler and closes the screen, while cancel
 * closes without sending. The show/hide toggle sends its packet at once, using the block entity's
 * stored ranges rather than the temp ones.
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
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;

/**
 * 仓库控制器范围设置界面
 */
public class WarehouseControlRangeScreen extends Screen {
    
    private static final int GUI_WIDTH = 256;
    /**
     * The panel spans centerY - 100 to centerY + 100, and the title is drawn 10 pixels below its
     * top edge.
     */
    private static final int GUI_HEIGHT = 200;
    
    /**
     * Supplies the starting values, the per-direction maximums, the position sent in packets, and
     * the storage block count, which is read again on every frame.
     */
    private final WarehouseControlBlockEntity blockEntity;
    
    // 临时范围值（用于界面显示）
    private int tempRangeLeft;
    private int tempRangeRight;
    private int tempRangeUp;
    /**
     * Signed value: the minus button stops at -10 and the plus button at getMaxRangeDown, so it
     * can hold negative numbers; drawRangeInfo shows its sign through different translation keys.
     */
    private int tempRangeDown;
    private boolean tempShowRange;
    
    // 预览区域
    private static final int PREVIEW_SIZE = 120;
    /**
     * 120 / 8 gives 15 grid columns (0 to 14), while the preview is only 120 - 36 = 84 pixels
     * tall, so only rows 0 to 9 fit completely.
     */
    private static final int CELL_SIZE = 8;

    /**
     * Kept in a separate list so that render can call tick() on each repeat button.
     */
    private final List<RepeatButton> repeatButtons = new ArrayList<>();
    
    /**
     * The title is empty, so the centered title draw in render shows nothing. Edits go to the temp
     * copies, so the block entity is not changed through this screen until a packet is sent.
     */
    public WarehouseControlRangeScreen(WarehouseControlBlockEntity blockEntity) {
        super(Component.literal(""));
        this.blockEntity = blockEntity;
        
        // 初始化临时值
        this.tempRangeLeft = blockEntity.getWorkRangeLeft();
        this.tempRangeRight = blockEntity.getWorkRangeRight();
        this.tempRangeUp = blockEntity.getWorkRangeUp();
        this.tempRangeDown = blockEntity.getWorkRangeDown();
        this.tempShowRange = blockEntity.isShowRange();
    }
    
    @Override
    protected void init() {
        super.init();
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        // Each direction gets a +/- pair with the bounds checked inside the action, so a value
        // never passes its maximum or drops below 0. The left pair sits at centerX - 120 and - 95,
        // and the right pair at centerX + 75 and + 100.
        RepeatButton btnLeftIncrease = new RepeatButton(centerX - 120, centerY, 20, 20, Component.literal("+"), () -> {
            if (tempRangeLeft < blockEntity.getMaxRangeLeft()) {
                tempRangeLeft++;
            }
        });
        this.addRenderableWidget(btnLeftIncrease);
        this.repeatButtons.add(btnLeftIncrease);
        RepeatButton btnLeftDecrease = new RepeatButton(centerX - 95, centerY, 20, 20, Component.literal("-"), () -> {
            if (tempRangeLeft > 0) {
                tempRangeLeft--;
            }
        });
        this.addRenderableWidget(btnLeftDecrease);
        this.repeatButtons.add(btnLeftDecrease);
        
        RepeatButton btnRightDecrease = new RepeatButton(centerX + 75, centerY, 20, 20, Component.literal("-"), () -> {
            if (tempRangeRight > 0) {
                tempRangeRight--;
            }
        });
        this.addRenderableWidget(btnRightDecrease);
        this.repeatButtons.add(btnRightDecrease);
        RepeatButton btnRightIncrease = new RepeatButton(centerX + 100, centerY, 20, 20, Component.literal("+"), () -> {
            if (tempRangeRight < blockEntity.getMaxRangeRight()) {
                tempRangeRight++;
            }
        });
        this.addRenderableWidget(btnRightIncrease);
        this.repeatButtons.add(btnRightIncrease);
        
        // The up pair is stacked vertically, with + at centerY - 80 above - at centerY - 55.
        RepeatButton btnUpIncrease = new RepeatButton(centerX - 10, centerY - 80, 20, 20, Component.literal("+"), () -> {
            if (tempRangeUp < blockEntity.getMaxRangeUp()) {
                tempRangeUp++;
            }
        });
        this.addRenderableWidget(btnUpIncrease);
        this.repeatButtons.add(btnUpIncrease);
        RepeatButton btnUpDecrease = new RepeatButton(centerX - 10, centerY - 55, 20, 20, Component.literal("-"), () -> {
            if (tempRangeUp > 0) {
                tempRangeUp--;
            }
        });
        this.addRenderableWidget(btnUpDecrease);
        this.repeatButtons.add(btnUpDecrease);
        
        // The height pair sits at the bottom left. Its lower floor is -10 rather than 0, unlike
        // the other three directions.
        RepeatButton btnDownIncrease = new RepeatButton(centerX - 135, centerY + 75, 20, 20, Component.literal("+"), () -> {
            if (tempRangeDown < blockEntity.getMaxRangeDown()) {
                tempRangeDown++;
            }
        });
        this.addRenderableWidget(btnDownIncrease);
        this.repeatButtons.add(btnDownIncrease);
        RepeatButton btnDownDecrease = new RepeatButton(centerX - 110, centerY + 75, 20, 20, Component.literal("-"), () -> {
            if (tempRangeDown > -10) {
                tempRangeDown--;
            }
        });
        this.addRenderableWidget(btnDownDecrease);
        this.repeatButtons.add(btnDownDecrease);
        
        // applyChanges runs before onClose so the packet carries the edited temp values before the
        // screen goes away.
        this.addRenderableWidget(Button.builder(
            Component.translatable("ui.hundred_years_war.warehouse_control.confirm"),
            button -> {
                applyChanges();
                this.onClose();
            }
        ).bounds(centerX - 50, centerY + 80, 40, 15).build());
        
        this.addRenderableWidget(Button.builder(
            Component.translatable("ui.hundred_years_war.warehouse_control.cancel"),
            button -> this.onClose()
        ).bounds(centerX + 10, centerY + 80, 40, 15).build());
        
        // Reset changes only the temp values, to 3/3/3/-3, without comparing them to the block
        // entity's maximums. Nothing is sent until confirm.
        this.addRenderableWidget(Button.builder(
            Component.translatable("ui.hundred_years_war.warehouse_control.reset"),
            button -> {
                tempRangeLeft = 3;
                tempRangeRight = 3;
                tempRangeUp = 3;
                tempRangeDown = -3;
            }
        ).bounds(centerX - 20, centerY + 63, 40, 15).build());
        
        // The starting label is picked from tempShowRange when init runs. Each click flips the
        // flag and relabels the button to match.
        this.addRenderableWidget(Button.builder(
            Component.translatable(tempShowRange ? 
                "ui.hundred_years_war.warehouse_control.hide_range" : 
                "ui.hundred_years_war.warehouse_control.show_range"),
            button -> {
                tempShowRange = !tempShowRange;
                // The packet carries the block entity's stored ranges, not the temp ones, so
                // pending range edits are not sent here. They still depend on confirm.
                button.setMessage(Component.translatable(tempShowRange ? 
                    "ui.hundred_years_war.warehouse_control.hide_range" : 
                    "ui.hundred_years_war.warehouse_control.show_range"));
                // 立即发送显示范围更新
                ClientPacketHandler.sendWarehouseRangeUpdate(
                    blockEntity.getBlockPos(),
                    blockEntity.getWorkRangeLeft(),
                    blockEntity.getWorkRangeRight(),
                    blockEntity.getWorkRangeUp(),
                    blockEntity.getWorkRangeDown(),
                    tempShowRange
                );
            }
        ).bounds(centerX + 30, centerY + 63, 60, 15).build());
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // tick() is driven from render, so it runs once per rendered frame, not once per game
        // tick.
        for (RepeatButton button : this.repeatButtons) {
            button.tick();
        }

        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        // 设置着色器和半透明颜色
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // The 0.8 alpha tint applies to every draw until the reset to full opacity after
        // super.render. Without that reset, the tint would carry over into later rendering.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.8F);
        
        // 绘制主背景面板
        graphics.fill(centerX - 140, centerY - GUI_HEIGHT / 2, 
                centerX + 140, centerY + GUI_HEIGHT / 2, 0x80000000);
        
        // 绘制标题
        graphics.drawCenteredString(this.font, this.title, centerX, centerY - GUI_HEIGHT / 2 + 10, 0xFFFFFF);
        
        // 绘制范围预览区域
        drawRangePreview(graphics, centerX, centerY);
        
        // 绘制范围信息
        drawRangeInfo(graphics, centerX, centerY);
        
        // super.render draws the widgets after the panel and preview, so the buttons appear on top
        // of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
    
    /**
     * The preview is a 120 by 84 pixel box starting at centerY - 30. The controller sits at grid
     * column 7, row 8. The range is the block of cells from column 7 - left to 7 + right and from
     * row 8 - up to row 8. For example, left = right = up = 3 gives columns 4 to 10 and rows 5 to
     * 8, which is 28 green cells.
     */
    private void drawRangePreview(GuiGraphics graphics, int centerX, int centerY) {
        int previewX = centerX - PREVIEW_SIZE / 2;
        int previewY = centerY - 30;
        
        // 绘制预览区域背景
        graphics.fill(previewX - 2, previewY - 2, previewX + PREVIEW_SIZE + 2, 
                previewY + PREVIEW_SIZE - 36 + 2, 0xFF333333);
        graphics.fill(previewX, previewY, previewX + PREVIEW_SIZE, 
                previewY + PREVIEW_SIZE - 36, 0xFF666666);
        
        // 绘制网格和范围
        int centerGridX = PREVIEW_SIZE / CELL_SIZE / 2;  // 15 / 2 = 7
        int centerGridY = 8;
        
        // 计算实际范围在网格中的位置
        int gridLeft = centerGridX - tempRangeLeft;
        int gridRight = centerGridX + tempRangeRight;
        int gridTop = centerGridY - tempRangeUp;
        int gridBottom = centerGridY;  // 中心行作为底部边界
        
        // 绘制范围区域
        for (int gridX = gridLeft; gridX <= gridRight; gridX++) {
            // Cells outside the box are skipped one at a time. With these grid sizes, left and
            // right fit up to 7 and up fits up to 8.
            for (int gridY = gridTop; gridY <= gridBottom; gridY++) {
                // 计算实际屏幕坐标
                int pixelX = previewX + gridX * CELL_SIZE;
                int pixelY = previewY + gridY * CELL_SIZE;
                
                // 检查是否在预览区域内
                if (pixelX >= previewX && pixelX + CELL_SIZE <= previewX + PREVIEW_SIZE &&
                    pixelY >= previewY && pixelY + CELL_SIZE <= previewY + PREVIEW_SIZE - 36) {
                    // 绘制半透明绿色方框，表示范围
                    graphics.fill(pixelX, pixelY, pixelX + CELL_SIZE, pixelY + CELL_SIZE, 0x8000FF00);
                }
            }
        }
        
        // 绘制工作台位置（在中心格子正下方）
        int workstationPixelX = previewX + centerGridX * CELL_SIZE;
        int workstationPixelY = previewY + centerGridY * CELL_SIZE;
        // The red marker fills pixels 72 to 80 below the top of the preview, which is the row
        // under the range's bottom row. It passes this check because 80 is no more than 84 + 8.
        if (workstationPixelX >= previewX && workstationPixelX + CELL_SIZE <= previewX + PREVIEW_SIZE &&
            workstationPixelY + 8 >= previewY && workstationPixelY + 16 <= previewY + PREVIEW_SIZE - 36 + 8) {
            // 在工作台下方绘制一个8像素高的标记
            graphics.fill(workstationPixelX, workstationPixelY + 8, 
                         workstationPixelX + CELL_SIZE, workstationPixelY + 16, 0xFFFF0000);
        }
        
        // 显示超出范围的格子数量（不绘制方框）
        int totalWidth = tempRangeLeft + tempRangeRight + 1;  // +1 包括工作台位置
        int totalDepth = tempRangeUp + 1;  // 从工作台位置往上计算
        
        // 计算超出预览区域的格子数
        int workAreaPixelX = previewX + gridLeft * CELL_SIZE;
        int workAreaPixelY = previewY + gridTop * CELL_SIZE;
        int workAreaPixelWidth = totalWidth * CELL_SIZE;
        int workAreaPixelHeight = totalDepth * CELL_SIZE;
        
        boolean exceedsLeft = workAreaPixelX < previewX;
        boolean exceedsRight = workAreaPixelX + workAreaPixelWidth > previewX + PREVIEW_SIZE;
        boolean exceedsUp = workAreaPixelY < previewY;
        
        if (exceedsLeft) {
            // Counts the cells cut off on that side. For left = 10, gridLeft is -3, so the area
            // starts 24 pixels left of the box and "+3" is drawn.
            int excess = (previewX - workAreaPixelX) / CELL_SIZE;
            graphics.drawString(this.font, "+" + excess, previewX + 2, previewY + PREVIEW_SIZE / 2, 0xFFFF00, false);
        }
        if (exceedsRight) {
            // For left = 3 and right = 10, the area starts at pixel 32 and is 14 * 8 = 112 pixels
            // wide. It ends at 144, which is 24 pixels past 120, so "+3" is drawn; that equals
            // right - 7.
            int excess = (workAreaPixelX + workAreaPixelWidth - (previewX + PREVIEW_SIZE)) / CELL_SIZE;
            graphics.drawString(this.font, "+" + excess, previewX + PREVIEW_SIZE - 20, previewY + PREVIEW_SIZE / 2, 0xFFFF00, false);
        }
        if (exceedsUp) {
            // For up = 10, gridTop is -2, so "+2" is drawn; that equals up - 8.
            int excess = (previewY - workAreaPixelY) / CELL_SIZE;
            graphics.drawString(this.font, "+" + excess, previewX + PREVIEW_SIZE / 2 - 5, previewY + 2, 0xFFFF00, false);
        }
    }
    
    /**
     * Draws the text labels at fixed offsets from the screen center, all taken from the temp
     * values except the storage count.
     */
    private void drawRangeInfo(GuiGraphics graphics, int centerX, int centerY) {
        // 绘制左右范围数值
        graphics.drawString(this.font,
            Component.translatable("ui.hundred_years_war.warehouse_control.left", tempRangeLeft).getString(),
            centerX - 120, centerY - 25, 0xFFFFFF, false);
        
        graphics.drawString(this.font,
            Component.translatable("ui.hundred_years_war.warehouse_control.right", tempRangeRight).getString(),
            centerX + 80, centerY - 25, 0xFFFFFF, false);
        
        // 绘制上方范围数值
        graphics.drawString(this.font,
            Component.translatable("ui.hundred_years_war.warehouse_control.up", tempRangeUp).getString(),
            centerX - 15, centerY - 95, 0xFFFFFF, false);
        
        // 绘制高度数值
        String heightText = tempRangeDown >= 0 ? 
            Component.translatable("ui.hundred_years_war.warehouse_control.height_up", tempRangeDown).getString() :
            Component.translatable("ui.hundred_years_war.warehouse_control.height_down", -tempRangeDown).getString();
        graphics.drawString(this.font, heightText, centerX - 135, centerY + 95, 0xFFFFFF, false);
        
        // 绘制工作范围总数
        int totalWidth = tempRangeLeft + tempRangeRight + 1;
        int totalDepth = tempRangeUp + 1;
        // The height combines up with the magnitude of the height value. For example, up = 3 and
        // down = -3 give 3 + 3 + 1 = 7.
        int totalHeight = tempRangeUp + Math.abs(tempRangeDown) + 1;
        
        graphics.drawCenteredString(this.font,
            Component.translatable("ui.hundred_years_war.warehouse_control.work_range", 
                totalWidth, totalDepth, totalHeight).getString(),
            centerX, centerY + 15, 0xFFFFFF);
        
        // 绘制仓库方块数量
        int storageBlocks = blockEntity.getStorageBlockCount();
        graphics.drawCenteredString(this.font,
            Component.translatable("ui.hundred_years_war.warehouse_control.storage_blocks", storageBlocks).getString(),
            centerX, centerY + 35, 0xFFFFFF);
    }
    
    /**
     * Called only from the confirm button. It sends all four temp ranges together with
     * tempShowRange.
     */
    private void applyChanges() {
        // 发送所有更新（包括显示范围）
        ClientPacketHandler.sendWarehouseRangeUpdate(
            blockEntity.getBlockPos(),
            tempRangeLeft,
            tempRangeRight,
            tempRangeUp,
            tempRangeDown,
            tempShowRange
        );
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
