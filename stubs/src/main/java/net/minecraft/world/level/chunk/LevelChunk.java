// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.LevelChunk: only what this mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
