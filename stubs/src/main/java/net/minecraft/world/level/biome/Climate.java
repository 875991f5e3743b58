// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.biome.Climate: only what this mod calls.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {
    }

    /** Samples the climate noise at a quart position; the stand-in's climate is the same everywhere. */
    public interface Sampler {
        Sampler EMPTY = (x, y, z) -> 0L;

        long sample(int quartX, int quartY, int quartZ);
    }
}
