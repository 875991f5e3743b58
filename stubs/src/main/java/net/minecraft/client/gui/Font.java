// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.Font: only what this mod calls.
package net.minecraft.client.gui;

public class Font {
}
