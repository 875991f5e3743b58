// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.structure.BoundingBox: only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}
