// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.screens.ChatScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

// The chat input screen: it holds the text it was opened with.
public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    public String getInitial() {
        return this.initial;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
