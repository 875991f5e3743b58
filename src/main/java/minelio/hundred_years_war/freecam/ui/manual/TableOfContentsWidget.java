/*
 * The scrolling list behind the table of contents. It overrides a size getter and a
 * scroll-position getter with values built from its left edge and field_22742, and it narrows the
 * hit test to its own bounds. It draws a translucent backdrop under the rows and exposes its
 * bounds through plain getters, which ManualUI uses to route mouse-wheel events.
 */
package minelio.hundred_years_war.freecam.ui.manual;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4265;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class TableOfContentsWidget extends class_4265<ManualTableOfContentsEntry> {
    public TableOfContentsWidget(class_310 minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
        this.method_31322(false);
        this.method_31323(false);
    }

    @Override
    public int method_25322() {
        return this.field_22742;
    }

    @Override
    protected int method_25329() {
        // Six pixels short of left plus field_22742, the same span the backdrop below covers.
        return this.field_19088 + this.field_22742 - 6;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // An inclusive check on all four edges, matching the checks ManualUI runs with the public
        // getters.
        return mouseY >= this.field_19085 && mouseY <= this.field_19086 &&
               mouseX >= this.field_19088 && mouseX <= this.field_19087;
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Render background
        guiGraphics.method_25294(this.field_19088, this.field_19085,
                this.field_19088 + this.field_22742, this.field_19086,
                0x40000000);

        // Render items
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public int method_25321(ManualTableOfContentsEntry entry) {
        // Pure pass-throughs that add no behavior over the superclass.
        return super.method_25321(entry);
    }

    @Override
    public void method_25339() {
        super.method_25339();
    }

    public int getLeft() {
        return this.field_19088;
    }

    public int getRight() {
        return this.field_19087;
    }

    public int getTop() {
        return this.field_19085;
    }

    public int getBottom() {
        return this.field_19086;
    }

    @Nullable
    public class_364 method_25399() {
        return super.method_25336();
    }
}
