/*
 * Tests the /hyw_structure commands dispatched by an operator: toggling hidden chunks by block
 * column or at the player, clearing them, locating a saved template, switching flow-timing
 * logging, and the stats and regions reports. Each test gets a new TestWorld, and PacketLoop is
 * reset in the constructor before the commands are registered. The locate test saves a real
 * template file and deletes it again in a finally block. The last test also shows that a
 * non-operator cannot reach the command.
 */
package minelio.hundred_years_war.main.commands;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateManager;

/** /hyw_structure: the hidden-chunk debug toggle, locating a template on the structure grid, the timing switch and the reports, dispatched as an operator. */
class StructureCommandsTest {
    private final TestWorld world = new TestWorld();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<String> messages = new ArrayList<>();

    StructureCommandsTest() {
        PacketLoop.reset();
        StructureCommands.register(dispatcher);
    }

    @Test
    void hiddenChunkToggleAtColumnAndAtPlayer() throws Exception {
        ServerPlayer op = world.join("Op", true, messages);
        // Block column (40, -20) lies in chunk (2, -2): 40 >> 4 = 2, and -20 >> 4 = -2, because
        // the shift floors (-1.25 rounds down to -2).
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_structure hidden_chunks toggle 40 -20"));
        assertTrue(ChunkVisibilityManager.isChunkHidden(world.level, new ChunkPos(2, -2)));
        assertEquals("command.hundred_years_war.structure.hidden_chunks.toggled.hidden", messages.get(0));
        // (47, -17) falls in the same chunk, since 47 >> 4 = 2 and -17 >> 4 = -2, so this second
        // toggle un-hides it.
        TestWorld.run(dispatcher, op, "hyw_structure hidden_chunks toggle 47 -17");
        assertFalse(ChunkVisibilityManager.isChunkHidden(world.level, new ChunkPos(2, -2)));

        // With no coordinates, the toggle acts on the chunk the player stands in.
        TestWorld.run(dispatcher, op, "hyw_structure hidden_chunks toggle");
        assertTrue(ChunkVisibilityManager.isChunkHidden(world.level, op.chunkPosition()));
        // Clear reports 1 and un-hides the player's chunk.
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_structure hidden_chunks clear"));
        assertFalse(ChunkVisibilityManager.isChunkHidden(world.level, op.chunkPosition()));
    }

    @Test
    void locateFindsTheOneGeneratedTemplate() throws Exception {
        // Registries must be ready before a template with block states can be built and saved.
        ModRegistration.ensure();
        TemplateManager templates = TemplateManager.getInstance();
        templates.initialize(world.server);
        // A single stone-brick template with generation enabled, saved as t1_test_hut, gives
        // locate something to find.
        assertTrue(templates.saveTemplate(new HywStructureTemplate.Builder("Hut", new BlockPos(3, 3, 3)).setEnableGeneration(true)
                .addBlock(BlockPos.ZERO, Blocks.STONE_BRICKS.defaultBlockState(), null).build(), "t1_test_hut"));
        try {
            // Locate answers later through server tasks, so the result is awaited below rather
            // than read straight away.
            TestWorld.run(dispatcher, world.join("Op", true, messages), "hyw_structure locate t1_test_hut");
            // Runs queued server tasks every 2 ms until a second feedback line arrives or 10
            // seconds pass; the found message is expected second.
            for (long end = System.currentTimeMillis() + 10_000; messages.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(2)) {
                world.server.runAllTasks();
            }
            assertEquals("command.hundred_years_war.structure.locate.found", messages.get(1));
        } finally {
            // Deleting the file and rescanning keeps the test template from showing up in other
            // tests or runs.
            Files.deleteIfExists(TemplateManager.TEMPLATE_ROOT.resolve("t1_test_hut" + TemplateManager.FILE_EXTENSION));
            templates.rescanTemplates();
        }
    }

    @Test
    void timingsSwitchAndReports() throws Exception {
        ServerPlayer op = world.join("Op", true, messages);
        TestWorld.run(dispatcher, op, "hyw_structure debug timings on");
        assertTrue(NearbyStructureGenerationManager.isFlowTimingLoggingEnabled());
        TestWorld.run(dispatcher, op, "hyw_structure debug timings off");
        assertFalse(NearbyStructureGenerationManager.isFlowTimingLoggingEnabled());
        // Both reports return 1 even on a fresh world, and regions says it is empty.
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_structure stats"));
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_structure regions"));
        assertTrue(messages.contains("command.hundred_years_war.structure.regions.empty"));
        // An unknown template name returns 0 instead of throwing.
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw_structure locate no_such_template"));
        ServerPlayer plain = world.join("Plain", false);
        assertThrows(CommandSyntaxException.class, () -> TestWorld.run(dispatcher, plain, "hyw_structure stats"));
    }
}
