// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.components.MultiLineLabel: only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;

public interface MultiLineLabel {
    MultiLineLabel EMPTY = new MultiLineLabel() {
        @Override
        public int renderCentered(GuiGraphics guiGraphics, int x, int y) {
            return y;
        }

        @Override
        public int renderCentered(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color) {
            return y;
        }

        @Override
        public int renderLeftAligned(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color) {
            return y;
        }

        @Override
        public int getLineCount() {
            return 0;
        }

        @Override
        public int getWidth() {
            return 0;
        }
    };

    static MultiLineLabel create(Font font, FormattedText text, int maxWidth) {
        return createFromString(font, text.getString(), maxWidth);
    }

    private static MultiLineLabel createFromString(Font font, String text, int maxWidth) {
        List<String> lines = new ArrayList<>(font.getSplitter().splitLines(text, maxWidth));
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, font.width(line));
        }
        int labelWidth = width;
        return new MultiLineLabel() {
            @Override
            public int renderCentered(GuiGraphics guiGraphics, int x, int y) {
                return this.renderCentered(guiGraphics, x, y, 9, 16777215);
            }

            @Override
            public int renderCentered(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color) {
                // Draws nothing in this stub, unlike Minecraft, which draws each line centred on
                // x; only the returned y is kept, one lineHeight per line below y (3 lines at 9
                // give y + 27).
                return y + lines.size() * lineHeight;
            }

            @Override
            public int renderLeftAligned(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color) {
                return y + lines.size() * lineHeight;
            }

            @Override
            public int getLineCount() {
                return lines.size();
            }

            @Override
            public int getWidth() {
                return labelWidth;
            }
        };
    }

    int renderCentered(GuiGraphics guiGraphics, int x, int y);

    int renderCentered(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color);

    int renderLeftAligned(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color);

    int getLineCount();

    int getWidth();
}
