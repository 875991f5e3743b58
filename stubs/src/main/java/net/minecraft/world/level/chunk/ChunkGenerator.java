// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.ChunkGenerator: only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Generates a level's terrain; the stand-in's is flat, in its plainest form: bedrock, dirt, dirt and
 * grass block up to y -1 (the ground's surface is y 0), air above, and it places no structures.
 */
public class ChunkGenerator {
    private static final int BOTTOM = -4;
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() { return biomeSource; }

    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, StructureManager structureManager,
                                 ChunkAccess chunk, StructureTemplateManager templateManager) {
    }

    private static BlockState[] layers() {
        return new BlockState[] {Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.GRASS_BLOCK.defaultBlockState()};
    }

    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        BlockState[] layers = layers();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = BOTTOM; y < BOTTOM + layers.length; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunk.setBlockState(pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z), layers[y - BOTTOM], false);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** One above the top layer, for every heightmap type. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return BOTTOM + layers().length;
    }

    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        BlockState[] column = new BlockState[level.getHeight()];
        java.util.Arrays.fill(column, Blocks.AIR.defaultBlockState());
        System.arraycopy(layers(), 0, column, BOTTOM - level.getMinBuildHeight(), layers().length);
        return new NoiseColumn(level.getMinBuildHeight(), column);
    }

    /**
     * Fixed at 63 though this stub's ground tops out at y -1; Minecraft's flat generator reports
     * -63.
     */
    public int getSeaLevel() { return 63; }

    public int getMinY() { return -64; }

    public int getGenDepth() { return 384; }
}
