/*
 * Builds a stone floor with a two-high wall across x = 5, open only at z = 5, then runs
 * RoadPathfinder from (0, 64, 0) to (10, 64, 0) until it stops. With the gap open, the path
 * detours through (5, 64, 5). When a placed building covers the gap, the search fails and no path
 * is built.
 */
package minelio.hundred_years_war.main.road;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

/** Roads: the path search goes round walls through a gap and never through a placed building. */
class RoadPathfinderTest {
    private final TestWorld world = new TestWorld();
    private final RoadNetworkManager manager = RoadNetworkManager.get(world.level);

    RoadPathfinderTest() {
        // across the search box (padding 6): a stone floor with a two-high wall across x = 5, open only at z = 5
        for (int x = -6; x <= 16; x++) {
            for (int z = -6; z <= 6; z++) {
                world.level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        for (int z = -6; z <= 6; z++) {
            if (z != 5) {
                world.level.setBlock(new BlockPos(5, 64, z), Blocks.STONE.defaultBlockState(), 3);
                world.level.setBlock(new BlockPos(5, 65, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
    }

    /**
     * Steps run in batches of 100 until the status leaves IN_PROGRESS; the 6 passed in is the
     * padding the constructor comment sets the floor's extent by.
     */
    private RoadPathfinder search() {
        RoadPathfinder pathfinder = new RoadPathfinder(world.level, manager, new BlockPos(0, 64, 0), new BlockPos(10, 64, 0),
                1, 2, 10_000, 6, null, null);
        RoadPathfinder.Status status;
        do {
            status = pathfinder.step(100);
        } while (status == RoadPathfinder.Status.IN_PROGRESS);
        return pathfinder;
    }

    @Test
    void shortestPathGoesThroughTheGap() {
        List<RoadPathfinder.PathNode> path = search().buildPath();
        assertNotNull(path);
        assertEquals(new BlockPos(0, 64, 0), path.get(0).getPos());
        assertEquals(new BlockPos(10, 64, 0), path.get(path.size() - 1).getPos());
        // The path includes the start, so 20 unit moves give 21 nodes.
        assertEquals(21, path.size(), "10 across plus 5 out and 5 back");
        assertTrue(path.stream().anyMatch(n -> n.getPos().equals(new BlockPos(5, 64, 5))));
    }

    @Test
    void aBuildingInTheGapBlocksTheRoad() {
        // The building's box spans x = 5 and z 4 to 6 over heights 60 to 70, which covers the gap
        // at z = 5.
        PlacedBuildingRegistry.get(world.level).registerBuilding("hut", "Hut", new BlockPos(5, 60, 4), new BlockPos(5, 70, 6),
                new BlockPos(5, 64, 4), "Someone", 0L, 0, 0f);
        RoadPathfinder pathfinder = search();
        // Once failed, another step still reports FAILED.
        assertEquals(RoadPathfinder.Status.FAILED, pathfinder.step(1));
        assertNull(pathfinder.buildPath());
    }
}
