/*
 * Scrollable read-only text area used by both loot table screens. Text is wrapped to the inner
 * width whenever the text or the width changes. The wrapped lines drive both the scrollable height
 * and the drawing loop. Setters return the panel so calls can be chained while building it.
 */
package minelio.hundred_years_war.client.gui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractScrollWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class LootTableTextPanel extends AbstractScrollWidget {
    private final Font font;
    /**
     * Wrapped lines cached by reflow; every reader uses this list rather than the raw text.
     */
    private List<FormattedCharSequence> lines = List.of();
    private String text = "";
    private int textColor = 0xFFFFFF;

    public LootTableTextPanel(int x, int y, int width, int height, Font font) {
        super(x, y, width, height, Component.empty());
        this.font = font;
        reflow();
    }

    /**
     * Null is stored as an empty string. Scroll resets to the top so new text never opens partway
     * down.
     */
    public LootTableTextPanel setText(String text) {
        this.text = text == null ? "" : text;
        reflow();
        setScrollAmount(0.0);
        return this;
    }

    /**
     * Colour only affects drawing, so no reflow is needed; it takes effect on the next render.
     */
    public LootTableTextPanel setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        reflow();
    }

    private void reflow() {
        // Math.max keeps the wrap width at least 1 even when the widget is narrower than its
        // padding.
        int maxWidth = Math.max(1, getWidth() - totalInnerPadding());
        if (text.isEmpty()) {
            lines = List.of();
            return;
        }
        lines = font.split(Component.literal(text), maxWidth);
    }

    @Override
    protected int getInnerHeight() {
        // Scroll range follows the wrapped line count: 12 lines at a 9-pixel line height give 108
        // pixels.
        return lines.size() * font.lineHeight;
    }

    @Override
    protected double scrollRate() {
        // One scroll step moves exactly one line.
        return font.lineHeight;
    }

    @Override
    protected void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int lineX = getX() + innerPadding();
        int lineY = getY() + innerPadding();

        for (FormattedCharSequence line : lines) {
            // Lines outside the visible area are skipped, but lineY still advances for them so
            // later lines keep their positions.
            if (withinContentAreaTopBottom(lineY, lineY + font.lineHeight)) {
                graphics.drawString(font, line, lineX, lineY, textColor);
            }
            lineY += font.lineHeight;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        // Narration reads the full unwrapped text, not the wrapped lines.
        narrationElementOutput.add(NarratedElementType.TITLE, text.isBlank() ? Component.empty() : Component.literal(text));
    }
}
