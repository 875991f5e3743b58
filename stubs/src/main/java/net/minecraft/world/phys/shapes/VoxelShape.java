// Stand-in for Minecraft 1.21.1 net.minecraft.world.phys.shapes.VoxelShape: only what this mod calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
