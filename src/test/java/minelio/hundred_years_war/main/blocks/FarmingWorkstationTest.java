package minelio.hundred_years_war.main.blocks;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.FarmerEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/** Workers and workstations: a farmer at its farming workstation harvests a ripe crop into the station's storage. */
class FarmingWorkstationTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @Test
    void farmerStoresTheHarvest() {
        // stone under the whole work area, so there is no ground to till first
        world.floor(-4, -5, 4, 2);
        BlockPos pos = new BlockPos(0, 0, 0);
        world.level.setBlock(pos, ModBlocks.FARMING_WORKSTATION.get().defaultBlockState(), 3);
        FarmingWorkstationBlockEntity station = new FarmingWorkstationBlockEntity(pos, ModBlocks.FARMING_WORKSTATION.get().defaultBlockState());
        world.level.setBlockEntity(station);
        BlockPos crop = pos.relative(station.getFacing());
        world.level.setBlock(crop.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        world.level.setBlock(crop, ((CropBlock) Blocks.WHEAT).getStateForAge(CropBlock.MAX_AGE), 3);

        FarmerEntity farmer = HywEntityRegistry.FARMER.get().create(world.level);
        farmer.setRequiresSupply(false);
        farmer.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0f, 0f);
        world.level.addFreshEntity(farmer);
        for (int tick = 0; tick < 200 && station.countItem(Items.WHEAT) == 0; tick++) {
            farmer.tick();
        }
        assertEquals(1, station.countItem(Items.WHEAT), "the crop's item is stored in the station");
        assertEquals(0, ((CropBlock) Blocks.WHEAT).getAge(world.level.getBlockState(crop)), "the crop starts again");
    }
}
