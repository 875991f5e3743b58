// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.components.ChatComponent: only what this mod calls.
package net.minecraft.client.gui.components;

public class ChatComponent {
}
