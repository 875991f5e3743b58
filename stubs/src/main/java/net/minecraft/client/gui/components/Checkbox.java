// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.components.Checkbox: only what this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private boolean selected;
    private final Checkbox.OnValueChange onValueChange;

    Checkbox(int x, int y, int maxWidth, Component message, Font font, boolean selected, Checkbox.OnValueChange onValueChange) {
        super(x, y, maxWidth, 17, message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Checkbox.Builder builder(Component message, Font font) {
        return new Checkbox.Builder(message, font);
    }

    public static int getBoxSize(Font font) {
        return 17;
    }

    @Override
    public void onPress() {
        this.selected = !this.selected;
        this.onValueChange.onValueChange(this, this.selected);
    }

    public boolean selected() {
        return this.selected;
    }

    public static class Builder {
        private final Component message;
        private final Font font;
        private int maxWidth;
        private int x;
        private int y;
        private Checkbox.OnValueChange onValueChange = Checkbox.OnValueChange.NOP;
        private boolean selected;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
            // A null font counts as zero text width in this stub, so the default width becomes 17
            // + 4 = 21; Minecraft measures the message with the font and has no such fallback.
            this.maxWidth = 17 + 4 + (font != null ? font.width(message) : 0);
        }

        public Checkbox.Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Checkbox.Builder onValueChange(Checkbox.OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox.Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Checkbox.Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(this.x, this.y, this.maxWidth, this.message, this.font, this.selected, this.onValueChange);
        }
    }

    public interface OnValueChange {
        Checkbox.OnValueChange NOP = (checkbox, value) -> {
        };

        void onValueChange(Checkbox checkbox, boolean value);
    }
}
