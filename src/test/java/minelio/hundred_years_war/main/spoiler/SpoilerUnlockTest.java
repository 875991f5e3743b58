/*
 * Checks that a protected unit's death sends an unlock packet only when a player is credited with
 * the kill. Each test kills a desert raider assassin through a chosen damage source and then reads
 * what the packet loop captured. The registries must be set up once before any entity is created.
 * The captured packets are cleared before each test, so a packet from an earlier test cannot be
 * read back.
 */
package minelio.hundred_years_war.main.spoiler;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.packets.SpoilerUnlockPacket;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/** Spoiler unlocks: killing a protected unit tells the credited player which item it unlocks. */
class SpoilerUnlockTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @BeforeEach
    void packets() {
        PacketLoop.reset();
    }

    @Test
    void killerPlayerGetsTheScrollUnlock() {
        ServerPlayer player = world.join("Slayer", false);
        BaseCombatEntity assassin = HywEntityRegistry.DESERT_RAIDER_ASSASSIN.get().create(world.level);
        assassin.die(world.level.damageSources().playerAttack(player));

        // Reads back the latest captured packet of this type through its decode method, so the
        // assertions check the decoded packet and not only the server-side object.
        SpoilerUnlockPacket unlock = PacketLoop.lastSent(SpoilerUnlockPacket.class, SpoilerUnlockPacket::decode);
        assertNotNull(unlock);
        assertEquals(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "scroll_desert_raider_assassin"), unlock.getUnlockKey());
        assertTrue(SpoilerProtectionRegistry.isProtectedItem(unlock.getUnlockKey()));
    }

    @Test
    void noUnlockWithoutCreditedPlayer() {
        BaseCombatEntity assassin = HywEntityRegistry.DESERT_RAIDER_ASSASSIN.get().create(world.level);
        assassin.die(world.level.damageSources().generic());
        // A generic damage source has no attacking player, so no packet of any kind may be sent,
        // not only no unlock packet.
        assertTrue(PacketLoop.SENT.isEmpty());
    }
}
