// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.ProtoChunk: only what this mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

/** A chunk being generated, not part of any level. */
public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelChunkSection[] sections, ProtoChunkTicks<Block> blockTicks,
                      ProtoChunkTicks<Fluid> fluidTicks, LevelHeightAccessor heightAccessor, Registry<Biome> biomeRegistry,
                      @Nullable BlendingData blendingData) {
        // The block and fluid ticks are dropped; Minecraft's proto chunk keeps them for scheduled
        // ticks.
        super(pos, upgradeData, heightAccessor, biomeRegistry, 0L, sections, blendingData);
    }
}
