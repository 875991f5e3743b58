// Stand-in for Minecraft 1.21.1 net.minecraft.world.phys.AABB: only what this mod calls.
package net.minecraft.world.phys;

public class AABB {
}
