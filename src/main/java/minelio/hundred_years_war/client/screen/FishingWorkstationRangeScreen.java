/*
 * Edits a fishing workstation's left, right and up range and a signed height on local copies, and
 * sends them to the server only when Confirm is pressed. The constructor copies the block entity's
 * values into the temp fields. The RepeatButton callbacks built in init change those fields within
 * fixed bounds. render ticks every repeat button once per frame and then draws a grid preview and
 * text labels from the temp fields, so edits show at once. Confirm calls applyChanges before
 * closing, while Cancel only closes, so unconfirmed edits are dropped with the screen.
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
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;

/**
 * Fishing workstation range adjustment screen
 * 钓鱼作坊范围调节界面
 */
public class FishingWorkstationRangeScreen extends Screen {
    
    private static final int GUI_WIDTH = 256;
    private static final int GUI_HEIGHT = 200;
    
    /**
     * Read for the starting values and for the position sent in the packet. This screen never
     * writes to it directly.
     */
    private final FishingWorkstationBlockEntity blockEntity;

    /**
     * These temp fields hold the working copy. Nothing reaches the block entity until applyChanges
     * runs.
     */
    private int tempRangeLeft;    // 临时左侧范围
    private int tempRangeRight;   // 临时右侧范围
    private int tempRangeUp;      // 临时上方范围
    /**
     * Signed: zero and positive values are shown as "height up", negative values as "height down".
     * The buttons keep it between -16 and 16.
     */
    private int tempHeight;       // 临时高度
    private boolean tempShowRange; // 临时范围显示状态
    
    // Preview display related constants
    private static final int PREVIEW_SIZE = 120;
    private static final int CELL_SIZE = 8;
    private static final int MAX_DISPLAY_RANGE = 8;
    
    // Button list for automatic management
    private final List<RepeatButton> repeatButtons = new ArrayList<>();
    
    // Range limits constants (fishing workstation specific)
    private static final int MAX_RANGE_LEFT = 8;
    private static final int MAX_RANGE_RIGHT = 8;
    /**
     * Also caps tempHeight on the plus side, so height and up range share the same upper limit of
     * 16.
     */
    private static final int MAX_RANGE_UP = 16;  // 钓鱼作坊上方范围
    private static final int MAX_RANGE_DOWN = 16;  // 钓鱼作坊下方范围
    /**
     * The floor for tempHeight used by the minus button. Example: from -14, two presses reach -16,
     * and further presses change nothing.
     */
    private static final int MIN_RANGE_DOWN = -16;  // 钓鱼作坊高度最小值
    
    public FishingWorkstationRangeScreen(FishingWorkstationBlockEntity blockEntity) {
        super(Component.literal(""));
        this.blockEntity = blockEntity;
        this.tempRangeLeft = blockEntity.getWorkRangeLeft();
        this.tempRangeRight = blockEntity.getWorkRangeRight();
        this.tempRangeUp = blockEntity.getWorkRangeUp();
        // The height is loaded from the down-range getter and goes back in the matching slot of
        // the fishing range packet.
        this.tempHeight = blockEntity.getWorkRangeDown();
        this.tempShowRange = blockEntity.isShowRange();
    }

