// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.components.EditBox: only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget implements Renderable {
    public static final int BACKWARDS = -1;
    public static final int FORWARDS = 1;
    public static final int DEFAULT_TEXT_COLOR = 14737632;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 14737632;
    private int textColorUneditable = 7368816;
    private String suggestion;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private BiFunction<String, Integer, FormattedCharSequence> formatter;
    private Component hint;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox editBox, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (editBox != null) {
            this.setValue(editBox.getValue());
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    public void setValue(String text) {
        if (this.filter.test(text)) {
            this.value = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
            this.moveCursorToEnd(false);
            this.setHighlightPos(this.cursorPos);
            this.onValueChange(text);
        }
    }

    public String getValue() {
        return this.value;
    }

    public String getHighlighted() {
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        return this.value.substring(start, end);
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void insertText(String textToWrite) {
        int start = Math.min(this.cursorPos, this.highlightPos);
        int end = Math.max(this.cursorPos, this.highlightPos);
        int room = this.maxLength - this.value.length() - (start - end);
        if (room <= 0) {
            return;
        }
        String filtered = filterText(textToWrite);
        int length = filtered.length();
        if (room < length) {
            filtered = filtered.substring(0, room);
            length = room;
        }
        String newValue = new StringBuilder(this.value).replace(start, end, filtered).toString();
        if (this.filter.test(newValue)) {
            this.value = newValue;
            this.setCursorPosition(start + length);
            this.setHighlightPos(this.cursorPos);
            this.onValueChange(this.value);
        }
    }

    private static String filterText(String text) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowedChatCharacter(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private static boolean isAllowedChatCharacter(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }

    private void onValueChange(String newText) {
        if (this.responder != null) {
            this.responder.accept(newText);
        }
    }

    private void deleteText(int count) {
        if (this.cursorPos != this.highlightPos) {
            this.insertText("");
        } else {
            this.deleteChars(count);
        }
    }

    public void deleteChars(int num) {
        if (this.value.isEmpty()) {
            return;
        }
        if (this.highlightPos != this.cursorPos) {
            this.insertText("");
            return;
        }
        // Moves by char units, so one step can split a surrogate pair; Minecraft steps by code
        // points.
        int target = Math.max(0, Math.min(this.value.length(), this.cursorPos + num));
        int start = Math.min(target, this.cursorPos);
        int end = Math.max(target, this.cursorPos);
        if (start != end) {
            String newValue = new StringBuilder(this.value).delete(start, end).toString();
            if (this.filter.test(newValue)) {
                this.value = newValue;
                this.moveCursorTo(start, false);
            }
            this.onValueChange(this.value);
        }
    }

    public void moveCursor(int delta, boolean select) {
        this.moveCursorTo(this.cursorPos + delta, select);
    }

    public void moveCursorTo(int delta, boolean select) {
        this.setCursorPosition(delta);
        if (!select) {
            this.setHighlightPos(this.cursorPos);
        }
    }

    public void setCursorPosition(int pos) {
        this.cursorPos = Math.max(0, Math.min(this.value.length(), pos));
    }

    public void moveCursorToStart(boolean select) {
        this.moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        this.moveCursorTo(this.value.length(), select);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!this.canConsumeInput()) {
            return false;
        }
        // Reads Shift and Control from the GLFW modifier bits passed in (1 and 2), and 65 is
        // GLFW's A key. Minecraft checks the live key state instead and uses Cmd on macOS. It also
        // handles copy, cut, paste and Ctrl word moves and word deletes, which this stub ignores.
        // The keys handled below are GLFW's Backspace, Delete, Right, Left, Home and End.
        boolean shift = (modifiers & 1) != 0;
        boolean control = (modifiers & 2) != 0;
        if (control && keyCode == 65) {
            this.moveCursorToEnd(false);
            this.setHighlightPos(0);
            return true;
        }
        switch (keyCode) {
            case 259:
                if (this.isEditable) {
                    this.deleteText(-1);
                }
                return true;
            case 261:
                if (this.isEditable) {
                    this.deleteText(1);
                }
                return true;
            case 262:
                this.moveCursor(1, shift);
                return true;
            case 263:
                this.moveCursor(-1, shift);
                return true;
            case 268:
                this.moveCursorToStart(shift);
                return true;
            case 269:
                this.moveCursorToEnd(shift);
                return true;
            default:
                return false;
        }
    }

    public boolean canConsumeInput() {
        return this.isVisible() && this.isFocused() && this.isEditable();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!this.canConsumeInput()) {
            return false;
        }
        if (isAllowedChatCharacter(codePoint)) {
            if (this.isEditable) {
                this.insertText(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    /**
     * Always puts the cursor at the end; Minecraft places it at the character under the mouse.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        this.moveCursorToEnd(false);
    }

    @Override
    public void playDownSound(net.minecraft.client.sounds.SoundManager handler) {
    }

    /**
     * Draws nothing in this stub, so colours, border, hint and suggestion are only stored;
     * Minecraft draws the box, text, cursor, selection, hint and suggestion.
     */
    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public void setMaxLength(int length) {
        this.maxLength = length;
        if (this.value.length() > length) {
            this.value = this.value.substring(0, length);
            this.onValueChange(this.value);
        }
    }

    private int getMaxLength() {
        return this.maxLength;
    }

    public int getCursorPosition() {
        return this.cursorPos;
    }

    public boolean isBordered() {
        return this.bordered;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(int color) {
        this.textColorUneditable = color;
    }

    @Override
    public void setFocused(boolean focused) {
        if (this.canLoseFocus || focused) {
            super.setFocused(focused);
        }
    }

    private boolean isEditable() {
        return this.isEditable;
    }

    public void setEditable(boolean enabled) {
        this.isEditable = enabled;
    }

    public int getInnerWidth() {
        return this.isBordered() ? this.width - 8 : this.width;
    }

    public void setHighlightPos(int position) {
        this.highlightPos = Math.max(0, Math.min(this.value.length(), position));
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean isVisible) {
        this.visible = isVisible;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    /**
     * A null font adds no width here, so the result is getX(); Minecraft always measures with the
     * font.
     */
    public int getScreenX(int charNum) {
        return charNum > this.value.length() ? this.getX() : this.getX() + (this.font != null ? this.font.width(this.value.substring(0, charNum)) : 0);
    }

    /**
     * Adds nothing in this stub; Minecraft narrates the box's message together with its current
     * value.
     */
    @Override
    public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
