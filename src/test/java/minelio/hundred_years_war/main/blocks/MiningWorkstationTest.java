/*
 * Checks that a miner, ticked at a mining workstation, breaks the block in front of the station
 * and stores that block's drop. An oak log is the block to dig. The loop ticks the miner until
 * that position is air or 100 ticks pass.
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
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.MinerEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/** Workers and workstations: a miner at its mining workstation digs the work area into the station's storage. */
class MiningWorkstationTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @Test
    void minerDigsABlockIntoTheStorage() {
        world.floor(-2, -2, 2, 2);
        BlockPos pos = new BlockPos(0, 0, 0);
        world.level.setBlock(pos, ModBlocks.MINING_WORKSTATION.get().defaultBlockState(), 3);
        MiningWorkstationBlockEntity station = new MiningWorkstationBlockEntity(pos, ModBlocks.MINING_WORKSTATION.get().defaultBlockState());
        world.level.setBlockEntity(station);
        // The block to dig is one step from the station along its facing.
        BlockPos log = pos.relative(station.getFacing());
        world.level.setBlock(log, Blocks.OAK_LOG.defaultBlockState(), 3);

        // the miner already stands at the station: this job needs no walking
        MinerEntity miner = HywEntityRegistry.MINER.get().create(world.level);
        // With supply not required, the miner works without anything being stocked for it.
        miner.setRequiresSupply(false);
        miner.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0f, 0f);
        world.level.addFreshEntity(miner);
        // The loop stops on air, so the storage assertion checks that the drop was stored by the
        // tick the block was removed.
        for (int tick = 0; tick < 100 && !world.level.getBlockState(log).isAir(); tick++) {
            miner.tick();
        }
        assertTrue(world.level.getBlockState(log).isAir(), "the block is dug out");
        // An oak log drops itself, so one log in storage is the whole drop.
        assertEquals(1, station.countItem(Items.OAK_LOG), "its drop is stored in the station");
    }
}
