// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.LevelReader: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    ChunkAccess getChunk(int chunkX, int chunkZ);

    boolean hasChunk(int chunkX, int chunkZ);

    RegistryAccess registryAccess();

    default <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return registryAccess().lookupOrThrow(registryKey);
    }

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    default int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z)).getHeight(type, x & 15, z & 15) + 1;
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /**
     * Fixed at 63 in this stub; in Minecraft each level reports its own sea level.
     */
    default int getSeaLevel() { return 63; }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    default boolean hasChunkAt(int x, int z) {
        return hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z));
    }

    default boolean hasChunksAt(int fromX, int fromZ, int toX, int toZ) {
        for (int chunkX = SectionPos.blockToSectionCoord(fromX); chunkX <= SectionPos.blockToSectionCoord(toX); chunkX++) {
            for (int chunkZ = SectionPos.blockToSectionCoord(fromZ); chunkZ <= SectionPos.blockToSectionCoord(toZ); chunkZ++) {
                if (!hasChunk(chunkX, chunkZ)) return false;
            }
        }
        return true;
    }

    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
}
