// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.border.WorldBorder: only what this mod calls.
package net.minecraft.world.level.border;

public class WorldBorder {
}
