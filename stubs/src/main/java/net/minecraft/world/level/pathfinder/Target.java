// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.pathfinder.Target: only what this mod calls.
package net.minecraft.world.level.pathfinder;

public class Target {
}
