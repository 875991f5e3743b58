// Stand-in for Minecraft 1.21.1 net.minecraft.client.player.LocalPlayer: only what this mod calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
