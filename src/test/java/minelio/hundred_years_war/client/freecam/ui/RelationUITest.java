package minelio.hundred_years_war.client.freecam.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.CommonListenerCookie;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.packets.RelationResponsePacket;
import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;

/** The relation screen keeps what the user changed until it is applied. */
class RelationUITest {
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
    void editsSurviveTheScreenBeingShownAgain() {
        // Installs the capturing sink, so anything the screen sends is recorded, not delivered.
        PacketLoop.reset();
        Minecraft minecraft = Minecraft.getInstance();
        CommonListenerCookie cookie = new CommonListenerCookie(new GameProfile(UUID.randomUUID(), "Player"), null, null, null,
                null, null, null, Map.of(), null, false, Map.of(), null);
        // The screen is shown to a local player on a client level.
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(),
                new ClientPacketListener(minecraft, new Connection(PacketFlow.CLIENTBOUND), cookie), null, null, false, false);
        UUID alice = UUID.randomUUID();
        RelationResponsePacket data = new RelationResponsePacket();
        // Starts neutral both ways; the assertion expects one click to make it friendly.
        data.addRelationInfo(alice, "Alice", RelationType.NEUTRAL, RelationType.NEUTRAL);
        // The client data is filled before the screen is built.
        ClientPacketHandler.onRelationResponse(data);

        RelationUI relationUI = new RelationUI();
        minecraft.setScreen(relationUI);
        relationButton(relationUI, alice).onClick(0, 0);
        // declining the unsaved-changes prompt shows this same screen again
        minecraft.setScreen(relationUI);
        assertEquals(Component.translatable("relation.type.friendly").getString(),
                relationButton(relationUI, alice).getMessage().getString(), "the edit is still pending");
    }

    /**
     * The entry's first child is taken as its relation button.
     */
    private static CustomButton relationButton(RelationUI relationUI, UUID player) {
        for (var child : relationUI.children()) {
            if (child instanceof PlayerRelationListWidget list) {
                for (PlayerRelationListEntry entry : list.children()) {
                    if (player.equals(entry.getPlayerUUID())) {
                        return (CustomButton) entry.children().get(0);
                    }
                }
            }
        }
        // fail always throws; the return only satisfies the compiler.
        return fail("no entry for " + player);
    }
}
