package minelio.hundred_years_war.client.freecam.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.CommonListenerCookie;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.main.network.packets.TeamInfoResponsePacket;

/** The team screen: leaving the team through its confirm dialog. */
class TeamUITest {
    /**
     * Minecraft is a singleton shared by all tests; clearing it means the next test starts with no
     * screen and no player.
     */
    @AfterEach
    void closeScreen() {
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().player = null;
    }

    @Test
    void confirmingLeaveReturnsToTheTeamScreen() {
        // Installs the capturing sink, so the leave request is recorded, not delivered.
        PacketLoop.reset();
        Minecraft minecraft = Minecraft.getInstance();
        CommonListenerCookie cookie = new CommonListenerCookie(new GameProfile(UUID.randomUUID(), "Player"), null, null, null,
                null, null, null, Map.of(), null, false, Map.of(), null);
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(),
                new ClientPacketListener(minecraft, new Connection(PacketFlow.CLIENTBOUND), cookie), null, null, false, false);
        TeamUI teamUI = new TeamUI();
        minecraft.setScreen(teamUI);
        // Team data arrives after the screen is shown, as a server response would.
        teamUI.onTeamDataUpdate(new TeamInfoResponsePacket(true, "Lancaster", UUID.randomUUID(), "Player",
                List.of("Player"), List.of(), List.of()));

        click(teamUI, "ui.hundred_years_war.team_leave");
        // Leaving opens a confirm screen instead of acting at once.
        assertInstanceOf(CustomConfirmScreen.class, minecraft.screen);
        click(minecraft.screen, "ui.hundred_years_war.confirm_yes");
        assertSame(teamUI, minecraft.screen, "back on the team screen once the leave is confirmed");
    }

    private static void click(Screen screen, String key) {
        for (GuiEventListener child : screen.children()) {
            // Matches on equality of translatable components, so the key must match and neither
            // side may have arguments.
            if (child instanceof CustomButton button && button.getMessage().equals(Component.translatable(key))) {
                button.onClick(button.getX(), button.getY());
                return;
            }
        }
        // Fails the test when no button carries that key.
        fail("no button " + key);
    }
}
