/*
 * Tests the transport workstation's route data in two ways. The first test covers routes that
 * survive the block being saved, loaded at a new position and placed again. The second covers who
 * may overwrite routes through the update packet. In the first, the saved data goes into a new
 * entity 30 blocks east, and only the route still in reach should remain. In the second, the same
 * route list is sent first by a player with no bound transport order and then by one who holds an
 * order bound to the workstation.
 */
package minelio.hundred_years_war.main.blocks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.network.packets.TransportDataUpdatePacket;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

/** Transport workstation: placed again elsewhere with its routes, it keeps those within reach of its new place. */
class TransportWorkstationTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @Test
    void aMovedWorkstationKeepsOnlyItsRoutesWithinReach() {
        BlockState state = ModBlocks.TRANSPORT_WORKSTATION.get().defaultBlockState();
        TransportWorkstationBlockEntity before = new TransportWorkstationBlockEntity(BlockPos.ZERO, state);
        // Two routes start at the origin. One targets 40 blocks east and the other 40 blocks west,
        // both with Direction.UP and DEPOSIT mode.
        before.getTransportData().addRoute(BlockPos.ZERO, new BlockPos(40, 0, 0), Direction.UP, TransportData.TransportMode.DEPOSIT);
        before.getTransportData().addRoute(BlockPos.ZERO, new BlockPos(-40, 0, 0), Direction.UP, TransportData.TransportMode.DEPOSIT);

        // broken and placed again 30 blocks east, its data carried over as the item does
        BlockPos pos = new BlockPos(30, 0, 0);
        // Only the new position gets the block in the world. The old entity never joins the level
        // and serves only as the source of saved data.
        world.level.setBlock(pos, state, 3);
        TransportWorkstationBlockEntity moved = new TransportWorkstationBlockEntity(pos, state);
        // Saves the old entity without metadata and loads that tag into a new entity constructed
        // at 30, 0, 0, so the routes arrive at the new position.
        moved.loadWithComponents(before.saveWithoutMetadata(world.level.registryAccess()), world.level.registryAccess());
        world.level.setBlockEntity(moved);
        // setPlacedBy is called with no placer and a plain item of the block, and the asserted
        // pruning follows this call. From x 30 the east target at 40 is 10 blocks away and the
        // west target at -40 is 70 away, so only the east route is expected to stay.
        state.getBlock().setPlacedBy(world.level, pos, state, null, new ItemStack(state.getBlock()));

        assertEquals(List.of(new BlockPos(40, 0, 0)), moved.getTransportData().getRoutes().stream()
                .map(TransportData.TransportRoute::getTargetPos).toList(), "the route 70 blocks away is dropped");
    }

    @Test
    void onlyAnOrderBoundToTheWorkstationRewritesItsRoutes() {
        BlockState state = ModBlocks.TRANSPORT_WORKSTATION.get().defaultBlockState();
        world.level.setBlock(BlockPos.ZERO, state, 3);
        TransportWorkstationBlockEntity workstation = new TransportWorkstationBlockEntity(BlockPos.ZERO, state);
        world.level.setBlockEntity(workstation);
        // A standalone one-route list, sent in the packets below as the workstation's new routes.
        TransportData routes = new TransportData();
        routes.addRoute(BlockPos.ZERO, new BlockPos(40, 0, 0), Direction.UP, TransportData.TransportMode.DEPOSIT);

        PacketLoop.reset();
        ServerPlayer stranger = world.join("Stranger", false);
        // The stranger holds no transport order, so the workstation's routes stay empty.
        PacketLoop.sendToServer(new TransportDataUpdatePacket(BlockPos.ZERO, routes), stranger);
        assertTrue(workstation.getTransportData().getRoutes().isEmpty(), "no order bound to it");

        // the order's holder edits its routes standing at the target, 40 blocks away
        ServerPlayer holder = world.join("Holder", false);
        // The holder stands 40 blocks from the workstation, so the edit is accepted because of the
        // bound order, not because the player is nearby.
        holder.moveTo(40.5, 0, 0.5, 0f, 0f);
        ItemStack order = new ItemStack(HywItemRegistry.TRANSPORT_ORDER.get());
        // Binds the order to the workstation at the origin before it goes into the holder's
        // inventory.
        TransportOrderItem.bindToWorkstation(order, BlockPos.ZERO);
        holder.getInventory().add(order);
        PacketLoop.sendToServer(new TransportDataUpdatePacket(BlockPos.ZERO, routes), holder);
        // After the bound holder's packet, the workstation has the one route that was sent.
        assertEquals(1, workstation.getTransportData().getRoutes().size());
    }
}
