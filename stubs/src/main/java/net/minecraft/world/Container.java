// Stand-in for Minecraft 1.21.1 net.minecraft.world.Container: only what this mod calls.
package net.minecraft.world;

public interface Container {
}
