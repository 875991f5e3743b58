/*
 * Draws a right-aligned column of seven translated command-staff control hints in the bottom-right
 * corner of the HUD while the main hand holds a command staff. Each line is drawn at 80% size by
 * pushing a pose, translating to the line's corner and scaling. Widths and row spacing are
 * therefore the unscaled values times 0.8. GuiEventHandler calls renderCommandStaffInfo only when
 * freecam is off.
 */
package minelio.hundred_years_war.client.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.CommandStaffItem;

/**
 * 指挥法杖指令显示处理器
 * 当玩家持有指挥法杖时，在HUD右下角显示所有可用的指令
 */
public class CommandStaffInfoHandler {
    private static CommandStaffInfoHandler instance;
    
    // UI配置
    private static final int PADDING = 5;
    /**
     * Unscaled row height; the real step between rows is (int)(12 * 0.8) = 9 pixels.
     */
    private static final int ITEM_HEIGHT = 12;
    private static final float FONT_SCALE = 0.8f; // 字体缩小到80%
    
    private CommandStaffInfoHandler() {
    }
    
    public static CommandStaffInfoHandler getInstance() {
        if (instance == null) {
            instance = new CommandStaffInfoHandler();
        }
        return instance;
    }
    
    /**
     * 获取左键功能显示
     */
    private Component getLeftClickInfo() {
        // Each hint is a translation key resolved at draw time, so the text and its measured width
        // follow the client language.
        return Component.translatable("control.hundred_years_war.command_staff.left_click");
    }
    
