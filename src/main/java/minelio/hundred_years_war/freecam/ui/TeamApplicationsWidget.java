/*
 * List container for TeamApplicationEntry rows, used by TeamApplicationsUI. It makes each row as
 * wide as the list, draws a backdrop behind the rows, checks mouse hits against its own four edge
 * fields with inclusive bounds, and returns 0 from the add method whatever super returns.
 */
package minelio.hundred_years_war.freecam.ui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4265;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class TeamApplicationsWidget extends class_4265<TeamApplicationEntry> {

    public TeamApplicationsWidget(class_310 minecraft, int width, int height, int y0, int y1, int itemHeight) {
        super(minecraft, width, height, y0, y1, itemHeight);
        this.method_31322(false);
        this.method_31323(false);
        this.method_29344(true);
    }

    @Override
    public int method_25322() {
        return this.field_22742; // 行宽等于列表宽度
    }

    @Override
    protected int method_25329() {
        // Six pixels in from the list's right edge: with a left of 140 and a width of 200 this
        // gives 334.
        return this.field_19088 + this.field_22742 - 6;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        // Inclusive on all four edges, so a point exactly on a border counts as inside.
        return mouseY >= (double) this.field_19085 && mouseY <= (double) this.field_19086
                && mouseX >= (double) this.field_19088 && mouseX <= (double) this.field_19087;
    }

    /**
     * Fills 0x80000000 across the full list width between field_19085 and field_19086, and only
     * then lets super draw the rows over it.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 绘制背景
        guiGraphics.method_25294(this.field_19088, this.field_19085,
                this.field_19088 + this.field_22742, this.field_19086, 0x80000000);

        // 绘制列表项
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25339() {
        super.method_25339(); // 清空列表
    }

    @Override
    public int method_25321(TeamApplicationEntry entry) {
        super.method_25321(entry);
        // Callers get 0 whatever super returned; TeamApplicationsUI ignores the value.
        return 0;
    }


    @Override
    public @Nullable class_364 method_25399() {
        return super.method_25336();
    }

}
