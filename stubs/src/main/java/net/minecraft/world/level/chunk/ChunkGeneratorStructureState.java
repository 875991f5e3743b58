// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.ChunkGeneratorStructureState: only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/** The structure sets a generator may place, with its seed. */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final List<Holder<StructureSet>> possibleStructureSets;
    private final long levelSeed;

    /**
     * Public here; Minecraft builds this state through its own factory methods, which also work
     * out structure placements.
     */
    public ChunkGeneratorStructureState(RandomState randomState, List<Holder<StructureSet>> possibleStructureSets, long levelSeed) {
        this.randomState = randomState;
        this.possibleStructureSets = List.copyOf(possibleStructureSets);
        this.levelSeed = levelSeed;
    }

    public List<Holder<StructureSet>> possibleStructureSets() { return possibleStructureSets; }

    public RandomState randomState() { return randomState; }

    public long getLevelSeed() { return levelSeed; }
}
