/*
 * Edits a mining workstation's work range on the client before anything is sent. The constructor
 * copies the block entity's left, right, up, down and show-range values into temp fields. The
 * repeat and plain buttons change only those copies, and render draws a cell preview and text from
 * them on every frame. Only the confirm button calls applyChanges, which sends all five values
 * with the block position through ClientPacketHandler. Cancel just closes, so the copies are
 * dropped.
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
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;

public class MiningWorkstationRangeScreen extends Screen {
    private static final int GUI_WIDTH = 256;
    private static final int GUI_HEIGHT = 200;

    private final MiningWorkstationBlockEntity blockEntity;
    /**
     * Working copies that the buttons edit. The step buttons keep left and right within 0..25 and
     * up within 0..50, but the values loaded from the block entity are not clamped here.
     */
    private int tempRangeLeft;
    private int tempRangeRight;
    private int tempRangeUp;
    /**
     * Filled from getWorkRangeDown and sent back in that same slot. The height buttons keep it
     * within -50..50.
     */
    private int tempHeight; // 支持正值（上方）和负值（下方）
    private boolean tempShowRange;

    // 预览参数
    private static final int PREVIEW_SIZE = 120;
    /**
     * With 8-pixel cells, the 120-pixel-wide, 84-pixel-high preview holds 15 columns and 10 full
     * rows.
     */
    private static final int CELL_SIZE = 8; // 格子大小
    /**
     * Puts the workstation at column 7, with seven cells free on each side, and the bottom work
     * row at row 8.
     */
    private static final int MAX_DISPLAY_RANGE = 8; // 最大显示范围

    // 按钮列表，用于长按检测
    private final List<RepeatButton> repeatButtons = new ArrayList<>();

    // GUI控制参数的最大和最小值
    private static final int MAX_RANGE_LEFT = 25;
    private static final int MAX_RANGE_RIGHT = 25;
    private static final int MAX_RANGE_UP = 50;
    private static final int MAX_RANGE_DOWN = 50;
    /**
     * Lower bound for tempHeight; MAX_RANGE_DOWN serves as its upper bound.
     */
    private static final int MIN_RANGE_DOWN = -50;

    public MiningWorkstationRangeScreen(MiningWorkstationBlockEntity blockEntity) {
        // The title is empty, so the centered title drawn in render shows nothing.
        super(Component.literal(""));
        this.blockEntity = blockEntity;

        // 初始化临时值为当前设置值
        this.tempRangeLeft = blockEntity.getWorkRangeLeft();
        this.tempRangeRight = blockEntity.getWorkRangeRight();
        this.tempRangeUp = blockEntity.getWorkRangeUp();
        this.tempHeight = blockEntity.getWorkRangeDown();
        this.tempShowRange = blockEntity.isShowRange();
    }

    @Override
    protected void init() {
        super.init();

        // Every widget position is an offset from the screen center, recomputed each time init
        // runs.
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // 创建左侧控制按钮（支持长按）
        RepeatButton leftPlusBtn = new RepeatButton(centerX - 120, centerY, 20, 20, Component.literal("+"), () -> {
            // Each step lambda moves one value by one and ignores the press at its bound, so
            // holding a button at the limit changes nothing.
            if (tempRangeLeft < MAX_RANGE_LEFT) tempRangeLeft++;
        });
        this.addRenderableWidget(leftPlusBtn);
        repeatButtons.add(leftPlusBtn);

        RepeatButton leftMinusBtn = new RepeatButton(centerX - 95, centerY, 20, 20, Component.literal("-"), () -> {
            if (tempRangeLeft > 0) tempRangeLeft--;
        });
        this.addRenderableWidget(leftMinusBtn);
        repeatButtons.add(leftMinusBtn);

        // 创建右侧控制按钮（支持长按）
        RepeatButton rightMinusBtn = new RepeatButton(centerX + 75, centerY, 20, 20, Component.literal("-"), () -> {
            if (tempRangeRight > 0) tempRangeRight--;
        });
        this.addRenderableWidget(rightMinusBtn);
        repeatButtons.add(rightMinusBtn);

        RepeatButton rightPlusBtn = new RepeatButton(centerX + 100, centerY, 20, 20, Component.literal("+"), () -> {
            if (tempRangeRight < MAX_RANGE_RIGHT) tempRangeRight++;
        });
        this.addRenderableWidget(rightPlusBtn);
        repeatButtons.add(rightPlusBtn);

        // 创建上方控制按钮（前方深度）（支持长按）
        RepeatButton upPlusBtn = new RepeatButton(centerX - 10, centerY - 80, 20, 20, Component.literal("+"), () -> {
            if (tempRangeUp < MAX_RANGE_UP) tempRangeUp++;
        });
        this.addRenderableWidget(upPlusBtn);
        repeatButtons.add(upPlusBtn);

        RepeatButton upMinusBtn = new RepeatButton(centerX - 10, centerY - 55, 20, 20, Component.literal("-"), () -> {
            if (tempRangeUp > 0) tempRangeUp--;
        });
        this.addRenderableWidget(upMinusBtn);
        repeatButtons.add(upMinusBtn);

        // 创建高度控制按钮（上方/下方）（支持长按）- 位于左下角
        RepeatButton heightPlusBtn = new RepeatButton(centerX - 135, centerY + 75, 20, 20, Component.literal("+"),
            () -> {
                // Height is the only value allowed below zero: + stops at 50 and - stops at -50.
                // The sign later picks the up or down label.
                if (tempHeight < MAX_RANGE_DOWN) tempHeight++;
            });
        this.addRenderableWidget(heightPlusBtn);
        repeatButtons.add(heightPlusBtn);

        RepeatButton heightMinusBtn = new RepeatButton(centerX - 110, centerY + 75, 20, 20, Component.literal("-"),
            () -> {
                if (tempHeight > MIN_RANGE_DOWN) tempHeight--;
            });
        this.addRenderableWidget(heightMinusBtn);
        repeatButtons.add(heightMinusBtn);

        // 确定按钮
        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.mining_workstation.confirm"), (button) -> {
            // Sending comes before closing; closing alone, as cancel does, discards the edited
            // values.
            this.applyChanges();
            this.onClose();
        }).bounds(centerX - 50, centerY + 80, 40, 15).build());

        // 取消按钮
        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.mining_workstation.cancel"), (button) -> {
            this.onClose();
        }).bounds(centerX + 10, centerY + 80, 40, 15).build());

        // 重置按钮
        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.mining_workstation.reset"), (button) -> {
            // Reset restores 3/3/3 and a height of -1. It leaves the show-range toggle alone and
            // sends nothing, so the user still has to confirm.
            this.tempRangeLeft = 3;
            this.tempRangeRight = 3;
            this.tempRangeUp = 3;
            this.tempHeight = -1;
        }).bounds(centerX - 20, centerY + 63, 40, 15).build());

        // 显示范围切换按钮
        this.addRenderableWidget(Button.builder(Component.translatable(this.tempShowRange ? "ui.hundred_years_war.mining_workstation.hide_range" : "ui.hundred_years_war.mining_workstation.show_range"), (button) -> {
            this.tempShowRange = !this.tempShowRange;
            button.setMessage(Component.translatable(this.tempShowRange ? "ui.hundred_years_war.mining_workstation.hide_range" : "ui.hundred_years_war.mining_workstation.show_range"));
        }).bounds(centerX + 30, centerY + 63, 60, 15).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 更新所有长按按钮
        for (RepeatButton button : repeatButtons) {
            // Driven from render, so each RepeatButton's tick runs once per drawn frame, before
            // anything is drawn.
            button.tick();
        }

        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // 绘制主要内容
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // 绘制背景
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // The 0.8 alpha tint is set before the panel fill and reset to opaque white after
        // super.render, so it does not carry into later drawing.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.8F);
        // A 280x200 half-transparent black panel centered on the screen.
        guiGraphics.fill(centerX - 140, centerY - 100, centerX + 140, centerY + 100, 0x80000000);

        // 绘制标题
        guiGraphics.drawCenteredString(this.font, this.title, centerX, centerY - 90, 0xFFFFFF);

        // 绘制范围预览
        drawRangePreview(guiGraphics, centerX, centerY);

        // 绘制范围信息
        drawRangeInfo(guiGraphics, centerX, centerY);

        // Widgets are drawn last, so the buttons sit over the panel, preview and text.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private void drawRangePreview(GuiGraphics guiGraphics, int centerX, int centerY) {
        int previewX = centerX - PREVIEW_SIZE / 2;
        // The preview is 120 pixels wide and centered, and its top lies at centerY-30. Its usable
        // height is PREVIEW_SIZE-36 = 84 pixels.
        int previewY = centerY - PREVIEW_SIZE / 2 + 30; // 无UI预览，只绘制表格

        // 绘制预览区域背景
        guiGraphics.fill(previewX - 2, previewY - 2, previewX + PREVIEW_SIZE + 2, previewY + PREVIEW_SIZE - 36 + 2, 0xFF333333);
        // A dark 2-pixel border is drawn first, then the gray area. Cells below are clipped
        // against this 120x84 rectangle.
        guiGraphics.fill(previewX, previewY, previewX + PREVIEW_SIZE, previewY + PREVIEW_SIZE - 36, 0xFF666666);

        // 计算工作范围，确保完全覆盖所有设置的范围
        int centerGridX = MAX_DISPLAY_RANGE - 1; // 矿场站的x位置
        // Row 8 is the last work row; the red workstation cell is drawn one row lower, at row 9.
        int centerGridY = MAX_DISPLAY_RANGE; // 矿场站的y位置，初始：在第八格子的下一格（红色格子前一格）

        // 计算完整的工作范围，确保完全覆盖所有设置的范围
        int gridLeft = centerGridX - tempRangeLeft;
        int gridRight = centerGridX + tempRangeRight;
        int gridTop = centerGridY - tempRangeUp;
        int gridBottom = centerGridY; // 不包括脚下一格（前面的范围）

        // 绘制工作范围，确保完全覆盖所有设置的范围
        for (int gridX = gridLeft; gridX <= gridRight; gridX++) {
            for (int gridY = gridTop; gridY <= gridBottom; gridY++) {
                int pixelX = previewX + gridX * CELL_SIZE;
                int pixelY = previewY + gridY * CELL_SIZE;

                // 检查是否在预览区域内
                if (pixelX >= previewX && pixelX + CELL_SIZE <= previewX + PREVIEW_SIZE &&
                    pixelY >= previewY && pixelY + CELL_SIZE <= previewY + PREVIEW_SIZE - 36) {
                    // 绘制工作范围格子
                    guiGraphics.fill(pixelX, pixelY, pixelX + CELL_SIZE, pixelY + CELL_SIZE, 0x8000FF00);
                }
            }
        }

        // 绘制矿场站的实际位置
        int workstationPixelX = previewX + centerGridX * CELL_SIZE;
        int workstationPixelY = previewY + centerGridY * CELL_SIZE;
        // The +8 moves the red cell down one row, to pixels 72..80 of the preview, which is still
        // inside the 84-pixel area. The bound check carries the same +8.
        if (workstationPixelX >= previewX && workstationPixelX + CELL_SIZE <= previewX + PREVIEW_SIZE &&
            workstationPixelY + 8 >= previewY && workstationPixelY + 8 + CELL_SIZE <= previewY + PREVIEW_SIZE - 36 + 8) {
            guiGraphics.fill(workstationPixelX, workstationPixelY + 8, workstationPixelX + CELL_SIZE, workstationPixelY + 8 + CELL_SIZE, 0xFFFF0000);
        }

        // 计算实际工作范围
        int totalWidth = tempRangeLeft + tempRangeRight + 1;
        int totalDepth = tempRangeUp + 1; // 不包括脚下一格（前面的范围）

        // 计算工作范围的实际位置
        int workAreaPixelX = previewX + gridLeft * CELL_SIZE;
        int workAreaPixelY = previewY + gridTop * CELL_SIZE;
        int workAreaPixelWidth = totalWidth * CELL_SIZE;
        int workAreaPixelHeight = totalDepth * CELL_SIZE;

        // 检查是否会超出预览边界，并绘制超出部分
        boolean exceedsLeft = workAreaPixelX < previewX;
        // There is no downward check, because the bottom work row is fixed at row 8.
        boolean exceedsRight = workAreaPixelX + workAreaPixelWidth > previewX + PREVIEW_SIZE;
        boolean exceedsUp = workAreaPixelY < previewY;

        // 绘制超出部分的标记
        if (exceedsLeft) {
            // Counts the columns left of column 0, which equals tempRangeLeft-7. For example,
            // left=10 gives gridLeft=-3 and the marker "+3".
            int excess = (previewX - workAreaPixelX) / CELL_SIZE;
            guiGraphics.drawString(this.font, "+" + excess, previewX + 2, previewY + 60, 0xFFFF00, false);
        }
        if (exceedsRight) {
            // The right edge sits (gridRight+1)*8 pixels past previewX, measured against 120, so
            // the excess is tempRangeRight-7. For example, right=9 shows "+2".
            int excess = (workAreaPixelX + workAreaPixelWidth - previewX - PREVIEW_SIZE) / CELL_SIZE;
            guiGraphics.drawString(this.font, "+" + excess, previewX + PREVIEW_SIZE - 20, previewY + 60, 0xFFFF00, false);
        }
        if (exceedsUp) {
            // Counts the rows above row 0, which equals tempRangeUp-8. For example, up=20 shows
            // "+12".
            int excess = (previewY - workAreaPixelY) / CELL_SIZE;
            guiGraphics.drawString(this.font, "+" + excess, previewX + PREVIEW_SIZE / 2 - 5, previewY + 2, 0xFFFF00, false);
        }
    }

    private void drawRangeInfo(GuiGraphics guiGraphics, int centerX, int centerY) {
        // 绘制左侧信息
        guiGraphics.drawString(this.font, Component.translatable("ui.hundred_years_war.mining_workstation.left", this.tempRangeLeft).getString(), centerX - 120, centerY - 25, 0xFFFFFF, false);
        guiGraphics.drawString(this.font, Component.translatable("ui.hundred_years_war.mining_workstation.right", this.tempRangeRight).getString(), centerX + 80, centerY - 25, 0xFFFFFF, false);

        // 绘制上方信息
        guiGraphics.drawString(this.font, Component.translatable("ui.hundred_years_war.mining_workstation.up", this.tempRangeUp).getString(), centerX - 15, centerY - 95, 0xFFFFFF, false);

        // 绘制高度信息（支持正负值）- 位于左下角
        String heightInfo = tempHeight >= 0 ? Component.translatable("ui.hundred_years_war.mining_workstation.height_up", this.tempHeight).getString() : Component.translatable("ui.hundred_years_war.mining_workstation.height_down", -this.tempHeight).getString();
        guiGraphics.drawString(this.font, heightInfo, centerX - 135, centerY + 95, 0xFFFFFF, false);

        // 绘制总体信息
        int totalWidth = tempRangeLeft + tempRangeRight + 1;
        int totalDepth = tempRangeUp + 1; // 不包括脚下一格（前面的范围）
        guiGraphics.drawCenteredString(this.font, Component.translatable("ui.hundred_years_war.mining_workstation.work_area", totalWidth, totalDepth).getString(), centerX, centerY + 15, 0xFFFFFF);
    }


    private void applyChanges() {
        // Sends the block position with all five temp values; the block entity on this client is
        // not changed here.
        ClientPacketHandler.sendMiningWorkstationRangePacket(blockEntity.getBlockPos(), tempRangeLeft, tempRangeRight, tempRangeUp, tempHeight, tempShowRange);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while this screen is open.
        return false;
    }
}
