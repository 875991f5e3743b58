// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.LevelReader: only what this mod calls.
package net.minecraft.world.level;

public class LevelReader {
}
