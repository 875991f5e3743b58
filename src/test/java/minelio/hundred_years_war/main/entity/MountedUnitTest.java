/*
 * Tests mounted units: a mounted archer shooting from its horse, a move order that rides the horse
 * to the looked-at point, and the owner-only horse toggle with its cooldown. The archer and toggle
 * tests use this instance's TestWorld and state from RelationSystem and PacketLoop. The move test
 * runs MountedMove through example.StartHost, because the mount's navigation takes the path
 * through a mixin and the start's tick handler must be registered there. Registries are set up
 * once before any instance.
 */
package minelio.hundred_years_war.main.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.commands.Commands;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedArcherRiderEntity;
import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.handler.ModTickHandler;
import minelio.hundred_years_war.main.network.packets.EntityHorseTogglePacket;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;
import minelio.hundred_years_war.main.utils.RelationSystem;

/**
 * Mounted units: a mounted archer targets and shoots from the saddle; the owner dismounts a lancer
 * from the unit screen, the horse goes, and only the owner may order it; a move order rides the horse there.
 */
class MountedUnitTest {
    private final TestWorld world = new TestWorld();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @Test
    void mountedArcherShootsFromTheSaddle(@TempDir Path dir) throws Exception {
        // Starts from an unwritten file in a fresh temp directory, so only the hostility set below
        // is in the store.
        RelationSystem.loadRelations(dir.resolve("none.dat"));
        ServerPlayer red = world.join("Red", true);
        ServerPlayer blue = world.join("Blue", true);
        RelationSystem.setRelation(red.getUUID(), blue.getUUID(), RelationSystem.RelationType.HOSTILE);
        // Ground for x -2..12 and z -2..2, holding both units.
        world.floor(-2, -2, 12, 2);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        Commands.registerCommands(dispatcher);
        TestWorld.run(dispatcher, red, "hyw summon mounted_archer_rider 1 0 Red");
        // Blue moves 10 blocks along +x before summoning, so the enemy militia spawns there, 10
        // blocks from the rider.
        blue.moveTo(10, 0, 0, 0f, 0f);
        TestWorld.run(dispatcher, blue, "hyw summon militia 1 0 Blue");
        // the owners stand far off, so only the units are in each other's range
        red.moveTo(0, 0, 500, 0f, 0f);
        blue.moveTo(0, 0, -500, 0f, 0f);
        BaseCombatEntity rider = unit(MountedArcherRiderEntity.class);
        BaseCombatEntity enemy = unit(MilitiaEntity.class);
        // the rider's aim is meant to scatter: it shoots until an arrow lands, a few shots at most
        for (int i = 0; i < 600 && enemy.getHealth() == enemy.getMaxHealth(); i++) {
            world.level.tick(() -> true);
        }
        AbstractHorse horse = (AbstractHorse) rider.getVehicle();
        // The horse's health does not exceed its max.
        assertTrue(horse.getHealth() <= horse.getMaxHealth(), "a horse's health follows its lower max");
        // The rider's target is the enemy while it is still riding.
        assertSame(enemy, rider.getHywTarget(), "the rider acts while it rides");
        assertTrue(enemy.getHealth() < enemy.getMaxHealth(), "hit from the saddle: " + enemy.getHealth());
    }

    @Test
    void moveOrderRidesTheHorseToThePoint() throws Exception {
        // The horse must end within 2.5 blocks of the point; 0 is the ideal distance.
        assertEquals(0, example.StartHost.call(MountedMove.class), 2.5);
    }

    /** Runs in the start's class loader (the mount's navigation takes the path through a mixin), with the start's tick handler. */
    public static class MountedMove implements Callable<Double> {
        static {
            NeoForge.EVENT_BUS.register(ModTickHandler.class);
        }

        @Override
        public Double call() throws Exception {
            ModRegistration.ensure();
            TestWorld world = new TestWorld();
            world.floor(-3, -3, 3, 12);
            ServerPlayer op = world.join("Op", true);
            // A pitch of 15 from the origin points the view at the ground near z = 6.
            op.moveTo(0.5, 0, 0.5, 0f, 15f); // looking at the ground at (0, -1, 6)
            CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            Commands.registerCommands(dispatcher);
            TestWorld.run(dispatcher, op, "hyw summon mounted_archer_rider 1 0 Op");
            for (int tick = 0; tick < 100; tick++) {
                // The move is ordered at tick 1, so the summon has had one server tick first.
                if (tick == 1) {
                    TestWorld.run(dispatcher, op, "hyw move @e[type=hundred_years_war:mounted_archer_rider] false");
                }
                world.server.tickServer(() -> true);
            }
            AbstractHorse horse = world.level.getAllEntities().stream().filter(AbstractHorse.class::isInstance).map(AbstractHorse.class::cast).findFirst().orElseThrow();
            // Only the horizontal distance to (0.5, 6.5), the centre of column (0, 6), is
            // measured.
            return Math.hypot(horse.getX() - 0.5, horse.getZ() - 6.5);
        }
    }

    /**
     * The first loaded unit of the given class, or NoSuchElementException if there is none.
     */
    private <T extends BaseCombatEntity> T unit(Class<T> type) {
        return world.level.getAllEntities().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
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
        // One tick is enough for the lancer to mount its own horse.
        lancer.tick();
        assertTrue(lancer.isHorseEnabled());
        assertTrue(lancer.getVehicle() instanceof AbstractHorse, "a lancer rides its own horse");

        // PacketLoop handles the packet at once, so the state can be asserted on the next line.
        PacketLoop.sendToServer(new EntityHorseTogglePacket(lancer.getId(), false), stranger);
        assertTrue(lancer.isHorseEnabled(), "a stranger's order is ignored");

        PacketLoop.sendToServer(new EntityHorseTogglePacket(lancer.getId(), false), owner);
        assertFalse(lancer.isHorseEnabled());
        assertNull(lancer.getVehicle());
        // No living horse is left in the level after the dismount.
        assertTrue(world.level.getAllEntities().stream().noneMatch(e -> e instanceof AbstractHorse && e.isAlive()), "the horse is dismissed");

        PacketLoop.sendToServer(new EntityHorseTogglePacket(lancer.getId(), true), owner);
        // Enabling straight after the dismount is refused while the cooldown counter is above
        // zero.
        assertFalse(lancer.isHorseEnabled(), "cooldown");
        assertTrue(lancer.getHorseToggleCooldownTicks() > 0);
    }
}