    /**
     * 获取短按右键功能显示
     */
    private Component getRightClickShortInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.right_click_short");
    }

    /**
     * 获取长按右键功能显示
     */
    private Component getRightClickLongInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.right_click_long");
    }

    /**
     * 获取短按Shift + 右键功能显示
     */
    private Component getShiftRightClickShortInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.shift_right_click_short");
    }

    /**
     * 获取长按Shift + 右键功能显示
     */
    private Component getShiftRightClickLongInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.shift_right_click_long");
    }
    
    /**
     * 获取中键功能显示
     */
    private Component getMiddleClickInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.middle_click");
    }

    /**
     * 获取低头 + 右键功能显示
     */
    private Component getLookDownRightClickInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.look_down_right_click");
    }
    

    
    /**
     * 绘制缩放后的文本
     */
    private void drawScaledString(GuiGraphics guiGraphics, Font font, Component text, float x, float y, int color) {
        PoseStack poseStack = guiGraphics.pose();
        poseStack.pushPose();
        // Translating before scaling keeps x and y in unscaled GUI pixels, while the text drawn at
        // 0,0 shrinks to 80%.
        poseStack.translate(x, y, 0);
        poseStack.scale(FONT_SCALE, FONT_SCALE, 1.0f);
        
        guiGraphics.drawString(font, text, 0, 0, color);
        
        // Buffered text is flushed before the pose is popped, so each line is drawn inside its own
        // pose push.
        guiGraphics.flush();
        poseStack.popPose();
    }
    
    /**
     * 获取缩放后的宽度
     */
    private int getScaledWidth(Font font, Component text) {
        // Truncates toward zero; for example, a 101-pixel string gives (int)80.8 = 80.
        return (int)(font.width(text) * FONT_SCALE);
    }
    
    /**
     * 检查玩家是否持有指挥法杖
     */
    public boolean isHoldingCommandStaff() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        
        ItemStack mainHand = mc.player.getMainHandItem();
        // Only the main hand counts, the same rule CommandStaffHandler uses.
        return !mainHand.isEmpty() && mainHand.getItem() instanceof CommandStaffItem;
    }
    
    /**
     * 渲染指挥法杖指令显示
     */
    public void renderCommandStaffInfo(GuiGraphics guiGraphics) {
        if (!isHoldingCommandStaff()) return;
        
        Minecraft mc = Minecraft.getInstance();
        // GUI-scaled sizes, so every position below is in the same units drawString uses.
        int guiWidth = mc.getWindow().getGuiScaledWidth();
        int guiHeight = mc.getWindow().getGuiScaledHeight();
        Font font = mc.font;
        
        // 计算起始Y位置（右下角向上，七项）
        float scaledItemHeight = ITEM_HEIGHT * FONT_SCALE;
        // Seven rows of 9.6 give (int)67.2 = 67, plus 10 is 77; with guiHeight 240, startY is 240
        // - 77 - 5 = 158.
        int totalDisplayHeight = (int)(7 * scaledItemHeight) + 10; // 7项 + 内边距
        int startY = guiHeight - totalDisplayHeight - 5; // 距离底部5像素
        
        // 右侧对齐使用的右边距
        int minRightMargin = 5;
        
        // 绘制左键功能
        Component leftClickInfo = getLeftClickInfo();
        int leftClickWidth = getScaledWidth(font, leftClickInfo);
        // Each line is right-aligned on its own; for example, guiWidth 320 and an 80-pixel scaled
        // string draw at x 235.
        int rightX = guiWidth - minRightMargin - leftClickWidth;
        // The first row starts PADDING below startY, e.g. at 163 when startY is 158.
        int leftClickY = startY + PADDING;
        
        drawScaledString(guiGraphics, font, leftClickInfo, rightX, leftClickY, 0xFFFFFF);
        
        // 绘制短按右键功能
        Component rightClickShortInfo = getRightClickShortInfo();
        int rightClickShortWidth = getScaledWidth(font, rightClickShortInfo);
        int currentRightX = guiWidth - minRightMargin - rightClickShortWidth; // 各项可以有不同宽度
        int rightClickShortY = leftClickY + (int)scaledItemHeight;
        
        // Every later row repeats the same steps: measure, right-align, move down (int)9.6 = 9
        // pixels, draw.
        drawScaledString(guiGraphics, font, rightClickShortInfo, currentRightX, rightClickShortY, 0xFFFFFF);
        
        // 绘制长按右键功能
        Component rightClickLongInfo = getRightClickLongInfo();
        int rightClickLongWidth = getScaledWidth(font, rightClickLongInfo);
        currentRightX = guiWidth - minRightMargin - rightClickLongWidth; // 各项可以有不同宽度
        int rightClickLongY = rightClickShortY + (int)scaledItemHeight;
        
        drawScaledString(guiGraphics, font, rightClickLongInfo, currentRightX, rightClickLongY, 0xFFFFFF);
        
        // 绘制短按Shift + 右键功能
        Component shiftRightClickShortInfo = getShiftRightClickShortInfo();
        int shiftRightClickShortWidth = getScaledWidth(font, shiftRightClickShortInfo);
        currentRightX = guiWidth - minRightMargin - shiftRightClickShortWidth;
        int shiftRightClickShortY = rightClickLongY + (int)scaledItemHeight;

        drawScaledString(guiGraphics, font, shiftRightClickShortInfo, currentRightX, shiftRightClickShortY, 0xFFFFFF);

        // 绘制长按Shift + 右键功能
        Component shiftRightClickLongInfo = getShiftRightClickLongInfo();
        int shiftRightClickLongWidth = getScaledWidth(font, shiftRightClickLongInfo);
        currentRightX = guiWidth - minRightMargin - shiftRightClickLongWidth;
        int shiftRightClickLongY = shiftRightClickShortY + (int)scaledItemHeight;

        drawScaledString(guiGraphics, font, shiftRightClickLongInfo, currentRightX, shiftRightClickLongY, 0xFFFFFF);

        // 绘制中键功能
        Component middleClickInfo = getMiddleClickInfo();
        int middleClickWidth = getScaledWidth(font, middleClickInfo);
        currentRightX = guiWidth - minRightMargin - middleClickWidth;
        int middleClickY = shiftRightClickLongY + (int)scaledItemHeight;

        drawScaledString(guiGraphics, font, middleClickInfo, currentRightX, middleClickY, 0xFFFFFF);

        // 绘制低头 + 右键功能
        Component lookDownRightClickInfo = getLookDownRightClickInfo();
        int lookDownRightClickWidth = getScaledWidth(font, lookDownRightClickInfo);
        currentRightX = guiWidth - minRightMargin - lookDownRightClickWidth;
        int lookDownRightClickY = middleClickY + (int)scaledItemHeight;

        // The seventh row sits 6 * 9 = 54 below the first, e.g. at 217 when the first is at 163,
        // still inside the 77-pixel block reserved above.
        drawScaledString(guiGraphics, font, lookDownRightClickInfo, currentRightX, lookDownRightClickY, 0xFFFFFF);

    }
}
