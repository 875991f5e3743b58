// Stand-in for Minecraft 1.21.1 net.minecraft.network.chat.ComponentContents: only what this mod calls.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    /**
     * This is not plain text here, though the game's empty component holds empty plain-text
     * contents.
     */
    ComponentContents EMPTY = new ComponentContents() {
        @Override
        public String toString() {
            return "empty";
        }
    };

    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return Optional.empty();
    }

    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }
}
