// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.components.ChatComponent: only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

// Holds the messages added to it, newest last; draws nothing.
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component chatComponent) {
        this.messages.add(chatComponent);
    }

    /**
     * Ignores the flag; Minecraft also clears sent history when true.
     */
    public void clearMessages(boolean clearSentMsgHistory) {
        this.messages.clear();
    }

    // The chat is focused while the chat screen is open.
    private boolean isChatFocused() {
        return Minecraft.getInstance().screen instanceof ChatScreen;
    }

    public List<Component> getMessages() {
        return this.messages;
    }

    public ChatComponent.State storeState() {
        return new ChatComponent.State(List.copyOf(this.messages));
    }

    public void restoreState(ChatComponent.State state) {
        this.messages.clear();
        this.messages.addAll(state.messages());
    }

    public record State(List<Component> messages) {
    }
}
