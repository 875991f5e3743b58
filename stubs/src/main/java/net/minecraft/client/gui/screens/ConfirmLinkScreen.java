// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.screens.ConfirmLinkScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

public class ConfirmLinkScreen {
}
