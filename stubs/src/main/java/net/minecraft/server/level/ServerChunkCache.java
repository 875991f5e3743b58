// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ServerChunkCache: only what this mod calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkScanAccess;
import net.minecraft.world.level.levelgen.RandomState;

/** The server level's chunk source: its chunk map and tickets. */
public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ThreadedLevelLightEngine lightEngine;
    private final ChunkGeneratorStructureState generatorState;
    private final ChunkGenerator generator;
    private final RandomState randomState;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.lightEngine = new ThreadedLevelLightEngine(this);
        this.generatorState = new ChunkGeneratorStructureState(null, List.of(), level.getSeed());
        // One biome everywhere (the only one in the level's registries) over the generator's flat terrain.
        Holder<Biome> biome = level.registryAccess().registryOrThrow(Registries.BIOME).holders().findFirst().orElseThrow();
        this.generator = new ChunkGenerator(new BiomeSource(biome));
        this.randomState = RandomState.create(level.getSeed());
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    /** Every chunk of the stand-in level is loaded: the level's chunk, made on first use. */
    @Nullable
    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    /**
     * Always true here; the game answers true only for loaded chunks.
     */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /** The noise state made from the level's seed. */
    public RandomState randomState() {
        return randomState;
    }

    /** The world generation's structure state: no structure sets and the level's seed. */
    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    /** Reads saved chunks; the stand-in saves none, so each scan finds nothing. */
    public ChunkScanAccess chunkScanner() {
        return (pos, visitor) -> CompletableFuture.completedFuture(null);
    }

    @Override
    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        chunkMap.getDistanceManager().addTicket(type, pos, ChunkLevel.FULL_CHUNK_LEVEL - distance, value);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        chunkMap.getDistanceManager().removeTicket(type, pos, ChunkLevel.FULL_CHUNK_LEVEL - distance, value);
    }
}
