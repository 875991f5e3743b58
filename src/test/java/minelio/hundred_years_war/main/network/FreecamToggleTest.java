/*
 * Checks the server side of freecam toggling in three phases on one player. With the whitelist
 * off, an enter request is granted and the player's position is recorded. With the whitelist on,
 * the same request is refused: a settings sync saying freecam is disallowed goes back, and one
 * message key is delivered. After the player's name is whitelisted, entering and leaving both work
 * again. The whitelist flag, the whitelist names and the freecam states outlive this method, so
 * the finally block resets all three.
 */
package minelio.hundred_years_war.main.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

import example.StartHost;
import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.config.RtsFreecamServerConfig;
import minelio.hundred_years_war.main.network.packets.FreecamSettingsSyncPacket;
import minelio.hundred_years_war.main.network.packets.FreecamTogglePacket;
import minelio.hundred_years_war.main.utils.FreecamStateManager;

/** The RTS freecam toggle on the server: a client's request to enter is granted, or refused by the whitelist. */
class FreecamToggleTest {
    @Test
    void whitelistDecidesWhoEntersFreecam() throws Exception {
        // The test body only hands Part to StartHost.call, which runs Part's call method; every
        // assertion lives there.
        StartHost.call(Part.class);
    }

    /** Runs with the accessor mixins applied: leaving freecam refreshes entity tracking through one. */
    public static final class Part implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            ModRegistration.ensure();
            PacketLoop.reset();
            List<String> messages = new ArrayList<>();
            ServerPlayer scout = new TestWorld().join("Scout", false, messages);
            // The game mode is set before any packet, so each of the requests below is judged for
            // a creative player.
            scout.setGameMode(GameType.CREATIVE);
            try {
                PacketLoop.sendToServer(new FreecamTogglePacket(true), scout);
                assertTrue(FreecamStateManager.isPlayerInFreecam(scout), "anyone may enter while the whitelist is off");
                // The stored freecam position equals where the player stood when the request was
                // granted.
                assertEquals(scout.position(), FreecamStateManager.getPlayerFreecamPosition(scout));

                RtsFreecamServerConfig.setWhitelistEnabled(true);
                PacketLoop.sendToServer(new FreecamTogglePacket(true), scout);
                // The player is still in freecam from the first request, so a refused enter
                // request takes them out rather than leaving the earlier state in place.
                assertFalse(FreecamStateManager.isPlayerInFreecam(scout), "a refused request also ends the freecam");
                assertFalse(PacketLoop.lastSent(FreecamSettingsSyncPacket.class, FreecamSettingsSyncPacket::decode).isRtsFreecamAllowed());
                // The list holds exactly one key, so the granted request earlier sent the player
                // nothing.
                assertEquals(List.of("msg.hyw.rts_freecam.restrictedByServer"), messages);

                RtsFreecamServerConfig.addPlayerName("Scout");
                PacketLoop.sendToServer(new FreecamTogglePacket(true), scout);
                assertTrue(FreecamStateManager.isPlayerInFreecam(scout));
                PacketLoop.sendToServer(new FreecamTogglePacket(false), scout);
                assertFalse(FreecamStateManager.isPlayerInFreecam(scout));
            } finally {
                // This cleanup runs even when an assertion fails; without it, the enabled
                // whitelist and the added name would carry into whatever runs next.
                RtsFreecamServerConfig.clearWhitelist();
                RtsFreecamServerConfig.setWhitelistEnabled(false);
                FreecamStateManager.clearAllStates();
            }
            return null;
        }
    }
}
