package minelio.hundred_years_war.freecam.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4265;

import org.jetbrains.annotations.Nullable;

/**
 * Scrolling list of MemberDisplayListEntry rows drawn over a half-transparent dark backdrop.
 */
@Environment(value = EnvType.CLIENT)
public class MemberDisplayListWidget extends class_4265<MemberDisplayListEntry> {
    public MemberDisplayListWidget(class_310 minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
        
        this.method_31322(false);
        this.method_31323(false);
        
        this.method_29344(true);
    }
    
    // Rows span the full width of the widget
    public int method_25322() {
        return this.field_22742;
    }

    @Override
    protected int method_25329() {   
        // Placed 6 pixels inside the right edge: left 10 and width 200 give 204.
        return this.field_19088 + this.field_22742 - 6;
    }
    
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // All four bounds are inclusive.
        return mouseY >= (double)this.field_19085 && mouseY <= (double)this.field_19086 
            && mouseX >= (double)this.field_19088 && mouseX <= (double)this.field_19087;
    }
    
    /**
     * The backdrop's alpha 0x80 is 128 of 255. It is drawn before super so the entries paint over
     * it; reversing the order would cover them.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Translucent backdrop behind the entries
        guiGraphics.method_25294(this.field_19088, this.field_19085, this.field_19088 + this.field_22742, this.field_19086, 0x80000000);
        
        // Render the actual entries (our members list)
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public void method_25339() {
        super.method_25339();
    }
    
    @Override
    public int method_25321(MemberDisplayListEntry entry) {
        // Always reports index 0 to the caller
        super.method_25321(entry);
        return 0;
    }
    
    @Nullable
    @Override
    public class_364 method_25399() {
        return super.method_25336();
    }
}
