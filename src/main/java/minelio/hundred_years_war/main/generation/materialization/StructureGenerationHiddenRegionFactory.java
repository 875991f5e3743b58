/*
 * Builds generation region records for hidden structure areas that have no simulated building
 * behind them, and rebinds existing records to a world driver. create gathers the chunk keys
 * first, because the placement's bounds are computed from them. It then derives a placement whose
 * block box covers every one of those chunks. It returns a PROBING_HIDDEN record with zero frozen
 * progress and no simulation, real-building or task id. bindWorldDriver later copies such a
 * record, swapping in the real building and world task ids and refreshing the last timestamp.
 */
package minelio.hundred_years_war.main.generation.materialization;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;

public final class StructureGenerationHiddenRegionFactory {
    private StructureGenerationHiddenRegionFactory() {
    }

    /**
     * Both timestamp arguments of the record get now, and the same hiddenChunks set object is
     * handed to both the placement and the record constructors.
     */
    public static HYWGenerationRegionRecord create(UUID regionId,
                                                   ResourceKey<Level> dimension,
                                                   BlockPos anchorPos,
                                                   ChunkPos anchorChunk,
                                                   Collection<ChunkPos> relatedChunks,
                                                   long now) {
        Set<Long> hiddenChunks = collectHiddenChunkKeys(anchorChunk, relatedChunks);
        SimulatedBuildingPlacement placement = createPlacement(anchorPos, anchorChunk, hiddenChunks);
        return new HYWGenerationRegionRecord(
                regionId,
                null,
                dimension,
                RegionPhase.PROBING_HIDDEN,
                placement,
                hiddenChunks,
                0.0f,
                null,
                null,
                now,
                now
        );
    }

    /**
     * Returns null for a null record. Otherwise every field is copied except two: the real
     * building id and active task id are replaced even when the new values are null, and the last
     * timestamp becomes now while createdAt is kept.
     */
    public static HYWGenerationRegionRecord bindWorldDriver(HYWGenerationRegionRecord record,
                                                            UUID realBuildingId,
                                                            UUID activeWorldTaskId,
                                                            long now) {
        if (record == null) {
            return null;
        }
        return new HYWGenerationRegionRecord(
                record.regionId(),
                record.simulationBuildingId(),
                record.dimension(),
                record.phase(),
                record.placement(),
                record.hiddenChunks(),
                record.frozenSimulationProgress(),
                realBuildingId,
                activeWorldTaskId,
                record.createdAt(),
                now
        );
    }

    /**
     * Returns an insertion-ordered set of chunk keys with nulls and duplicates dropped, so the
     * first related chunk stays first. It is never empty: with no usable related chunks it holds
     * the anchor chunk, or chunk (0, 0) when the anchor is null too.
     */
    private static Set<Long> collectHiddenChunkKeys(ChunkPos anchorChunk, Collection<ChunkPos> relatedChunks) {
        LinkedHashSet<Long> hiddenChunks = new LinkedHashSet<>();
        if (relatedChunks != null) {
            for (ChunkPos chunkPos : relatedChunks) {
                if (chunkPos != null) {
                    hiddenChunks.add(chunkPos.toLong());
                }
            }
        }
        if (hiddenChunks.isEmpty()) {
            ChunkPos effectiveAnchorChunk = anchorChunk == null ? new ChunkPos(0, 0) : anchorChunk;
            hiddenChunks.add(effectiveAnchorChunk.toLong());
        }
        return hiddenChunks;
    }

    /**
     * Computes an axis-aligned block box covering every hidden chunk, flat at the anchor's Y. For
     * example, chunks (2, 3) and (4, -1) give chunk bounds x 2..4 and z -1..3, so minPos is (32,
     * y, -16) and maxPos is (((4+1)<<4)-1 = 79, y, ((3+1)<<4)-1 = 63).
     */
    private static SimulatedBuildingPlacement createPlacement(BlockPos anchorPos,
                                                              ChunkPos anchorChunk,
                                                              Set<Long> hiddenChunks) {
        ChunkPos effectiveAnchorChunk = anchorChunk == null ? new ChunkPos(0, 0) : anchorChunk;
        // A null anchor position falls back to the minimum-x, minimum-z corner block of the
        // effective anchor chunk at Y 0.
        BlockPos effectiveAnchorPos = anchorPos == null
            ? new BlockPos(effectiveAnchorChunk.getMinBlockX(), 0, effectiveAnchorChunk.getMinBlockZ())
            : anchorPos;

        // Seeding min and max from a real member instead of 0 keeps the box from being stretched
        // toward the origin. The anchor seed only applies to an empty set, which
        // collectHiddenChunkKeys never returns.
        ChunkPos seedChunk = hiddenChunks.isEmpty() ? effectiveAnchorChunk : new ChunkPos(hiddenChunks.iterator().next());
        int minChunkX = seedChunk.x;
        int maxChunkX = seedChunk.x;
        int minChunkZ = seedChunk.z;
        int maxChunkZ = seedChunk.z;
        for (long chunkKey : hiddenChunks) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            minChunkX = Math.min(minChunkX, chunkPos.x);
            maxChunkX = Math.max(maxChunkX, chunkPos.x);
            minChunkZ = Math.min(minChunkZ, chunkPos.z);
            maxChunkZ = Math.max(maxChunkZ, chunkPos.z);
        }

        // Shifting by 4 turns chunk coordinates into block coordinates (16 blocks per chunk). The
        // max corner is the last block of the max chunk, so chunk -1 spans blocks -16 to -1.
        BlockPos minPos = new BlockPos(minChunkX << 4, effectiveAnchorPos.getY(), minChunkZ << 4);
        BlockPos maxPos = new BlockPos(((maxChunkX + 1) << 4) - 1, effectiveAnchorPos.getY(), ((maxChunkZ + 1) << 4) - 1);
        return new SimulatedBuildingPlacement(
                effectiveAnchorPos,
                0,
                minPos,
                maxPos,
                effectiveAnchorChunk,
                hiddenChunks
        );
    }
}
