/*
 * Checks that a lumberjack, ticked beside a lumber workstation, cuts the single log in front of
 * the station and stores it there. The loop ticks the lumberjack until the log position turns to
 * air or 100 ticks pass. The assertions then require both the cut and exactly one oak log in
 * storage.
 */
package minelio.hundred_years_war.main.blocks;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.LumberjackEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/** Workers and workstations: a lumberjack at its lumber workstation fells a tree into the station's storage. */
class LumberWorkstationTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @Test
    void lumberjackStoresTheLogs() {
        world.floor(-2, -2, 2, 2);
        BlockPos pos = new BlockPos(0, 0, 0);
        world.level.setBlock(pos, ModBlocks.LUMBER_WORKSTATION.get().defaultBlockState(), 3);
        LumberWorkstationBlockEntity station = new LumberWorkstationBlockEntity(pos, ModBlocks.LUMBER_WORKSTATION.get().defaultBlockState());
        world.level.setBlockEntity(station);
        // a one-log tree: a trunk under leaves, in front of the station
        BlockPos log = pos.relative(station.getFacing());
        world.level.setBlock(log, Blocks.OAK_LOG.defaultBlockState(), 3);
        // Only the log is expected in storage, and the leaf block above it is not counted.
        world.level.setBlock(log.above(), Blocks.OAK_LEAVES.defaultBlockState(), 3);

        LumberjackEntity lumberjack = HywEntityRegistry.LUMBERJACK.get().create(world.level);
        // With supply not required, the lumberjack works without anything being stocked for it.
        lumberjack.setRequiresSupply(false);
        lumberjack.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0f, 0f);
        world.level.addFreshEntity(lumberjack);
        // The loop stops when the log turns to air rather than on the storage count. The storage
        // assertion therefore checks that the log was already stored by the tick it was cut.
        for (int tick = 0; tick < 100 && !world.level.getBlockState(log).isAir(); tick++) {
            lumberjack.tick();
        }
        assertTrue(world.level.getBlockState(log).isAir(), "the log is cut");
        assertEquals(1, station.countItem(Items.OAK_LOG), "the log is stored in the station");
    }
}
