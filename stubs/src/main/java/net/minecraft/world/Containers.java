// Stand-in for Minecraft 1.21.1 net.minecraft.world.Containers: only what this mod calls.
package net.minecraft.world;

public class Containers {
}
