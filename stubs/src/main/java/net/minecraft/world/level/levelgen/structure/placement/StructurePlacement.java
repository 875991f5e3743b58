// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.structure.placement.StructurePlacement: only what this mod calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Where a structure set may start; the stand-in's placements start nowhere. */
public abstract class StructurePlacement {
    /**
     * Always false; the game checks its placement rules.
     */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) { return false; }
}
