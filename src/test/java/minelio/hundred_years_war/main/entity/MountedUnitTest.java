package minelio.hundred_years_war.main.entity;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.network.packets.EntityHorseTogglePacket;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/** Mounted units: the owner dismounts a lancer from the unit screen; the horse goes, and only the owner may order it. */
class MountedUnitTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @Test
    void ownerTogglesTheHorseWithACooldown() {
        ServerPlayer owner = world.join("Owner", false);
        ServerPlayer stranger = world.join("Stranger", false);
        PacketLoop.reset();
        MountedLancerRiderEntity lancer = HywEntityRegistry.MOUNTED_LANCER_RIDER.get().create(world.level);
        lancer.setOwnerUUID(owner.getUUID());
        lancer.moveTo(0, 0, 0, 0f, 0f);
        world.level.addFreshEntity(lancer);
        lancer.tick();
        assertTrue(lancer.isHorseEnabled());
        assertTrue(lancer.getVehicle() instanceof AbstractHorse, "a lancer rides its own horse");

        PacketLoop.sendToServer(new EntityHorseTogglePacket(lancer.getId(), false), stranger);
        assertTrue(lancer.isHorseEnabled(), "a stranger's order is ignored");

        PacketLoop.sendToServer(new EntityHorseTogglePacket(lancer.getId(), false), owner);
        assertFalse(lancer.isHorseEnabled());
        assertNull(lancer.getVehicle());
        assertTrue(world.level.getAllEntities().stream().noneMatch(e -> e instanceof AbstractHorse && e.isAlive()), "the horse is dismissed");

        PacketLoop.sendToServer(new EntityHorseTogglePacket(lancer.getId(), true), owner);
        assertFalse(lancer.isHorseEnabled(), "cooldown");
        assertTrue(lancer.getHorseToggleCooldownTicks() > 0);
    }
}
