package minelio.hundred_years_war.main.template;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;

/** Building templates: a structure captured from the world and placed again, turned, entrance first. */
class BuildTemplateServiceTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    private HywStructureTemplate capture() throws Exception {
        // a 3 x 1 x 4 footprint: stone at (2,0,0), dirt at (0,0,3), entrance at the corner
        world.level.setBlock(new BlockPos(12, 5, 10), Blocks.STONE.defaultBlockState(), 3);
        world.level.setBlock(new BlockPos(10, 5, 13), Blocks.DIRT.defaultBlockState(), 3);
        // Arguments are the two corners and the entrance; the entrance is the min corner, so it is
        // template position (0, 0, 0).
        return world.await(BuildTemplateService.buildTemplate(world.level, new BlockPos(10, 5, 10), new BlockPos(12, 5, 13),
                new BlockPos(10, 5, 10), "Hut", "test", "", "Tester", 0f, false, false));
    }

    @Test
    void captureKeepsSizeAndBlocks() throws Exception {
        HywStructureTemplate hut = capture();
        // Corners count inclusively: 12 - 10 + 1 = 3 across, 1 high, 13 - 10 + 1 = 4 deep.
        assertEquals(new BlockPos(3, 1, 4), hut.getSize());
        // Air is not counted: only the stone and the dirt.
        assertEquals(2, hut.getTotalBlocks());
        assertTrue(hut.getBlockAt(new BlockPos(2, 0, 0)).is(Blocks.STONE));
        assertTrue(hut.getBlockAt(new BlockPos(0, 0, 3)).is(Blocks.DIRT));
    }

    @Test
    void placeUnturnedAndQuarterTurned() throws Exception {
        HywStructureTemplate hut = capture();
        BuildTemplateService.PlaceResult result = world.await(
                BuildTemplateService.placeTemplate(world.level, hut, new BlockPos(100, 5, 100), 0));
        assertEquals(2, result.placedBlocks);
        // Unturned, each block keeps its offset from the entrance: stone (2, 0) lands at (102,
        // 100).
        assertTrue(world.level.getBlockState(new BlockPos(102, 5, 100)).is(Blocks.STONE));
        assertTrue(world.level.getBlockState(new BlockPos(100, 5, 103)).is(Blocks.DIRT));

        // a quarter turn maps (x, z) to (z, 2 - x); the entrance (0, 0) lands on the position
        world.await(BuildTemplateService.placeTemplate(world.level, hut, new BlockPos(200, 5, 200), 90));
        // Stone (2, 0) turns to (0, 0), and the entrance to (0, 2); minus the entrance that is (0,
        // -2), so (200, 198). Dirt (0, 3) turns to (3, 2), giving (203, 200).
        assertTrue(world.level.getBlockState(new BlockPos(200, 5, 198)).is(Blocks.STONE));
        assertTrue(world.level.getBlockState(new BlockPos(203, 5, 200)).is(Blocks.DIRT));

        // three quarter turns: the entrance lands on the position again
        world.await(BuildTemplateService.placeTemplate(world.level, hut, new BlockPos(300, 5, 300), 270));
        // Here (x, z) maps to (-z, x): stone (2, 0) goes to (0, 2) and dirt (0, 3) to (-3, 0).
        assertTrue(world.level.getBlockState(new BlockPos(300, 5, 302)).is(Blocks.STONE));
        assertTrue(world.level.getBlockState(new BlockPos(297, 5, 300)).is(Blocks.DIRT));
    }
}
