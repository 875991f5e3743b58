// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.RandomState: only what this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;

    private RandomState(long seed) {
        this.seed = seed;
    }

    public static RandomState create(long seed) { return new RandomState(seed); }

    /**
     * Climate sampling is empty here, whatever the seed.
     */
    public Climate.Sampler sampler() { return Climate.Sampler.EMPTY; }

    public long seed() { return seed; }
}
