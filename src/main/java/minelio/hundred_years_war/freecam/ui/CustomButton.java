package minelio.hundred_years_war.freecam.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_6379;
import net.minecraft.class_6382;

import org.jetbrains.annotations.NotNull;

@Environment(EnvType.CLIENT)
public class CustomButton extends class_339 implements class_4068, class_364, class_6379 {
    private final OnPress onPress;
    private int normalColor = 0xFF1060D0;
    private int hoverColor = 0xFF3080FF;
    private int borderColor = 0xFFFFFFFF;
    
    public CustomButton(int x, int y, int width, int height, class_2561 message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }
    
    @Override
    public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Hover bounds are inclusive on both sides, so the pixel just past the right or bottom
        // edge also counts as hovered.
        boolean isHovered = mouseX >= method_46426() && mouseX <= method_46426() + field_22758 && mouseY >= method_46427() && mouseY <= method_46427() + field_22759;
        int buttonColor = isHovered ? hoverColor : normalColor;
        
        // 绘制按钮背景
        guiGraphics.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, buttonColor);
        
        // 绘制按钮边框
        guiGraphics.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + 1, borderColor);
        // The border is four 1-pixel fills drawn over the background, so it must stay after the
        // background fill.
        guiGraphics.method_25294(method_46426(), method_46427() + field_22759 - 1, method_46426() + field_22758, method_46427() + field_22759, borderColor);
        guiGraphics.method_25294(method_46426(), method_46427(), method_46426() + 1, method_46427() + field_22759, borderColor);
        guiGraphics.method_25294(method_46426() + field_22758 - 1, method_46427(), method_46426() + field_22758, method_46427() + field_22759, borderColor);
        
        // 计算文本宽度并居中绘制
        int textWidth = class_310.method_1551().field_1772.method_27525(method_25369());
        // The 8 in the y offset is taken as the text height; if the text is wider than the button,
        // x can fall left of the button edge.
        guiGraphics.method_27535(
                class_310.method_1551().field_1772,
                method_25369(),
                method_46426() + (field_22758 - textWidth) / 2,
                method_46427() + (field_22759 - 8) / 2,
                0xFFFFFFFF
        );
    }
    
    @Override
    public void method_25348(double mouseX, double mouseY) {
        // Runs on every click the base widget passes on; onPress must not be null because it is
        // called without a check.
        onPress.onPress(this);
    }
    
    @Override
    public void method_47399(class_6382 narrationElementOutput) {
        // 简单实现，使用默认的方式
        this.method_37021(narrationElementOutput);
    }
    
    @NotNull
    @Override
    public class_6379.class_6380 method_37018() {
        // Always reports the same narration priority, whatever the focus or hover state.
        return class_6379.class_6380.field_33786;
    }
    
    /**
     * Colors are ARGB; an alpha of 0 makes that part invisible.
     */
    public void setColor(int normalColor, int hoverColor, int borderColor) {
        this.normalColor = normalColor;
        this.hoverColor = hoverColor;
        this.borderColor = borderColor;
    }
    
    @Environment(EnvType.CLIENT)
    public interface OnPress {
        void onPress(CustomButton button);
    }
}
