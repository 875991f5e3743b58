/*
 * Reports whether any required chunk is already occupied by testing each chunk's packed long key
 * against the supplied predicate, stopping at the first hit. A null or empty collection or a null
 * predicate counts as no conflict, and null chunk entries are skipped.
 */
package minelio.hundred_years_war.main.generation;

import java.util.Collection;
import java.util.function.LongPredicate;

import net.minecraft.world.level.ChunkPos;

final class StructureFootprintConflictDetector {
    private StructureFootprintConflictDetector() {
    }

    static boolean intersectsAny(Collection<ChunkPos> requiredChunks, LongPredicate occupiedChunkPredicate) {
        if (requiredChunks == null || requiredChunks.isEmpty() || occupiedChunkPredicate == null) {
            return false;
        }

        for (ChunkPos chunkPos : requiredChunks) {
            if (chunkPos == null) {
                continue;
            }
            if (occupiedChunkPredicate.test(chunkPos.toLong())) {
                return true;
            }
        }
        return false;
    }
}
