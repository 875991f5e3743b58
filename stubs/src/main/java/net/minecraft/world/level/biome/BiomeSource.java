// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.biome.BiomeSource: only what this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Picks the biome of a place; the stand-in has one biome everywhere. */
public class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return biome;
    }
}
