// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.Font: only what this mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

// The stand-in measures text plainly: every character is CHAR_WIDTH pixels wide.
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(CHAR_WIDTH);

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : this.width(text.getString());
    }

    public int width(Component text) {
        return text == null ? 0 : this.width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        if (text == null) {
            return 0;
        }
        int[] count = new int[1];
        text.accept((position, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return this.plainSubstrByWidth(text, maxWidth, false);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int count = Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH));
        return tail ? text.substring(text.length() - count) : text.substring(0, count);
    }

    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return FormattedText.of(this.plainSubstrByWidth(text.getString(), maxWidth));
    }

    /**
     * Wraps the text to lines no wider than maxWidth (broken at spaces where possible); styles are
     * not kept.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : this.splitter.splitLines(text.getString(), maxWidth)) {
            lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        }
        return lines;
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return this.lineHeight * this.splitter.splitLines(text, maxWidth).size();
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return this.wordWrapHeight(text.getString(), maxWidth);
    }

    public StringSplitter getSplitter() {
        return this.splitter;
    }

    public boolean isBidirectional() {
        // Always false in this stub, while Minecraft asks the current language whether it reads
        // right to left.
        return false;
    }

    public String bidirectionalShaping(String text) {
        // Returns the text unchanged, where Minecraft applies Arabic shaping and bidirectional
        // reordering.
        return text;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffer, Font.DisplayMode displayMode, int backgroundColor, int packedLightCoords) {
        // Draws nothing in all three overloads. Minecraft adds 1 to the returned end position when
        // dropShadow is true; these overloads do not.
        return (int) x + this.width(text);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffer, Font.DisplayMode displayMode, int backgroundColor, int packedLightCoords) {
        return (int) x + this.width(text);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f matrix,
                           MultiBufferSource buffer, Font.DisplayMode displayMode, int backgroundColor, int packedLightCoords) {
        return (int) x + this.width(text);
    }

    /**
     * Empty body, while Minecraft draws the text with an outline in the background colour.
     */
    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int backgroundColor,
                                     Matrix4f matrix, MultiBufferSource bufferSource, int packedLightCoords) {
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
