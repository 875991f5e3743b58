// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.structure.StructurePiece: only what this mod calls.
package net.minecraft.world.level.levelgen.structure;

public class StructurePiece {
}