    @Override
    protected void init() {
        super.init();
        // Every control is placed from the screen center, so the layout follows the window size.
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        // Left range controls
        // 左侧范围控制
        RepeatButton leftPlusBtn = new RepeatButton(
            centerX - 120, centerY, 20, 20,
            Component.literal("+"),
            () -> {
                // Increments only while below the maximum, so holding the button stops at 8
                // instead of overshooting.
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
                // Stops at 0, so the range never goes negative.
                if (tempRangeLeft > 0) {
                    tempRangeLeft--;
                }
            }
        );
        this.addRenderableWidget(leftMinusBtn);
        repeatButtons.add(leftMinusBtn);
        
        // Right range controls
        // 右侧范围控制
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
        // 上方范围控制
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
        
        // Height controls
        // 高度控制
        RepeatButton heightPlusBtn = new RepeatButton(
            centerX - 135, centerY + 75, 20, 20,
            Component.literal("+"),
            () -> {
                // Height may go up to the up-range maximum of 16.
                if (tempHeight < MAX_RANGE_UP) {
                    tempHeight++;
                }
            }
        );
        this.addRenderableWidget(heightPlusBtn);
        repeatButtons.add(heightPlusBtn);
        
        RepeatButton heightMinusBtn = new RepeatButton(
            centerX - 110, centerY + 75, 20, 20,
            Component.literal("-"),
            () -> {
                // Height can drop below zero down to MIN_RANGE_DOWN, unlike the three range
                // values, which stop at 0.
                if (tempHeight > MIN_RANGE_DOWN) {
                    tempHeight--;
                }
            }
        );
        this.addRenderableWidget(heightMinusBtn);
        repeatButtons.add(heightMinusBtn);
        
        // Action buttons
        // Confirm button
        this.addRenderableWidget(Button.builder(
            Component.translatable("ui.hundred_years_war.lumber_workstation.confirm"),
            button -> {
                // The packet goes out before closing, so it carries the values as edited.
                applyChanges();
                onClose();
            }
        ).bounds(centerX - 50, centerY + 80, 40, 15).build());
        
        // Cancel button
        this.addRenderableWidget(Button.builder(
            Component.translatable("ui.hundred_years_war.lumber_workstation.cancel"),
            button -> onClose()
        ).bounds(centerX + 10, centerY + 80, 40, 15).build());
        
        // Reset button
        this.addRenderableWidget(Button.builder(
            Component.translatable("ui.hundred_years_war.lumber_workstation.reset"),
            button -> {
                // Reset only restores the editing defaults (3, 3, 3 and height -5). It leaves the
                // show-range flag alone and sends nothing until Confirm.
                tempRangeLeft = 3;
                tempRangeRight = 3;
                tempRangeUp = 3;
                tempHeight = -5;
            }
        ).bounds(centerX - 20, centerY + 63, 40, 15).build());
        
        // Display range toggle button
        this.addRenderableWidget(Button.builder(
            Component.translatable(tempShowRange ? 
                "ui.hundred_years_war.lumber_workstation.hide_range" : 
                "ui.hundred_years_war.lumber_workstation.show_range"),
            button -> {
                // After flipping the flag the label is rebuilt, so the button always names the
                // action the next click will take.
                tempShowRange = !tempShowRange;
                button.setMessage(Component.translatable(tempShowRange ? 
                    "ui.hundred_years_war.lumber_workstation.hide_range" : 
                    "ui.hundred_years_war.lumber_workstation.show_range"));
            }
        ).bounds(centerX + 30, centerY + 63, 60, 15).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 更新所有重复按钮状态
        for (RepeatButton button : repeatButtons) {
            // Repeat buttons are ticked from render, once per frame and before any drawing, so a
            // value changed by a held button this frame already shows in the preview below.
            button.tick();
        }
        
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        // Render background
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // The shader colour set here stays in effect for the rest of this render call, including
        // the widgets drawn by super.render.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.8F);
        // A 280 by 200 dark panel centered on the screen, drawn under the preview and the widgets.
        graphics.fill(centerX - 140, centerY - 100, centerX + 140, centerY + 100, 0x80000000);
        
        // Render range adjustment area
        drawRangePreview(graphics, centerX, centerY);
        
        // Render range information
        drawRangeInfo(graphics, centerX, centerY);
        
        // Widgets are drawn last so they sit on top of the panel, preview and labels.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Restores full opacity so later rendering is not drawn at 0.8 alpha.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
    
    private void drawRangePreview(GuiGraphics graphics, int centerX, int centerY) {
        int previewX = centerX - 60;
        int previewY = centerY - 30;
        int previewWidth = PREVIEW_SIZE;
        // The preview is 120 by 84 pixels, which holds 15 columns and 10 full rows of 8-pixel
        // cells.
        int previewHeight = PREVIEW_SIZE - 36;
        
        // Background with border
        graphics.fill(previewX - 2, previewY - 2, previewX + previewWidth + 2, previewY + previewHeight + 2, 0xFF333333);
        graphics.fill(previewX, previewY, previewX + previewWidth, previewY + previewHeight, 0xFF666666);
        
        // Center position of the machine block in the grid
        int centerGridX = 7;
        // The machine sits at column 7, row 8. The up range grows toward row 0 and the machine row
        // is always the bottom row of the area.
        int centerGridY = 8;
        
        // Calculate work range boundaries based on corner position
        int startX = centerGridX - tempRangeLeft;
        int endX = centerGridX + tempRangeRight;
        // Example: left 3, right 3, up 3 gives columns 4 to 10 and rows 5 to 8, a 7 by 4 block
        // that matches the work area text.
        int startY = centerGridY - tempRangeUp;
        int endY = centerGridY;
        
        // Draw work area grid starting from the bottom corner
        for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
                int gridX = previewX + (x * CELL_SIZE);
                int gridY = previewY + (y * CELL_SIZE);
                
                // Cells that do not fit whole are skipped. Left 8 puts column -1 off the left
                // edge, right 8 puts column 15 past the right edge, and up 16 puts rows -8 to -1
                // above the top.
                if (gridX >= previewX && gridX + CELL_SIZE <= previewX + previewWidth && 
                    gridY >= previewY && gridY + CELL_SIZE <= previewY + previewHeight) {
                    
                    // Machine block gets red background
                    if (x == centerGridX && y == centerGridY) {
                        // This red cell fills the row under the machine cell, pixels 72 to 80 of
                        // the preview, which still lies inside its 84-pixel height.
                        graphics.fill(gridX, gridY + CELL_SIZE, gridX + CELL_SIZE, gridY + CELL_SIZE * 2, 0xFFFF0000);
                    }
                    
                    // Draw work range with semi-transparent green
                    graphics.fill(gridX, gridY, gridX + CELL_SIZE, gridY + CELL_SIZE, 0x8000FF00);
                }
            }
        }
    }
    
