/*
 * Tests the three operator debug commands through one Brigadier dispatcher into which AiCommands,
 * RoadCommands and GroupPathCommands are registered. Players join the test world either as
 * operators or not, and commands run as them through TestWorld.run. That call returns the
 * command's result and throws CommandSyntaxException for a player without the needed level. Some
 * tests also collect the translation keys of the messages sent to the player.
 */
package minelio.hundred_years_war.main.commands;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;
import minelio.hundred_years_war.main.road.RoadNetworkManager;

/** /hyw_ai, /hyw_road and /hyw_path: the operator switches, dispatched as a player. */
class DebugSwitchCommandsTest {
    private final TestWorld world = new TestWorld();
    /**
     * Built again for each test instance and filled in the constructor, so every test starts with
     * the same three command trees.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    DebugSwitchCommandsTest() {
        AiCommands.register(dispatcher);
        RoadCommands.register(dispatcher);
        GroupPathCommands.register(dispatcher);
    }

    @Test
    void aiSwitchSetsAndTogglesTheServerFlag() throws Exception {
        List<String> messages = new ArrayList<>();
        ServerPlayer op = world.join("Op", true, messages);
        // Setting the flag returns 1. The flag is kept per server and read back through
        // isDisabled.
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_ai disabled true"));
        assertTrue(BaseCombatAiControl.isDisabled(world.server));
        // toggle flips the flag from true back to false.
        TestWorld.run(dispatcher, op, "hyw_ai disabled toggle");
        assertFalse(BaseCombatAiControl.isDisabled(world.server));
        // The player received one translation key per run, in order: disabled, then enabled.
        assertEquals(List.of("command.hundred_years_war.ai.disabled", "command.hundred_years_war.ai.enabled"), messages);
    }

    @Test
    void switchesNeedOperatorLevel() {
        ServerPlayer plain = world.join("Plain", false);
        // A non-operator gets an exception from both commands instead of a 0 result.
        assertThrows(CommandSyntaxException.class, () -> TestWorld.run(dispatcher, plain, "hyw_ai disabled true"));
        assertThrows(CommandSyntaxException.class, () -> TestWorld.run(dispatcher, plain, "hyw_road debug nodes"));
        // The refused attempt did not set the flag.
        assertFalse(BaseCombatAiControl.isDisabled(world.server));
    }

    @Test
    void roadDebugNodesTogglesPerPlayer() throws Exception {
        ServerPlayer op = world.join("Op", true);
        ServerPlayer other = world.join("Other", true);
        RoadNetworkManager manager = RoadNetworkManager.get(world.level);
        // A bare "debug nodes" toggles the setting, returning 1 when it turns on and 0 when it
        // turns off. "true" then sets it on again with 1.
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_road debug nodes"));
        assertTrue(manager.isDebugNodesEnabled(op));
        // The setting is kept per player, so the other operator is unaffected.
        assertFalse(manager.isDebugNodesEnabled(other));
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw_road debug nodes"));
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_road debug nodes true"));
        assertTrue(manager.isDebugNodesEnabled(op));
    }

    @Test
    void groupPathDebugIsRefusedWhileManagerIsOff() throws Exception {
        List<String> messages = new ArrayList<>();
        ServerPlayer op = world.join("Op", true, messages);
        // Turning the manager off returns 0, and isEnabled confirms the new state.
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw_path group enable false"));
        assertFalse(GroupPathingManager.isEnabled());
        // While the manager is off, debug is refused with 0 and the manager_disabled key is the
        // last message sent.
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw_path debug group true"));
        assertEquals("command.hundred_years_war.group_path.debug.manager_disabled", messages.get(messages.size() - 1));

        // A bare "group enable" turns the manager back on with 1, and a bare "debug group" then
        // turns on path debugging for this operator.
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_path group enable"));
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw_path debug group"));
        assertTrue(GroupPathingManager.get(world.level).isDebugPathsEnabled(op));
    }
}
