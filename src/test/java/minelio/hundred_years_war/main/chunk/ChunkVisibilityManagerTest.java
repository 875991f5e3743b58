package minelio.hundred_years_war.main.chunk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.TestWorld;

/** Hidden chunks: regions hide chunks by reference count, debug overrides flip them, the overworld only. */
class ChunkVisibilityManagerTest {
    /**
     * Each test builds its own world, so the manager fetched for its level starts with nothing
     * hidden.
     */
    private final TestWorld world = new TestWorld();
    private final ChunkVisibilityManager manager = ChunkVisibilityManager.get(world.level);

    @Test
    void overlappingRegionsKeepSharedChunksHidden() {
        ChunkPos shared = new ChunkPos(3, 3);
        ChunkPos onlyA = new ChunkPos(2, 3);
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        manager.hideRegion(a, List.of(shared, onlyA));
        manager.hideRegion(b, List.of(shared));
        assertTrue(ChunkVisibilityManager.isChunkHidden(world.level, shared));

        // Releasing region a drops only a's hold: onlyA shows, but shared keeps b's.
        manager.showRegion(a);
        assertFalse(ChunkVisibilityManager.isChunkHidden(world.level, onlyA));
        assertTrue(ChunkVisibilityManager.isChunkHidden(world.level, shared), "region b still hides it");

        // Hiding under b's id again replaces b's whole set. Shared, now held by no region, shows,
        // and onlyA is hidden by b alone.
        manager.hideRegion(b, List.of(onlyA));
        assertFalse(ChunkVisibilityManager.isChunkHidden(world.level, shared), "only the difference is applied");
        assertTrue(ChunkVisibilityManager.isChunkHidden(world.level, onlyA));
        manager.showRegion(b);
        // Once every region is released, nothing stays hidden.
        assertTrue(manager.snapshotHiddenChunks().isEmpty());
    }

    @Test
    void debugToggleOverridesBaseState() {
        ChunkPos pos = new ChunkPos(-5, 7);
        manager.hideChunks(List.of(pos));
        // Toggle returns the chunk's new hidden state, so false here means it is now visible.
        assertFalse(manager.toggleChunkVisibility(pos), "a hidden chunk toggles to visible");
        assertFalse(ChunkVisibilityManager.isChunkHidden(world.level, pos));
        // Clearing returns the number of overrides removed. The plain hideChunks state underneath
        // then shows through again.
        assertEquals(1, manager.clearDebugOverrides());
        assertTrue(ChunkVisibilityManager.isChunkHidden(world.level, pos));
        manager.showChunks(List.of(pos));
        assertFalse(ChunkVisibilityManager.isChunkHidden(world.level, pos));
    }
}
