// Stand-in for Minecraft 1.21.1 net.minecraft.client.resources.PlayerSkin: only what this mod calls.
package net.minecraft.client.resources;

public class PlayerSkin {
}
