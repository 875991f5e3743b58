// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.Gui: only what this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessageString;
    private Component title;
    private Component subtitle;

    public ChatComponent getChat() {
        return this.chat;
    }

    public void setOverlayMessage(Component component, boolean animateColor) {
        // animateColor is ignored and no display timer is started, unlike Minecraft, which times
        // how long the overlay message shows.
        this.overlayMessageString = component;
    }

    public void setTitle(Component title) {
        this.title = title;
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
    }

    public void clear() {
        this.title = null;
        this.subtitle = null;
    }
}
