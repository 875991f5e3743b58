// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.LevelChunkSection: only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 section of block states. */
public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private int nonEmptyBlockCount;

    /**
     * Ignores the registry and keeps no biomes.
     */
    public LevelChunkSection(Registry<Biome> biomeRegistry) {
        this();
    }

    public LevelChunkSection() {
        this.states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }

    /**
     * Always false here; Minecraft's section is true while it holds randomly ticking blocks or
     * fluids.
     */
    public boolean isRandomlyTicking() { return false; }

    public boolean maybeHas(Predicate<BlockState> predicate) { return states.maybeHas(predicate); }

    public PalettedContainer<BlockState> getStates() { return states; }

    public void acquire() {
    }

    public void release() {
    }
}
