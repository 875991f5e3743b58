/*
 * Exercises RoadNetworkManager on a test level. Nodes added at an occupied position merge into the
 * node already there; an anchor's type is kept, and width and clearance take the larger value.
 * Road blocks are counted per segment: the first placement changes the block, and the ground comes
 * back only when no segment references it. Saving to a CompoundTag and loading back keeps the
 * nodes, the segments, the road blocks and the position lookup.
 */
package minelio.hundred_years_war.main.road;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.TestWorld;

/** Roads: the node graph, the shared road blocks with their restore, and the level's saved road data. */
class RoadNetworkManagerTest {
    private final TestWorld world = new TestWorld();
    /**
     * The manager is fetched for each test's own level, so state does not carry between tests.
     */
    private final RoadNetworkManager manager = RoadNetworkManager.get(world.level);

    @Test
    void nodesAtOnePositionMergeAndAnchorsWin() {
        BlockPos pos = new BlockPos(5, 64, 5);
        // The node arguments are id, position, type, road width, clearance height and building id,
        // as the getters read back below.
        RoadNode road = manager.addNodeForTask(new RoadNode(UUID.randomUUID(), pos, RoadNode.Type.ROAD, 3, 2, null));
        UUID building = UUID.randomUUID();
        RoadNode merged = manager.addNodeForTask(new RoadNode(UUID.randomUUID(), pos, RoadNode.Type.ANCHOR, 2, 4, building));
        // The existing node object is returned and the new node's id is dropped. Width is max(3,
        // 2) = 3, clearance is max(2, 4) = 4, and the anchor's type and building id are taken.
        assertSame(road, merged);
        assertEquals(RoadNode.Type.ANCHOR, merged.getType());
        assertEquals(3, merged.getRoadWidth());
        assertEquals(4, merged.getClearanceHeight());
        assertEquals(building, merged.getBuildingId());
        manager.addNodeForTask(new RoadNode(UUID.randomUUID(), pos, RoadNode.Type.ROAD, 1, 1, null));
        assertEquals(RoadNode.Type.ANCHOR, merged.getType(), "a plain road never downgrades an anchor");

        // Moving a node frees its old position, so a node added there afterwards stays separate.
        manager.updateNodePosition(merged.getNodeId(), new BlockPos(6, 64, 5));
        RoadNode other = manager.addNodeForTask(new RoadNode(UUID.randomUUID(), pos, RoadNode.Type.ROAD, 3, 2, null));
        assertNotSame(merged, other, "the old position is free after a move");
    }

    @Test
    void sharedRoadBlockIsRestoredWhenLastSegmentGoes() {
        BlockPos ground = new BlockPos(0, 63, 0);
        world.level.setBlock(ground, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        // Road blocks are keyed by the packed long of the ground position, one block below the
        // nodes.
        long key = ground.asLong();
        RoadNode a = manager.addNodeForTask(new RoadNode(UUID.randomUUID(), new BlockPos(0, 64, 0), RoadNode.Type.ROAD, 3, 2, null));
        RoadNode b = manager.addNodeForTask(new RoadNode(UUID.randomUUID(), new BlockPos(9, 64, 0), RoadNode.Type.ROAD, 3, 2, null));
        RoadNode c = manager.addNodeForTask(new RoadNode(UUID.randomUUID(), new BlockPos(0, 64, 9), RoadNode.Type.ROAD, 3, 2, null));
        // The segment arguments are id, start node, end node, width, clearance and the block keys
        // it covers; both segments list the same key.
        RoadSegment ab = new RoadSegment(UUID.randomUUID(), a.getNodeId(), b.getNodeId(), 3, 2, new long[] {key});
        RoadSegment ac = new RoadSegment(UUID.randomUUID(), a.getNodeId(), c.getNodeId(), 3, 2, new long[] {key});
        manager.addSegment(ab);
        manager.addSegment(ac);
        // The first placement changes the block and returns true; the second only adds a reference
        // and returns false.
        assertTrue(manager.placeRoadBlock(world.level, key, Blocks.DIRT_PATH.defaultBlockState()));
        assertFalse(manager.placeRoadBlock(world.level, key, Blocks.DIRT_PATH.defaultBlockState()), "second segment only adds a reference");
        assertTrue(world.level.getBlockState(ground).is(Blocks.DIRT_PATH));
        // Adding a segment links it to its end nodes, so a has both.
        assertEquals(2, a.getConnectedSegments().size());

        manager.removeSegment(world.level, ab.getSegmentId());
        assertTrue(world.level.getBlockState(ground).is(Blocks.DIRT_PATH), "still used by the other segment");
        // Removing node a also removes its remaining segment ac. That drops the last reference to
        // the block, so the ground is restored and c is left with no segments.
        manager.removeNode(world.level, a.getNodeId());
        assertFalse(manager.isRoadBlock(key));
        var restored = world.level.getBlockState(ground);
        assertTrue(restored.is(Blocks.DIRT) || restored.is(Blocks.GRASS_BLOCK), "ground restored: " + restored);
        assertTrue(c.getConnectedSegments().isEmpty());
    }

    @Test
    void savedDataRoundTrip() {
        RoadNode a = manager.addNodeForTask(new RoadNode(UUID.randomUUID(), new BlockPos(1, 70, 1), RoadNode.Type.ANCHOR, 5, 3, UUID.randomUUID()));
        RoadNode b = manager.addNodeForTask(new RoadNode(UUID.randomUUID(), new BlockPos(1, 70, 20), RoadNode.Type.ROAD, 3, 2, null));
        long key = new BlockPos(1, 69, 10).asLong();
        manager.addSegment(new RoadSegment(UUID.randomUUID(), a.getNodeId(), b.getNodeId(), 3, 2, new long[] {key}));
        manager.placeRoadBlock(world.level, key, Blocks.STONE_BRICKS.defaultBlockState());

        // The second argument to save and to the loading constructor is null.
        CompoundTag tag = manager.save(new CompoundTag(), null);
        RoadNetworkManager loaded = new RoadNetworkManager(tag, null);
        RoadNode la = loaded.getNodeForTask(a.getNodeId());
        assertEquals(new BlockPos(1, 70, 1), la.getPos());
        assertEquals(RoadNode.Type.ANCHOR, la.getType());
        assertEquals(a.getBuildingId(), la.getBuildingId());
        assertEquals(1, la.getConnectedSegments().size());
        assertTrue(loaded.isRoadBlock(key));
        assertSame(la, loaded.addNodeForTask(new RoadNode(UUID.randomUUID(), new BlockPos(1, 70, 1), RoadNode.Type.ROAD, 1, 1, null)),
                "the position index is rebuilt on load");
    }
}
