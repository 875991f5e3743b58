package minelio.hundred_years_war.freecam.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_6379;
import net.minecraft.class_6382;

import org.jetbrains.annotations.NotNull;

/**
 * Flat button drawn by hand: solid fill, a white 1-pixel frame, a square icon and an optional
 * label to its right.
 */
@Environment(value=EnvType.CLIENT)
public class IconButton extends class_339 implements class_4068, class_364, class_6379 {
    private final OnPress onPress;
    private final class_2960 iconTexture;
    private final int iconSize;
    private final boolean showText;

    public IconButton(int x, int y, int width, int height, class_2561 message, OnPress onPress, class_2960 iconTexture, int iconSize, boolean showText) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.iconTexture = iconTexture;
        this.iconSize = iconSize;
        this.showText = showText;
    }

    @Override
    public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Hover is worked out here from the mouse position with inclusive edges, so a pointer on
        // the right or bottom pixel still counts.
        boolean isHovered = mouseX >= this.method_46426() && mouseX <= this.method_46426() + this.field_22758 &&
                           mouseY >= this.method_46427() && mouseY <= this.method_46427() + this.field_22759;

        int buttonColor = isHovered ? 0xFF3080FF : 0xFF1060D0;
        guiGraphics.method_25294(this.method_46426(), this.method_46427(), 
                                this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, buttonColor);
        
        // Each of the next four calls covers a one-pixel strip along the top, bottom, left and
        // right edges in turn.
        guiGraphics.method_25294(this.method_46426(), this.method_46427(), 
                                this.method_46426() + this.field_22758, this.method_46427() + 1, 0xFFFFFFFF);
        guiGraphics.method_25294(this.method_46426(), this.method_46427() + this.field_22759 - 1, 
                                this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, 0xFFFFFFFF);
        guiGraphics.method_25294(this.method_46426(), this.method_46427(), 
                                this.method_46426() + 1, this.method_46427() + this.field_22759, 0xFFFFFFFF);
        guiGraphics.method_25294(this.method_46426() + this.field_22758 - 1, this.method_46427(), 
                                this.method_46426() + this.field_22758, this.method_46427() + this.field_22759, 0xFFFFFFFF);

        // With text the icon sits 5 pixels from the left; without it the icon is centred: width 20
        // and icon 16 give an offset of 2.
        int iconX = this.method_46426() + (showText ? 5 : (this.field_22758 - iconSize) / 2);
        int iconY = this.method_46427() + (this.field_22759 - iconSize) / 2;
        // Blending is on before the icon is drawn so transparent texture pixels let the button
        // colour through.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The texture size passed equals the drawn size, so the whole image fills one iconSize
        // square.
        guiGraphics.method_25290(this.iconTexture, iconX, iconY, 0, 0, iconSize, iconSize, iconSize, iconSize);
        
        if (showText) {
            int textX = iconX + iconSize + 5;
            // Centres an 8-pixel-tall text band: height 20 gives an offset of 6.
            int textY = this.method_46427() + (this.field_22759 - 8) / 2;
            guiGraphics.method_27535(class_310.method_1551().field_1772, this.method_25369(), textX, textY, 0xFFFFFFFF);
        }
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        // Every press goes straight to the callback; the button keeps no state of its own.
        this.onPress.onPress(this);
    }

    @Override
    public void method_47399(class_6382 narrationElementOutput) {
        this.method_37021(narrationElementOutput);
    }

    @NotNull
    @Override
    public class_6379.class_6380 method_37018() {
        return class_6379.class_6380.field_33786;
    }

    @Environment(value=EnvType.CLIENT)
    public interface OnPress {
        void onPress(IconButton button);
    }
}
