/*
 * Checks that a fisher, ticked beside a fishing workstation, eventually stores a cod in the
 * station. Water is placed below the block in front of the station. The fisher needs no supply and
 * is ticked until a cod is stored or 2000 ticks pass.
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
import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.FisherEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/** Workers and workstations: a fisher at its fishing workstation fishes the water in front of it into the station's storage. */
class FishingWorkstationTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @Test
    void fisherStoresFish() {
        world.floor(-2, -2, 2, 2);
        BlockPos pos = new BlockPos(0, 0, 0);
        world.level.setBlock(pos, ModBlocks.FISHING_WORKSTATION.get().defaultBlockState(), 3);
        FishingWorkstationBlockEntity station = new FishingWorkstationBlockEntity(pos, ModBlocks.FISHING_WORKSTATION.get().defaultBlockState());
        world.level.setBlockEntity(station);
        // The water goes one block below the spot in front of the station along its facing.
        world.level.setBlock(pos.relative(station.getFacing()).below(), Blocks.WATER.defaultBlockState(), 3);

        FisherEntity fisher = HywEntityRegistry.FISHER.get().create(world.level);
        fisher.setRequiresSupply(false);
        // Puts the fisher at block centre one block south of the station, as in the other worker
        // tests.
        fisher.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0f, 0f);
        world.level.addFreshEntity(fisher);
        // a cast lands a catch now and then: the fisher keeps casting until one does
        for (int tick = 0; tick < 2000 && station.countItem(Items.COD) == 0; tick++) {
            fisher.tick();
        }
        // Exactly one cod is expected, because the loop ends on the tick that stores the first
        // one.
        assertEquals(1, station.countItem(Items.COD), "the catch is stored in the station");
    }
}
