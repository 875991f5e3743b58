// Stand-in for Minecraft 1.21.1 net.minecraft.world.phys.shapes.Shapes: only what this mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
