package minelio.hundred_years_war.freecam.ui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class CustomConfirmScreen extends class_437 {
    
    private final class_437 parent;
    private final class_2561 message;
    private final ConfirmCallback callback;
    
    private CustomButton confirmButton;
    private CustomButton cancelButton;
    
    // 定义回调接口
    @Environment(EnvType.CLIENT)
    public interface ConfirmCallback {
        void onConfirm(boolean confirmed);
    }
    
    public CustomConfirmScreen(class_437 parent, class_2561 title, class_2561 message, ConfirmCallback callback) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.callback = callback;
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
        
        // 创建黑底透明白字风格的确认对话框
        int dialogWidth = 350;
        int dialogHeight = 120;
        // This geometry is repeated in method_25394; both places must change together or the
        // buttons will drift off the panel.
        int left = (this.field_22789 - dialogWidth) / 2;
        int top = (this.field_22790 - dialogHeight) / 2;
        
        // 创建确认按钮
        this.confirmButton = new CustomButton(
                left + dialogWidth / 2 - 110,
                top + dialogHeight - 40,
                100,
                20,
                class_2561.method_43471("ui.hundred_years_war.confirm_yes"),
                button -> this.callback.onConfirm(true)
        );
        this.method_37063(this.confirmButton);
        
        // 创建取消按钮
        this.cancelButton = new CustomButton(
                left + dialogWidth / 2 + 10,
                top + dialogHeight - 40,
                100,
                20,
                class_2561.method_43471("ui.hundred_years_war.confirm_no"),
                button -> this.callback.onConfirm(false)
        );
        this.method_37063(this.cancelButton);
    }
    
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 渲染背景
        this.method_25420(guiGraphics);
        
        int dialogWidth = 350;
        int dialogHeight = 120;
        int left = (this.field_22789 - dialogWidth) / 2;
        int top = (this.field_22790 - dialogHeight) / 2;
        
        // 绘制半透明黑色背景
        guiGraphics.method_25294(left, top, left + dialogWidth, top + dialogHeight, 0xC0000000);
        
        // 绘制白色边框
        guiGraphics.method_25294(left, top, left + dialogWidth, top + 1, 0xFFFFFFFF);
        guiGraphics.method_25294(left, top + dialogHeight - 1, left + dialogWidth, top + dialogHeight, 0xFFFFFFFF);
        guiGraphics.method_25294(left, top, left + 1, top + dialogHeight, 0xFFFFFFFF);
        guiGraphics.method_25294(left + dialogWidth - 1, top, left + dialogWidth, top + dialogHeight, 0xFFFFFFFF);
        
        // 渲染标题
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, top + 15, 0xFFFFFF);
        
        // 渲染多行消息（按单词换行）
        drawMultiLineText(guiGraphics, this.message.getString(), this.field_22789 / 2, top + 40, dialogWidth - 40, 0xDDDDDD);
        
        // 注意：不要手动调用按钮渲染，父类会处理
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    // 多行文本绘制方法
    private void drawMultiLineText(class_332 guiGraphics, String text, int centerX, int startY, int maxWidth, int color) {
        List<String> lines = new ArrayList<>();
        // Words are split on single spaces only; newline characters are not treated as line
        // breaks.
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();
        
        for (String word : words) {
            String testLine = currentLine.length() > 0 ? currentLine + " " + word : word;
            if (this.field_22793.method_1727(testLine) <= maxWidth) {
                currentLine = new StringBuilder(testLine);
            } else {
                if (currentLine.length() > 0) {
                    lines.add(currentLine.toString());
                    currentLine = new StringBuilder(word);
                } else {
                    // A single word wider than maxWidth gets its own line without being cut and
                    // may overflow the panel; currentLine stays empty.
                    lines.add(word);
                }
            }
        }
        
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }
        
        int y = startY;
        for (String line : lines) {
            guiGraphics.method_25300(this.field_22793, line, centerX, y, color);
            // A fixed 12-pixel line step; long messages are not clipped to dialogHeight and can
            // overlap the buttons.
            y += 12;
        }
    }
}
