/*
 * Tests the warehouse control block: which storage blocks a scan pools, and how deposit and
 * request packets from a player move items between the player and that pool. Each test places the
 * control block at height 64 and storage blocks along its facing, then calls scanAndUpdate to
 * collect them. A joined player standing on the control block then sends packets through the
 * packet loop. The second test fills the player's inventory to check that a shift-click request
 * takes only what fits.
 */
package minelio.hundred_years_war.main.blocks;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseStorageBlockEntity;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemDepositPacket;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemRequestPacket;

/** Warehouse: the control block pools the storages in its work area for a player's deposits and withdrawals. */
class WarehouseTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    /**
     * Sets the block's default state at pos and attaches the given entity, which must already
     * carry that same position. It returns the entity so that callers keep its exact type.
     */
    private <T extends net.minecraft.world.level.block.entity.BlockEntity> T place(BlockPos pos, net.minecraft.world.level.block.Block block, T entity) {
        world.level.setBlock(pos, block.defaultBlockState(), 3);
        world.level.setBlockEntity(entity);
        return entity;
    }

    @Test
    void storagesInRangeArePooled() {
        BlockPos control = new BlockPos(0, 64, 0);
        WarehouseControlBlockEntity warehouse = place(control, ModBlocks.WAREHOUSE_CONTROL.get(),
                new WarehouseControlBlockEntity(control, ModBlocks.WAREHOUSE_CONTROL.get().defaultBlockState()));
        // front is one block ahead of the control block along its facing, and farAway is ten
        // blocks ahead.
        BlockPos front = control.relative(warehouse.getFacing(), 1);
        BlockPos farAway = control.relative(warehouse.getFacing(), 10);
        // Places storages at 1, 2 and 10 blocks ahead. The pooled count of 2 expected below leaves
        // the one at 10 blocks out of range.
        for (BlockPos pos : new BlockPos[] {front, front.relative(warehouse.getFacing(), 1), farAway}) {
            place(pos, ModBlocks.WAREHOUSE_STORAGE.get(), new WarehouseStorageBlockEntity(pos, ModBlocks.WAREHOUSE_STORAGE.get().defaultBlockState()));
        }
        // The storage count asserted next is read after this scan of the work area.
        warehouse.scanAndUpdate();
        assertEquals(2, warehouse.getStorageBlockCount(), "the storage out of range is not pooled");

        // a player at the control block deposits what the cursor carries, then takes it back
        PacketLoop.reset();
        ServerPlayer keeper = world.join("Keeper", false);
        // Stands the player at block centre on top of the control block at 0, 64, 0.
        keeper.moveTo(0.5, 65, 0.5, 0f, 0f);
        // The deposit packet takes the stack on the cursor, 40 arrows here, and should leave the
        // cursor empty.
        keeper.containerMenu.setCarried(new ItemStack(Items.ARROW, 40));
        PacketLoop.sendToServer(new WarehouseItemDepositPacket(control), keeper);
        assertTrue(keeper.containerMenu.getCarried().isEmpty());
        assertEquals(40, warehouse.getItemCount(new ItemStack(Items.ARROW)));
        // Only asks for at least one unit of used capacity, so the exact unit is left open.
        assertTrue(warehouse.getUsedCapacity() >= 1);

        // Asks for 64 arrows onto the cursor with both flags false, whereas the shift-click test
        // passes true as the first flag. Only the 40 arrows stored come out.
        PacketLoop.sendToServer(new WarehouseItemRequestPacket(control, new ItemStack(Items.ARROW, 64), false, false), keeper);
        assertEquals(40, keeper.containerMenu.getCarried().getCount(), "only what is stored comes out");
        assertEquals(0, warehouse.getItemCount(new ItemStack(Items.ARROW)));
    }

    @Test
    void shiftClickKeepsInTheWarehouseWhatTheInventoryCannotTake() {
        BlockPos control = new BlockPos(0, 64, 0);
        WarehouseControlBlockEntity warehouse = place(control, ModBlocks.WAREHOUSE_CONTROL.get(),
                new WarehouseControlBlockEntity(control, ModBlocks.WAREHOUSE_CONTROL.get().defaultBlockState()));
        BlockPos front = control.relative(warehouse.getFacing(), 1);
        place(front, ModBlocks.WAREHOUSE_STORAGE.get(), new WarehouseStorageBlockEntity(front, ModBlocks.WAREHOUSE_STORAGE.get().defaultBlockState()));
        warehouse.scanAndUpdate();
        // Stocks 40 arrows directly, without a packet.
        warehouse.tryAddItem(new ItemStack(Items.ARROW, 40));

        // a full inventory with room for 4 more arrows
        PacketLoop.reset();
        ServerPlayer keeper = world.join("Keeper", false);
        keeper.moveTo(0.5, 65, 0.5, 0f, 0f);
        // Fills all 36 main inventory slots with full stacks of logs. Slot 0 is then overwritten
        // with 60 arrows, which leaves room for exactly 4 arrows.
        for (int slot = 0; slot < 36; slot++) {
            keeper.getInventory().items.set(slot, new ItemStack(Items.OAK_LOG, 64));
        }
        keeper.getInventory().items.set(0, new ItemStack(Items.ARROW, 60));
        // Opens the warehouse menu for the player before the shift-click request.
        keeper.openMenu(warehouse);
        // Requests 64 as a shift-click. 4 arrows fill slot 0 from 60 to 64, and 40 - 4 = 36 stay
        // in the warehouse.
        PacketLoop.sendToServer(new WarehouseItemRequestPacket(control, new ItemStack(Items.ARROW, 64), true, false), keeper);
        assertEquals(64, keeper.getInventory().items.get(0).getCount());
        assertEquals(36, warehouse.getItemCount(new ItemStack(Items.ARROW)), "the rest stays stored");
    }
}
