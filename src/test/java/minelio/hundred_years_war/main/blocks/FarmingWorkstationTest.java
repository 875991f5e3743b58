/*
 * Drives a farmer entity tick by tick beside a farming workstation and checks where the drops of a
 * ripe wheat crop end up. Each test lays a stone floor and places the station with its entity. It
 * then puts farmland and fully grown wheat one step along the station's facing, spawns a farmer
 * that needs no supply, and ticks it until the expected wheat count appears or a tick limit runs
 * out. The second test swaps in a loot table so that the harvest is larger than the free space.
 */
package minelio.hundred_years_war.main.blocks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;
import minelio.hundred_years_war.main.entity.entities.FarmerEntity;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/** Workers and workstations: a farmer at its farming workstation harvests a ripe crop into the station's storage. */
class FarmingWorkstationTest {
    /**
     * A new world for each test instance, so the crop and the station from one test are not seen
     * by the other.
     */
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
        // The crop sits on the block next to the station along its facing, and farmland is placed
        // beneath it first.
        BlockPos crop = pos.relative(station.getFacing());
        world.level.setBlock(crop.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        // getStateForAge with MAX_AGE gives ripe wheat, so the farmer can harvest at once without
        // waiting for growth.
        world.level.setBlock(crop, ((CropBlock) Blocks.WHEAT).getStateForAge(CropBlock.MAX_AGE), 3);

        FarmerEntity farmer = HywEntityRegistry.FARMER.get().create(world.level);
        // With supply not required, the farmer works without anything being stocked for it.
        farmer.setRequiresSupply(false);
        // Stands the farmer at block centre, one block south of the station (x 0.5, z 1.5), and
        // the same spot is used by the other worker tests.
        farmer.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0f, 0f);
        world.level.addFreshEntity(farmer);
        // Stops as soon as any wheat is stored, or after 200 ticks. The bound keeps a stuck farmer
        // from hanging the test, and the assertion then fails if nothing arrived.
        for (int tick = 0; tick < 200 && station.countItem(Items.WHEAT) == 0; tick++) {
            farmer.tick();
        }
        assertEquals(1, station.countItem(Items.WHEAT), "the crop's item is stored in the station");
        // Age 0 means the same position holds wheat again, replanted after the harvest.
        assertEquals(0, ((CropBlock) Blocks.WHEAT).getAge(world.level.getBlockState(crop)), "the crop starts again");
    }

    @Test
    void aHarvestThatOnlyPartlyFitsStartsTheCropAgain() {
        // Replaces wheat's loot table with one pool whose only entry drops three wheat in a single
        // stack, so the harvest size is fixed at 3.
        world.server.reloadableRegistries().putLootTable(Blocks.WHEAT.getLootTable(),
                LootTable.lootTable().withPool(LootPool.lootPool().add(new ThreeWheat())).build());
        world.floor(-4, -5, 4, 2);
        BlockPos pos = new BlockPos(0, 0, 0);
        world.level.setBlock(pos, ModBlocks.FARMING_WORKSTATION.get().defaultBlockState(), 3);
        FarmingWorkstationBlockEntity station = new FarmingWorkstationBlockEntity(pos, ModBlocks.FARMING_WORKSTATION.get().defaultBlockState());
        world.level.setBlockEntity(station);
        // Fills every storage slot with full stacks of sticks and then overwrites slot 0 with 63
        // wheat, which leaves room for exactly one more wheat.
        for (int slot = 0; slot < station.getContainerSize(); slot++) {
            station.setItem(slot, new ItemStack(Items.STICK, 64));
        }
        station.setItem(0, new ItemStack(Items.WHEAT, 63));
        BlockPos crop = pos.relative(station.getFacing());
        world.level.setBlock(crop.below(), Blocks.FARMLAND.defaultBlockState(), 3);
        world.level.setBlock(crop, ((CropBlock) Blocks.WHEAT).getStateForAge(CropBlock.MAX_AGE), 3);

        FarmerEntity farmer = HywEntityRegistry.FARMER.get().create(world.level);
        farmer.setRequiresSupply(false);
        farmer.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5, 0f, 0f);
        world.level.addFreshEntity(farmer);
        // Runs until 64 wheat are stored: the 63 already there plus one of the three dropped.
        for (int tick = 0; tick < 200 && station.countItem(Items.WHEAT) < 64; tick++) {
            farmer.tick();
        }
        // 64 at the end means one wheat went in and the other two had no room.
        assertEquals(64, station.countItem(Items.WHEAT), "one of the three fits");
        // Age 0 shows that the crop was replanted even though two of the three wheat did not fit.
        assertEquals(0, ((CropBlock) Blocks.WHEAT).getAge(world.level.getBlockState(crop)), "the crop is harvested once, not again");
    }

    /** A drop of three wheat in one stack. */
    private static final class ThreeWheat extends LootPoolEntryContainer.Builder<ThreeWheat> {
        /**
         * Returns this for the builder's self type.
         */
        @Override
        protected ThreeWheat getThis() { return this; }

        @Override
        public LootPoolEntryContainer build() {
            // The entry ignores the loot params and the random source and emits the same stack of
            // three wheat each time it is rolled.
            return new LootPoolEntryContainer(weight) {
                @Override
                public void createItemStack(Consumer<ItemStack> output, LootParams params, RandomSource random) {
                    output.accept(new ItemStack(Items.WHEAT, 3));
                }
            };
        }
    }
}
