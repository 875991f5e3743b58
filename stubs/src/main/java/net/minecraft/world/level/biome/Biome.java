// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.biome.Biome: only what this mod calls.
package net.minecraft.world.level.biome;

public class Biome {
}
