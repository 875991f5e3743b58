// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.lighting.LevelLightEngine: only what this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** The stand-in lights every block fully with sky light and has no block light. */
public class LevelLightEngine {
    public static final LevelLightEngine EMPTY = new LevelLightEngine(null, false, false);
    private static final LayerLightEventListener FULL = pos -> 15;
    private static final LayerLightEventListener DARK = pos -> 0;

    protected final LightChunkGetter chunkSource;

    public LevelLightEngine(LightChunkGetter chunkSource, boolean hasBlockLight, boolean hasSkyLight) {
        this.chunkSource = chunkSource;
    }

    /**
     * Every position reads sky light 15 and block light 0 here, where the game reads the stored
     * light at that position.
     */
    public LayerLightEventListener getLayerListener(LightLayer layer) { return layer == LightLayer.SKY ? FULL : DARK; }

    public int getRawBrightness(BlockPos pos, int darkening) { return Math.max(0, 15 - darkening); }

    public void checkBlock(BlockPos pos) {
    }

    public void updateSectionStatus(SectionPos pos, boolean empty) {
    }

    public void updateSectionStatus(BlockPos pos, boolean empty) {
        updateSectionStatus(SectionPos.of(pos), empty);
    }

    public void setLightEnabled(ChunkPos pos, boolean enabled) {
    }

    public void propagateLightSources(ChunkPos pos) {
    }

    public boolean hasLightWork() { return false; }

    public int runLightUpdates() { return 0; }
}