    private void drawRangeInfo(GuiGraphics graphics, int centerX, int centerY) {
        // Range information
        String leftInfo = Component.translatable("ui.hundred_years_war.lumber_workstation.left", tempRangeLeft).getString();
        graphics.drawString(font, leftInfo, centerX - 120, centerY - 25, 0xFFFFFF, false);
        
        String rightInfo = Component.translatable("ui.hundred_years_war.lumber_workstation.right", tempRangeRight).getString();
        graphics.drawString(font, rightInfo, centerX + 80, centerY - 25, 0xFFFFFF, false);
        
        String upInfo = Component.translatable("ui.hundred_years_war.lumber_workstation.up", tempRangeUp).getString();
        graphics.drawString(font, upInfo, centerX - 15, centerY - 95, 0xFFFFFF, false);
        
        // Height display
        String heightInfo;
        // The sign picks the label key and the magnitude is shown. Example: -5 shows "height down"
        // with 5.
        if (tempHeight >= 0) {
            heightInfo = Component.translatable("ui.hundred_years_war.mining_workstation.height_up", tempHeight).getString();
        } else {
            heightInfo = Component.translatable("ui.hundred_years_war.mining_workstation.height_down", Math.abs(tempHeight)).getString();
        }
        graphics.drawString(font, heightInfo, centerX - 135, centerY + 95, 0xFFFFFF, false);
        
        // Calculate interface dimensions for display
        int totalWidth = tempRangeLeft + tempRangeRight + 1;
        int totalHeight = tempRangeUp + 1;
        // Depth counts the machine's own layer, so height -5 gives 6 and height 0 gives 1.
        int totalDepth = Math.abs(tempHeight) + 1;
        String areaInfo = Component.translatable("ui.hundred_years_war.lumber_workstation.work_area", totalWidth, totalHeight, totalDepth).getString();
        graphics.drawCenteredString(font, areaInfo, centerX, centerY + 15, 0xFFFFFF);
    }
    
    /**
     * The block entity's position identifies the target for the server. This screen changes no
     * block entity state itself.
     */
    private void applyChanges() {
        // Send range update packet to server
        ClientPacketHandler.sendFishingWorkstationRangePacket(
            blockEntity.getBlockPos(),
            tempRangeLeft,
            tempRangeRight,
            tempRangeUp,
            tempHeight,
            tempShowRange
        );
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single player while the screen is open.
        return false;
    }
}
