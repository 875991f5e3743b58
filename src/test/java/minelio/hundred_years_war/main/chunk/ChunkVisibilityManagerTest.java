/*
 * Exercises the chunk visibility manager of one test world: hiding chunks by region with reference
 * counts, debug overrides over the base state, and the first sync of a player, which bounds what
 * that player sees around a structure being built. The static isChunkHidden reads the same
 * per-level state that the manager instance changes.
 */
package minelio.hundred_years_war.main.chunk;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.generation.StructurePosition;
import minelio.hundred_years_war.main.generation.StructurePositionGenerationRegistry;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;

/** Hidden chunks: regions hide chunks by reference count, debug overrides flip them, the overworld only. */
class ChunkVisibilityManagerTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets a fresh world and a
     * manager with nothing hidden.
     */
    private final TestWorld world = new TestWorld();
    private final ChunkVisibilityManager manager = ChunkVisibilityManager.get(world.level);

    @Test
    void overlappingRegionsKeepSharedChunksHidden() {
        ChunkPos shared = new ChunkPos(3, 3);
        ChunkPos onlyA = new ChunkPos(2, 3);
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // shared is now hidden by two regions and onlyA by one.
        manager.hideRegion(a, List.of(shared, onlyA));
        manager.hideRegion(b, List.of(shared));
        assertTrue(ChunkVisibilityManager.isChunkHidden(world.level, shared));

        // Showing a drops a from both chunks: onlyA falls to no region, while shared keeps b.
        manager.showRegion(a);
        assertFalse(ChunkVisibilityManager.isChunkHidden(world.level, onlyA));
        assertTrue(ChunkVisibilityManager.isChunkHidden(world.level, shared), "region b still hides it");

        // Hiding b again with a new list replaces its old one: shared loses its last region and
        // onlyA gains b.
        manager.hideRegion(b, List.of(onlyA));
        assertFalse(ChunkVisibilityManager.isChunkHidden(world.level, shared), "only the difference is applied");
        assertTrue(ChunkVisibilityManager.isChunkHidden(world.level, onlyA));
        manager.showRegion(b);
        // Once both regions are shown, no chunk is left hidden.
        assertTrue(manager.snapshotHiddenChunks().isEmpty());
    }

    @Test
    void debugToggleOverridesBaseState() {
        ChunkPos pos = new ChunkPos(-5, 7);
        // The base state hides the chunk before any debug override.
        manager.hideChunks(List.of(pos));
        // toggleChunkVisibility returns the new hidden state, false here.
        assertFalse(manager.toggleChunkVisibility(pos), "a hidden chunk toggles to visible");
        assertFalse(ChunkVisibilityManager.isChunkHidden(world.level, pos));
        // Clearing removes the one override and returns that count, so the base state shows
        // through again.
        assertEquals(1, manager.clearDebugOverrides());
        assertTrue(ChunkVisibilityManager.isChunkHidden(world.level, pos));
        // showChunks clears the base state itself.
        manager.showChunks(List.of(pos));
        assertFalse(ChunkVisibilityManager.isChunkHidden(world.level, pos));
    }

    @Test
    void structureBeingBuiltNearbyBoundsThePlayersFirstProjection() {
        ModRegistration.ensure();
        // The site lies in chunk (56 >> 4, 8 >> 4) = (3, 0), the chunk the player must not see.
        BlockPos site = new BlockPos(56, 0, 8);
        // A build task for a one-block stone hut at the site, whose id is bound to the generation
        // entry below.
        UUID taskId = BuildingTaskManager.get(world.level).addTaskWithTemplate("hut", new HywStructureTemplate.Builder("Hut", new BlockPos(1, 1, 1))
                .addBlock(BlockPos.ZERO, Blocks.STONE.defaultBlockState(), null).build(), site, 0, 0.0F, 600, "test", false, false, world.level);
        StructurePositionGenerationRegistry registry = StructurePositionGenerationRegistry.get(world.level);
        // Generation entry 1 is marked in progress over the site's chunk only.
        registry.markInProgress(1L, new StructurePosition(site, "hut", 0, false, 0L), Set.of(new ChunkPos(site).toLong()), UUID.randomUUID(), UUID.randomUUID(), 0L);
        registry.bindWorldDriver(1L, null, taskId, 0L);
        ServerPlayer player = world.join("Viewer", false);
        // The first sync of a new player must report that it ran.
        assertTrue(manager.ensurePlayerSynced(player));
        assertTrue(manager.isChunkVisibleToPlayer(player, new ChunkPos(2, 0)));
        // Chunk (2, 0), next to the site, stays visible while (3, 0) is hidden.
        assertFalse(manager.isChunkVisibleToPlayer(player, new ChunkPos(3, 0)), "the chunk being built lies past the certified wall");
    }
}
