// Stand-in for Minecraft 1.21.1 net.minecraft.network.chat.contents.TranslatableContents: only what this mod calls.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

/**
 * A translation key with its arguments. No language is loaded here, so it reads as its fallback
 * when it has one and as its key otherwise, as the game does for a key it does not know.
 */
public class TranslatableContents implements ComponentContents {
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * Arguments are never filled in here: a "%s" in the text stays as it is, while the game
     * substitutes the arguments.
     */
    private String text() {
        return fallback != null ? fallback : key;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return consumer.accept(text());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents contents && key.equals(contents.key)
                && Objects.equals(fallback, contents.fallback) && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
