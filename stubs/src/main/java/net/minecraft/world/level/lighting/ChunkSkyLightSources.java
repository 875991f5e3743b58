// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.lighting.ChunkSkyLightSources: only what this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.BlockGetter;

/** The stand-in keeps no sky light sources; updates change nothing. */
public class ChunkSkyLightSources {
    public boolean update(BlockGetter level, int x, int y, int z) { return false; }
}
