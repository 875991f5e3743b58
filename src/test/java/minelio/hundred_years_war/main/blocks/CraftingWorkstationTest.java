/*
 * Tests two ways into the crafting workstation's block entity: a recipe template sent by a joined
 * player through the packet loop to the server, and a direct craft from ingredients already in
 * storage. Each test places the block and attaches a hand-built entity at the same position, then
 * keeps that entity to inspect it. Registrations are ensured once, before any test runs.
 */
package minelio.hundred_years_war.main.blocks;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.network.packets.CraftingRecipeUpdatePacket;

/** Crafting workstation: the recipe a player sets in its screen reaches the block entity, looked up against the server's recipes. */
class CraftingWorkstationTest {
    /**
     * JUnit builds a new instance for each test method by default, so each test gets its own world
     * and the blocks placed in one test do not reach the other.
     */
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        // Static and run once before the tests, because both tests read registered blocks through
        // ModBlocks.
        ModRegistration.ensure();
    }

    @Test
    void recipeFromTheScreenIsKept() {
        BlockPos pos = new BlockPos(1, 1, 0);
        world.level.setBlock(pos, ModBlocks.CRAFTING_WORKSTATION.get().defaultBlockState(), 3);
        CraftingWorkstationBlockEntity workstation = new CraftingWorkstationBlockEntity(pos, ModBlocks.CRAFTING_WORKSTATION.get().defaultBlockState());
        // The entity is built and attached by hand, and the test keeps this reference to read its
        // template afterwards.
        world.level.setBlockEntity(workstation);
        ItemStack[] template = new ItemStack[9];
        Arrays.fill(template, ItemStack.EMPTY);
        // Slot 0 gets a stack of 5 so the test can check that only one item per template slot is
        // kept. Slot 3 gets a single plank.
        template[0] = new ItemStack(Items.OAK_PLANKS, 5);
        template[3] = new ItemStack(Items.OAK_PLANKS);

        PacketLoop.reset();
        // The packet carries the position, the nine-slot template and an expected output of 4
        // sticks, and its sender is a player who has just joined.
        PacketLoop.sendToServer(new CraftingRecipeUpdatePacket(pos, template, new ItemStack(Items.STICK, 4)), world.join("Crafter", false));
        assertTrue(workstation.getRecipeTemplate()[0].is(Items.OAK_PLANKS));
        assertEquals(1, workstation.getRecipeTemplate()[0].getCount(), "a template slot asks for one item");
        assertTrue(workstation.getRecipeTemplate()[3].is(Items.OAK_PLANKS));
        assertTrue(workstation.getExpectedOutput().is(Items.STICK));
    }

    @Test
    void craftingGivesBackTheEmptyBucket() {
        // Registers a recipe under milk_bread that matches a milk bucket in input slot 0 and wheat
        // in slot 1, and makes one bread. Only matches and assemble are overridden, so every other
        // recipe method keeps its interface default.
        world.server.getRecipeManager().add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace("milk_bread"), new CraftingRecipe() {
            @Override
            public boolean matches(CraftingInput input, Level level) {
                return input.getItem(0).is(Items.MILK_BUCKET) && input.getItem(1).is(Items.WHEAT);
            }

            @Override
            public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
                return new ItemStack(Items.BREAD);
            }
        }));
        BlockPos pos = new BlockPos(1, 1, 0);
        world.level.setBlock(pos, ModBlocks.CRAFTING_WORKSTATION.get().defaultBlockState(), 3);
        CraftingWorkstationBlockEntity workstation = new CraftingWorkstationBlockEntity(pos, ModBlocks.CRAFTING_WORKSTATION.get().defaultBlockState());
        world.level.setBlockEntity(workstation);
        // The template names the recipe's inputs, and the setItem calls below put the actual
        // ingredients into storage slots 0 and 1.
        workstation.setRecipeTemplateSlot(0, new ItemStack(Items.MILK_BUCKET));
        workstation.setRecipeTemplateSlot(1, new ItemStack(Items.WHEAT));
        workstation.setItem(0, new ItemStack(Items.MILK_BUCKET));
        workstation.setItem(1, new ItemStack(Items.WHEAT));

        // A true result marks a successful craft. After it, storage should hold one bread and an
        // empty bucket where the milk bucket was.
        assertTrue(workstation.performCrafting());
        assertEquals(1, workstation.countItem(Items.BREAD));
        assertEquals(1, workstation.countItem(Items.BUCKET), "the milk's bucket is kept");
    }
}
