// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.PathType: only what this mod calls.
package net.minecraft.world.level.pathfinder;

public class PathType {
}
