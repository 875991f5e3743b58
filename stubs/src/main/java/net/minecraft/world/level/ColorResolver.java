// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.ColorResolver: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    int getColor(Biome biome, double x, double z);
}
