/*
 * Tests the per-dimension index of hidden chunks, keyed by dimension and by ChunkPos packed into
 * longs. One test checks how world-space boxes map onto chunks at exact edges and negative
 * coordinates, and how full chunk columns between a minimum and maximum height are collected. The
 * other checks that add, replace, remove and snapshot keep the stored set right.
 */
package minelio.hundred_years_war.main.chunk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Hidden chunks: the per-dimension index that visibility and the chunk renderers ask. */
class HiddenChunkIndexTest {
    private final HiddenChunkIndex index = new HiddenChunkIndex();

    @Test
    void boxesMapToChunksWithExclusiveMaxEdgeAndNegativeFloor() {
        // Hides chunks (1, 0) and (-1, -1), in the overworld only.
        index.add(Level.OVERWORLD, List.of(ChunkPos.asLong(1, 0), ChunkPos.asLong(-1, -1)));
        // 16..32 lies in chunk 1 only; 32.0 is its edge, not chunk 2
        assertTrue(index.intersects(Level.OVERWORLD, new AABB(16, 0, 0, 32, 10, 8)));
        // The box reaches x 16, which is where chunk 1 starts. With an exclusive maximum edge it
        // lies only in chunk 0, so it does not intersect.
        assertFalse(index.intersects(Level.OVERWORLD, new AABB(0, 0, 0, 16, 10, 16)), "only touches chunk 1");
        // block -1 is in chunk -1
        assertTrue(index.intersects(Level.OVERWORLD, new AABB(-1, 0, -1, -0.5, 1, -0.5)));
        // The same box in the nether intersects nothing, because nothing is hidden there.
        assertFalse(index.intersects(Level.NETHER, new AABB(16, 0, 0, 32, 10, 8)));

        // The box x -8..40, z -8..8 spans chunk x -1..2 and chunk z -1..0. Only the two hidden
        // chunks come back, each as a full 16-by-16 column from y -64 to 320.
        List<AABB> columns = index.collectIntersectingChunkColumns(Level.OVERWORLD, new AABB(-8, 0, -8, 40, 5, 8), -64, 320);
        assertEquals(2, columns.size());
        assertTrue(columns.contains(new AABB(16, -64, 0, 32, 320, 16)));
        assertTrue(columns.contains(new AABB(-16, -64, -16, 0, 320, 0)));
        // With minimum and maximum height both 10, no columns are returned.
        assertTrue(index.collectIntersectingChunkColumns(Level.OVERWORLD, new AABB(-8, 0, -8, 40, 5, 8), 10, 10).isEmpty());
    }

    @Test
    void replaceRemoveAndSnapshot() {
        index.add(Level.OVERWORLD, List.of(1L, 2L));
        // Taken before the replace call, this snapshot should still hold 1 and 2 afterwards.
        var before = index.snapshot(Level.OVERWORLD);
        // replace drops 1 and 2 and leaves only 3.
        index.replace(Level.OVERWORLD, List.of(3L));
        assertEquals(2, before.size(), "a snapshot does not follow later changes");
        assertFalse(index.contains(Level.OVERWORLD, 1L));
        assertTrue(index.contains(Level.OVERWORLD, 3L));
        index.remove(Level.OVERWORLD, List.of(3L));
        assertTrue(index.snapshot(Level.OVERWORLD).isEmpty());
        index.add(Level.OVERWORLD, List.of(4L));
        // Replacing with an empty list clears the dimension, so 4 is gone.
        index.replace(Level.OVERWORLD, List.of());
        assertFalse(index.contains(Level.OVERWORLD, 4L));
    }
}
