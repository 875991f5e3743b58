// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.Gui: only what this mod calls.
package net.minecraft.client.gui;

public class Gui {
}
