// Stand-in for Minecraft 1.21.1 net.minecraft.network.chat.MutableComponent: only what this mod calls.
package net.minecraft.network.chat;

public class MutableComponent {
}
