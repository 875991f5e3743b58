/*
 * Tests the /hyw_gen command tree that Commands.registerCommands adds, checking that each
 * subcommand's return value agrees with its effect on ServerModConfig.INSTANCE or on the level's
 * StructureGenManager. JUnit makes a new instance for each test, so every test gets a fresh
 * TestWorld and dispatcher from the field initializers and the constructor. The near-generation
 * flag lives on a config object shared by all tests, so it is read when the instance is built and
 * written back after each test. ModRegistration.ensure runs once before any instance exists.
 */
package minelio.hundred_years_war.main.commands;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.generation.StructureGenManager;

/** Generation commands (/hyw_gen): switches on the overworld's manager and the saved config. */
class GenerationCommandsTest {
    private final TestWorld world = new TestWorld();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /**
     * Read before the test body can change it, so restore() can put back the value the test
     * started with.
     */
    private final boolean nearGeneration = ServerModConfig.INSTANCE.isEnableNearStructureGeneration();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    GenerationCommandsTest() {
        Commands.registerCommands(dispatcher);
    }

    @AfterEach
    void restore() {
        // Without this reset, the flag a test leaves behind would decide how the next test's
        // toggle behaves.
        ServerModConfig.INSTANCE.enableNearStructureGeneration = nearGeneration;
    }

    @Test
    void genSwitchesFollowTheConfigAndTheManager() throws Exception {
        ServerPlayer op = world.join("Op", true);
        // The result mirrors the new state: 0 after disable here, and 1 after the toggle below
        // turns generation back on.
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw_gen disable"));
        assertFalse(ServerModConfig.INSTANCE.isEnableNearStructureGeneration());
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_gen toggle"));
        assertTrue(ServerModConfig.INSTANCE.isEnableNearStructureGeneration());

        StructureGenManager manager = StructureGenManager.get(world.level);
        // The test reads the current value and asserts a flip, so it holds whichever way the
        // manager starts.
        boolean chunkOnly = manager.isDebugChunkOnly();
        TestWorld.run(dispatcher, op, "hyw_gen chunk_only");
        assertEquals(!chunkOnly, manager.isDebugChunkOnly());
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_gen tick_warn_ms 12.5"));
        assertEquals(12.5, StructureGenManager.getServerTickWarnThresholdMs());
        // A player without operator rights does not get past the command's requirement, so
        // Brigadier fails to parse and throws instead of returning 0.
        assertThrows(CommandSyntaxException.class, () -> TestWorld.run(dispatcher, world.join("Plain", false), "hyw_gen stats"));
    }

    @Test
    void toggleOnANewWorldTurnsGenerationOnAndTheOlderCommandsAreGone() throws Exception {
        ServerPlayer op = world.join("Op", true);
        ServerModConfig.INSTANCE.enableNearStructureGeneration = true;
        // The config says on, yet the first toggle returns 1 and enables the manager, so toggle
        // goes by the manager's state rather than the config flag.
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_gen toggle"), "the manager starts off");
        assertTrue(StructureGenManager.get(world.level).isEnabled());
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw_gen toggle"));
        assertFalse(ServerModConfig.INSTANCE.isEnableNearStructureGeneration());
        // These root literals must no longer be registered at all.
        assertNull(dispatcher.getRoot().getChild("hyw_pregen"));
        assertNull(dispatcher.getRoot().getChild("hyw_instgen"));
    }
}
