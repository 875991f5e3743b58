/*
 * Builds a PlacedBuildingRegistry for the test level and registers boxes through it. Checks then
 * cover overlap refusal, the lookups by position, chunk, placer name and area, and removal, which
 * must clear every lookup. A demolish packet sent through PacketLoop must be queued only for the
 * player recorded as placer. A save-and-reload round trip must rebuild the lookups as well as the
 * building fields.
 */
package minelio.hundred_years_war.main.template;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.network.packets.BuildingActionPacket;

/** Placed buildings: the per-level registry that refuses overlaps and answers where buildings are. */
class PlacedBuildingRegistryTest {
    private final TestWorld world = new TestWorld();
    private final PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(world.level);

    /**
     * Registers a "keep" building with its min corner also used as the third position; a refused
     * placement comes back as null.
     */
    private UUID place(BlockPos min, BlockPos max, String by) {
        return registry.registerBuilding("keep", "Keep", min, max, min, by, 1000L, 0, 0f);
    }

    @Test
    void overlapsAreRefusedAcrossChunksAndHeights() {
        UUID keep = place(new BlockPos(10, 60, 10), new BlockPos(40, 70, 20), "Alice");
        assertNotNull(keep);
        // Keep spans x 10–40, y 60–70, z 10–20, so this box shares the blocks x 38–40, y 65–66, z
        // 10–12.
        assertNull(place(new BlockPos(38, 65, 0), new BlockPos(50, 66, 12), "Bob"), "corner overlap in another chunk");
        // Starting at y=71 is one block above keep's top, so no block is shared.
        assertNotNull(place(new BlockPos(10, 71, 10), new BlockPos(20, 80, 20), "Bob"), "stacked above is allowed");
        assertNotNull(place(new BlockPos(-20, 60, -20), new BlockPos(-1, 70, -1), "Bob"), "negative coordinates");

        // Bounds are inclusive: x=40 is keep's max and counts, x=41 does not.
        assertTrue(registry.isPositionInsideBuilding(new BlockPos(40, 70, 20)), "max corner is inside");
        assertFalse(registry.isPositionInsideBuilding(new BlockPos(41, 70, 20)));
        assertTrue(registry.isPositionInsideBuilding(new BlockPos(-1, 65, -1)));
        // Chunk (2,1) covers x 32–47 and z 16–31, which meets keep (x up to 40, z up to 20) but
        // not the x 10–20 stacked building.
        assertEquals(1, registry.getBuildingsInChunk(new ChunkPos(2, 1)).size());
        assertEquals(1, registry.getPlayerBuildings("Alice").size());
        // Keep and the building stacked above it both lie around (15,70,15), while the
        // negative-coordinate building does not.
        assertEquals(2, registry.getBuildingsInArea(new BlockPos(15, 70, 15), 2).size());

        assertTrue(registry.removeBuilding(keep));
        // A second removal of the same id reports false.
        assertFalse(registry.removeBuilding(keep));
        assertTrue(registry.getBuildingsInChunk(new ChunkPos(2, 1)).isEmpty());
        assertTrue(registry.getPlayerBuildings("Alice").isEmpty());
        assertNotNull(place(new BlockPos(38, 65, 0), new BlockPos(50, 66, 12), "Bob"), "free after removal");
    }

    @Test
    void onlyThePlacerOrAnOperatorDemolishes() throws Exception {
        ModRegistration.ensure();
        PacketLoop.reset();
        TemplateManager.getInstance().initialize(world.server);
        // The building registered below points at this template id. The template file is deleted
        // in finally and the templates are rescanned, so the file does not outlive the test.
        assertTrue(TemplateManager.getInstance().saveTemplate(new HywStructureTemplate.Builder("Hut", new BlockPos(1, 1, 1))
                .addBlock(BlockPos.ZERO, Blocks.STONE.defaultBlockState(), null).build(), "t1_test_hut"));
        try {
            UUID hut = registry.registerBuilding("t1_test_hut", "Hut", new BlockPos(5, 0, 5), new BlockPos(5, 0, 5),
                    new BlockPos(5, 0, 5), "Alice", 1000L, 0, 0f);
            BuildingActionTaskManager tasks = BuildingActionTaskManager.get(world.level);
            // Bob is not the recorded placer, so no demolish task is queued for the hut.
            PacketLoop.sendToServer(new BuildingActionPacket(hut, BuildingActionPacket.Action.DEMOLISH), world.join("Bob", false));
            assertNull(tasks.getActionForBuilding(hut), "another player's building is left standing");
            // The joined player "Alice" matches the "Alice" string stored as placer, so the task
            // is queued.
            PacketLoop.sendToServer(new BuildingActionPacket(hut, BuildingActionPacket.Action.DEMOLISH), world.join("Alice", false));
            assertEquals(BuildingActionTask.ActionType.DEMOLISH, tasks.getActionForBuilding(hut));
        } finally {
            Files.deleteIfExists(TemplateManager.TEMPLATE_ROOT.resolve("t1_test_hut" + TemplateManager.FILE_EXTENSION));
            TemplateManager.getInstance().rescanTemplates();
        }
    }

    @Test
    void savedDataRoundTripRebuildsIndexes() {
        UUID keep = place(new BlockPos(100, 60, 100), new BlockPos(120, 70, 110), "Alice");
        CompoundTag tag = registry.save(new CompoundTag(), null);
        // Loading from the saved tag must rebuild the position and collision lookups, not just the
        // stored fields, which the last two asserts check.
        PlacedBuildingRegistry loaded = new PlacedBuildingRegistry(tag, null);
        PlacedBuilding building = loaded.getBuilding(keep);
        assertEquals("keep", building.getTemplateId());
        assertEquals(new BlockPos(120, 70, 110), building.getMaxPos());
        assertEquals("Alice", building.getPlacedBy());
        assertTrue(loaded.isPositionInsideBuilding(new BlockPos(110, 65, 105)));
        // This box overlaps keep's corner from (119,69,109) to (120,70,110).
        assertFalse(loaded.checkCollisions(new BlockPos(119, 69, 109), new BlockPos(130, 80, 130)).isEmpty());
    }
}
