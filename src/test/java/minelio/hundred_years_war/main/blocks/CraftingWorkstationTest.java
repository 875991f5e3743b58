package minelio.hundred_years_war.main.blocks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.network.packets.CraftingRecipeUpdatePacket;

/** Crafting workstation: the recipe a player sets in its screen reaches the block entity, looked up against the server's recipes. */
class CraftingWorkstationTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @Test
    void recipeFromTheScreenIsKept() {
        BlockPos pos = new BlockPos(1, 1, 0);
        world.level.setBlock(pos, ModBlocks.CRAFTING_WORKSTATION.get().defaultBlockState(), 3);
        CraftingWorkstationBlockEntity workstation = new CraftingWorkstationBlockEntity(pos, ModBlocks.CRAFTING_WORKSTATION.get().defaultBlockState());
        world.level.setBlockEntity(workstation);
        ItemStack[] template = new ItemStack[9];
        Arrays.fill(template, ItemStack.EMPTY);
        template[0] = new ItemStack(Items.OAK_PLANKS, 5);
        template[3] = new ItemStack(Items.OAK_PLANKS);

        PacketLoop.reset();
        PacketLoop.sendToServer(new CraftingRecipeUpdatePacket(pos, template, new ItemStack(Items.STICK, 4)), world.join("Crafter", false));
        assertTrue(workstation.getRecipeTemplate()[0].is(Items.OAK_PLANKS));
        assertEquals(1, workstation.getRecipeTemplate()[0].getCount(), "a template slot asks for one item");
        assertTrue(workstation.getRecipeTemplate()[3].is(Items.OAK_PLANKS));
        assertTrue(workstation.getExpectedOutput().is(Items.STICK));
    }
}
