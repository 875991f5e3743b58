/*
 * Tests the /hyw rtsfreecam whitelist commands and how RtsFreecamServerConfig.canUse answers once
 * the whitelist is on. The whitelist and its enabled flag are static state, so both are cleared
 * before and after each test, and the freecam states are dropped afterwards. Each command's return
 * value tells whether it changed anything.
 */
package minelio.hundred_years_war.main.commands;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.utils.FreecamStateManager;

/** /hyw rtsfreecam whitelist: who may use the RTS camera, enforced on players already in it. */
class RtsFreecamCommandsTest {
    private final TestWorld world = new TestWorld();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private ServerPlayer op;
    private ServerPlayer scout;

    @BeforeEach
    void setUp() {
        PacketLoop.reset();
        RtsFreecamCommands.register(dispatcher);
        op = world.join("Op", true);
        scout = world.join("Scout", false);
        // Static config outlives the test instance, so it is reset before setUp's players are
        // used.
        RtsFreecamServerConfig.clearWhitelist();
        RtsFreecamServerConfig.setWhitelistEnabled(false);
    }

    @AfterEach
    void tearDown() {
        RtsFreecamServerConfig.clearWhitelist();
        RtsFreecamServerConfig.setWhitelistEnabled(false);
        // Drops any per-player camera state so that later tests start with no one in the RTS
        // camera.
        FreecamStateManager.clearAllStates();
    }

    @Test
    void whitelistAddsOnceMatchesIgnoringCaseAndLists() throws Exception {
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw rtsfreecam whitelist add Scout"));
        // The duplicate is caught even though the case differs, and it returns 0.
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw rtsfreecam whitelist add scout"), "already listed");
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw rtsfreecam whitelist list"));
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw rtsfreecam whitelist enable"));
        // Setting the flag to the value it already has reports 0, for no change.
        assertEquals(0, TestWorld.run(dispatcher, op, "hyw rtsfreecam whitelist enabled true"), "no change");
        assertTrue(RtsFreecamServerConfig.canUse(scout));
        // Operator status does not get around the whitelist: the op is not listed, so it is
        // refused.
        assertFalse(RtsFreecamServerConfig.canUse(op));
        // Removal matches names ignoring case, just as add does.
        assertEquals(1, TestWorld.run(dispatcher, op, "hyw rtsfreecam whitelist remove SCOUT"));
        assertEquals(List.of(), RtsFreecamServerConfig.getWhitelistSnapshot());
        // A player who is not an operator gets a syntax error, not a 0 result.
        assertThrows(CommandSyntaxException.class, () -> TestWorld.run(dispatcher, scout, "hyw rtsfreecam whitelist enable"));
    }
}
