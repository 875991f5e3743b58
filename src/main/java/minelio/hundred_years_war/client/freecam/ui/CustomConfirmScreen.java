/*
 * Shows a centered panel with a title, a word-wrapped message and two buttons that report the
 * user's choice to a ConfirmCallback. init places the buttons from the panel geometry, and render
 * redraws the same geometry as a translucent bordered panel with text before Screen draws the
 * buttons on top. Pressing either button only calls the callback, so leaving this screen is up to
 * the callback.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import java.util.ArrayList;
import java.util.List;
public class CustomConfirmScreen extends Screen {
    
    private final Screen parent;
    private final Component message;
    private final ConfirmCallback callback;
    
    private CustomButton confirmButton;
    private CustomButton cancelButton;
    
    // 定义回调接口
    public interface ConfirmCallback {
        /**
         * Receives true from the confirm button and false from the cancel button.
         */
        void onConfirm(boolean confirmed);
    }
    
    public CustomConfirmScreen(Screen parent, Component title, Component message, ConfirmCallback callback) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.callback = callback;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // 创建黑底透明白字风格的确认对话框
        int dialogWidth = 350;
        int dialogHeight = 120;
        // This geometry is repeated in render; both places must change together or the
        // buttons will drift off the panel.
        int left = (this.width - dialogWidth) / 2;
        // With a 427 by 240 screen, left = (427 - 350) / 2 = 38 and top = 60. A screen narrower
        // than 350 gives a negative left.
        int top = (this.height - dialogHeight) / 2;
        
        // 创建确认按钮
        this.confirmButton = new CustomButton(
                left + dialogWidth / 2 - 110,
                top + dialogHeight - 40,
                100,
                20,
                Component.translatable("ui.hundred_years_war.confirm_yes"),
                button -> this.callback.onConfirm(true)
        );
        // The two 100-wide buttons sit on either side of the panel's center column: confirm spans
        // center - 110 to center - 10 and cancel spans center + 10 to center + 110. Both start 40
        // pixels above the panel bottom.
        this.addRenderableWidget(this.confirmButton);
        
        // 创建取消按钮
        this.cancelButton = new CustomButton(
                left + dialogWidth / 2 + 10,
                top + dialogHeight - 40,
                100,
                20,
                Component.translatable("ui.hundred_years_war.confirm_no"),
                button -> this.callback.onConfirm(false)
        );
        this.addRenderableWidget(this.cancelButton);
    }
    
    /**
     * The order matters: the background comes first, then the panel and text, then super.render,
     * so the buttons are drawn over the panel.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 渲染背景
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        
        int dialogWidth = 350;
        int dialogHeight = 120;
        int left = (this.width - dialogWidth) / 2;
        int top = (this.height - dialogHeight) / 2;
        
        // 绘制半透明黑色背景
        guiGraphics.fill(left, top, left + dialogWidth, top + dialogHeight, 0xC0000000);
        
        // 绘制白色边框
        guiGraphics.fill(left, top, left + dialogWidth, top + 1, 0xFFFFFFFF);
        guiGraphics.fill(left, top + dialogHeight - 1, left + dialogWidth, top + dialogHeight, 0xFFFFFFFF);
        guiGraphics.fill(left, top, left + 1, top + dialogHeight, 0xFFFFFFFF);
        guiGraphics.fill(left + dialogWidth - 1, top, left + dialogWidth, top + dialogHeight, 0xFFFFFFFF);
        
        // 渲染标题
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, top + 15, 0xFFFFFF);
        
        // 渲染多行消息（按单词换行）
        drawMultiLineText(guiGraphics, this.message.getString(), this.width / 2, top + 40, dialogWidth - 40, 0xDDDDDD);
        
        // 注意：不要手动调用按钮渲染，父类会处理
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    // 多行文本绘制方法
    private void drawMultiLineText(GuiGraphics guiGraphics, String text, int centerX, int startY, int maxWidth, int color) {
        List<String> lines = new ArrayList<>();
        // Splits on single spaces, so repeated spaces produce empty words. An empty message
        // becomes one empty word that never reaches the list, so nothing is drawn.
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            // Wrapping is greedy: each word is tried on the current line and kept if the line
            // still fits maxWidth, which is 310 for this panel.
            String testLine = currentLine.length() > 0 ? currentLine + " " + word : word;
            if (this.font.width(testLine) <= maxWidth) {
                currentLine = new StringBuilder(testLine);
            } else {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    // A word wider than maxWidth that arrives on an empty line is emitted alone
                    // without being broken, and currentLine stays empty for the next word.
                    lines.add(word);
                }
            }
        }
        
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        int y = startY;
        for (String line : lines) {
            guiGraphics.drawCenteredString(this.font, line, centerX, y, color);
            // Lines are 12 pixels apart starting at top + 40, giving offsets 40, 52 and 64. A
            // fourth line, at 76, reaches the button row at offset 80.
            y += 12;
        }
    }
}
