// Stand-in for Minecraft 1.21.1 net.minecraft.ChatFormatting: only what this mod calls.
package net.minecraft;

public class ChatFormatting {
}
