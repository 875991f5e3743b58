// Stand-in for Minecraft 1.21.1 net.minecraft.client.StringSplitter: only what this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

// Plain splitter: a fixed width per character, lines broken at spaces where they can be.
public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    public float stringWidth(String text) {
        return text == null ? 0.0F : text.length() * this.charWidth;
    }

    public int plainIndexAtWidth(String text, int maxWidth) {
        return Math.max(0, Math.min(text.length(), maxWidth / this.charWidth));
    }

    public String plainHeadByWidth(String text, int maxWidth) {
        return text.substring(0, this.plainIndexAtWidth(text, maxWidth));
    }

    public String plainTailByWidth(String text, int maxWidth) {
        return text.substring(text.length() - this.plainIndexAtWidth(text, maxWidth));
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        // getString() drops the text's own styles, so every line gets only the given style, unlike
        // Minecraft, which keeps each part's style.
        for (String line : this.splitLines(text.getString(), maxWidth)) {
            lines.add(FormattedText.of(line, style));
        }
        return lines;
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        return this.splitLines(FormattedText.of(text), maxWidth, style);
    }

    // Empty text gives no lines.
    public List<String> splitLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return lines;
        }
        int perLine = Math.max(1, maxWidth / this.charWidth);
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    cut = perLine;
                }
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }
}
