// Stand-in for Minecraft 1.21.1 net.minecraft.world.phys.shapes.CollisionContext: only what this mod calls.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
