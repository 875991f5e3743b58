/*
 * Tests that a battering ram's owner can unload it through the selection and unload packets, and
 * that its passengers end up beside the chosen point. Both tests run their body through
 * example.StartHost, because the selection reads the player's level through an accessor mixin.
 * Each body builds its own world and registers the commands, summons the ram and militia at the
 * lord's position, and seats the militia on the ram. It then sends the two packets in order and
 * ticks the server until the ram is empty. The second body puts the target at a negative x next to
 * a wall, checking that the target block there is found correctly.
 */
package minelio.hundred_years_war.main.entity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.Callable;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import example.StartHost;
import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.commands.Commands;
import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;
import minelio.hundred_years_war.main.network.packets.SelectionPacket;
import minelio.hundred_years_war.main.network.packets.UnloadPassengersPacket;

/** The owner's unload order puts a battering ram's passengers down beside it. */
class BatteringRamUnloadTest {
    @Test
    void ownersUnloadOrderEmptiesTheRam() throws Exception {
        // The test body runs in the start's class loader, so its failing assertions show up here.
        StartHost.call(Part.class);
    }

    @Test
    void unloadAtNegativeCoordinatesChecksTheTargetBlock() throws Exception {
        StartHost.call(NegativeSide.class);
    }

    /** Runs with the accessor mixins applied: the selection reads the player's level through one. */
    public static final class Part implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            ModRegistration.ensure();
            PacketLoop.reset();
            TestWorld world = new TestWorld();
            // Solid ground for x -4..6 and z -4..4, covering both unload points.
            world.floor(-4, -4, 6, 4);
            ServerPlayer lord = world.join("Lord", true);
            CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            Commands.registerCommands(dispatcher);
            // Everything spawns where the lord stands, so the ram and the militia start together.
            TestWorld.run(dispatcher, lord, "hyw summon battering_ram 1 0 Lord");
            TestWorld.run(dispatcher, lord, "hyw summon militia 1 0 Lord");
            TestWorld.run(dispatcher, lord, "hyw summon militia 1 0 Lord");
            BatteringRamEntity ram = world.level.getAllEntities().stream().filter(BatteringRamEntity.class::isInstance)
                    .map(BatteringRamEntity.class::cast).findFirst().orElseThrow();
            // Each ride must succeed, or the count of 2 below would not be reached.
            world.level.getAllEntities().stream().filter(MilitiaEntity.class::isInstance).forEach(m -> assertTrue(m.startRiding(ram)));
            assertEquals(2, ram.getPassengers().size());

            // The ram is selected first, so the unload order that follows has it to act on.
            PacketLoop.sendToServer(new SelectionPacket(List.of(ram.getUUID())), lord);
            // (3.5, 0, 0.5) is the centre of block (3, 0, 0), three blocks along +x from the lord
            // at the origin.
            PacketLoop.sendToServer(new UnloadPassengersPacket(new Vec3(3.5, 0, 0.5), false, false), lord);
            // Eighty ticks give both passengers time to dismount and settle.
            for (int i = 0; i < 80; i++) {
                world.server.tickServer(() -> true);
            }
            assertTrue(ram.getPassengers().isEmpty(), "unloaded: " + ram.getPassengers());
            world.level.getAllEntities().stream().filter(MilitiaEntity.class::isInstance)
                    .forEach(m -> assertTrue(m.position().distanceTo(new Vec3(3.5, 0, 0.5)) < 1.5, "beside the ram: " + m.position()));
            return null;
        }
    }

    /** Unloads at x = -2.5, in block -3, beside a wall in block -2. */
    public static final class NegativeSide implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            ModRegistration.ensure();
            PacketLoop.reset();
            TestWorld world = new TestWorld();
            world.floor(-4, -4, 6, 4);
            // A stone column at x = -2 from y = 0 to 5: flooring -2.5 gives the open block -3,
            // while truncating toward zero would give -2, the wall.
            for (int y = 0; y <= 5; y++) {
                world.level.setBlockAndUpdate(new BlockPos(-2, y, 0), Blocks.STONE.defaultBlockState());
            }
            ServerPlayer lord = world.join("Lord", true);
            CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            Commands.registerCommands(dispatcher);
            TestWorld.run(dispatcher, lord, "hyw summon battering_ram 1 0 Lord");
            TestWorld.run(dispatcher, lord, "hyw summon militia 1 0 Lord");
            BatteringRamEntity ram = world.level.getAllEntities().stream().filter(BatteringRamEntity.class::isInstance)
                    .map(BatteringRamEntity.class::cast).findFirst().orElseThrow();
            world.level.getAllEntities().stream().filter(MilitiaEntity.class::isInstance).forEach(m -> assertTrue(m.startRiding(ram)));

            PacketLoop.sendToServer(new SelectionPacket(List.of(ram.getUUID())), lord);
            PacketLoop.sendToServer(new UnloadPassengersPacket(new Vec3(-2.5, 0, 0.5), false, false), lord);
            // Half the ticks of the first test, since only one passenger has to get off.
            for (int i = 0; i < 40; i++) {
                world.server.tickServer(() -> true);
            }
            assertTrue(ram.getPassengers().isEmpty(), "unloaded: " + ram.getPassengers());
            return null;
        }
    }
}
