// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.PathNavigationRegion: only what this mod calls.
package net.minecraft.world.level;

public class PathNavigationRegion {
}
