// Stand-in for Minecraft 1.21.1 net.minecraft.network.chat.Style: only what this mod calls.
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only a colour and five on/off flags, each unset when null. Unlike Minecraft's Style it has
 * no click or hover event, insertion or font, so equality, applyTo and the JSON in
 * Component.Serializer cover just these six values.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    @Nullable private final TextColor color;
    @Nullable private final Boolean bold;
    @Nullable private final Boolean italic;
    @Nullable private final Boolean underlined;
    @Nullable private final Boolean strikethrough;
    @Nullable private final Boolean obfuscated;

    private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic,
                  @Nullable Boolean underlined, @Nullable Boolean strikethrough, @Nullable Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    @Nullable
    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return obfuscated == Boolean.TRUE;
    }

    public boolean isEmpty() {
        return this == EMPTY || equals(EMPTY);
    }

    public Style withColor(@Nullable TextColor color) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withColor(@Nullable ChatFormatting formatting) {
        return withColor(formatting != null ? TextColor.fromLegacyFormat(formatting) : null);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(@Nullable Boolean bold) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withItalic(@Nullable Boolean italic) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withUnderlined(@Nullable Boolean underlined) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withStrikethrough(@Nullable Boolean strikethrough) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style withObfuscated(@Nullable Boolean obfuscated) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    /** A colour replaces the colour; a format sets its flag; RESET gives the empty style. */
    public Style applyFormat(ChatFormatting formatting) {
        switch (formatting) {
            case OBFUSCATED: return withObfuscated(true);
            case BOLD: return withBold(true);
            case STRIKETHROUGH: return withStrikethrough(true);
            case UNDERLINE: return withUnderlined(true);
            case ITALIC: return withItalic(true);
            case RESET: return EMPTY;
            default: return withColor(formatting);
        }
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting formatting : formats) {
            style = style.applyFormat(formatting);
        }
        return style;
    }

    /** Fills the values this style leaves unset from the given one. */
    public Style applyTo(Style other) {
        if (this == EMPTY) {
            return other;
        }
        if (other == EMPTY) {
            return this;
        }
        return new Style(color != null ? color : other.color,
                bold != null ? bold : other.bold,
                italic != null ? italic : other.italic,
                underlined != null ? underlined : other.underlined,
                strikethrough != null ? strikethrough : other.strikethrough,
                obfuscated != null ? obfuscated : other.obfuscated);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Style style)) {
            return false;
        }
        return Objects.equals(color, style.color) && Objects.equals(bold, style.bold)
                && Objects.equals(italic, style.italic) && Objects.equals(underlined, style.underlined)
                && Objects.equals(strikethrough, style.strikethrough) && Objects.equals(obfuscated, style.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }
}
