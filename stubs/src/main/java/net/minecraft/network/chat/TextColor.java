// Stand-in for Minecraft 1.21.1 net.minecraft.network.chat.TextColor: only what this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

public final class TextColor {
    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, @Nullable String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting formatting) {
        Integer color = formatting.getColor();
        return formatting.isColor() && color != null ? new TextColor(color, formatting.getName()) : null;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TextColor color && color.value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
