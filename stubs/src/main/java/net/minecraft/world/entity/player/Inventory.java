// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.player.Inventory: only what this mod calls.
package net.minecraft.world.entity.player;

public class Inventory {
}
