/*
 * Builds a 3 by 3 stone block four high with a ladder up its north face. A militia unit is then
 * ordered onto the top through the same selection and move packets a client would send. The server
 * ticks for a fixed count, after which the unit's height and its distance to the ordered spot are
 * checked. Part's static block registers the mod tick handler when Part loads, before call runs,
 * so the path request is served during those ticks.
 */
package minelio.hundred_years_war.main.entity.navigation;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.Callable;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import example.StartHost;
import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.commands.Commands;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.handler.ModTickHandler;
import minelio.hundred_years_war.main.network.packets.MoveCommandPacket;
import minelio.hundred_years_war.main.network.packets.SelectionPacket;

/** Ladders: a unit ordered onto a floor four blocks up climbs the ladder to it. */
class LadderClimbTest {
    @Test
    void unitClimbsALadderToTheOrderedFloor() throws Exception {
        // The scenario lives in Part; this method only hands it to StartHost.
        StartHost.call(Part.class);
    }

    /** Runs with the accessor mixins applied and the start's server tick handler, which runs the path requests. */
    public static final class Part implements Callable<Void> {
        static {
            // A static initializer runs once when the class loads, so the handler is in place
            // before any server tick below.
            NeoForge.EVENT_BUS.register(ModTickHandler.class);
        }

        @Override
        public Void call() throws Exception {
            ModRegistration.ensure();
            // Clears packets left from earlier tests before any are sent here.
            PacketLoop.reset();
            TestWorld world = new TestWorld();
            world.floor(-4, -4, 6, 8);
            // a stone block 3x3 wide and 4 high, its top at y 4, a ladder up its north face
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 3; x++) {
                    for (int z = 3; z < 6; z++) {
                        world.level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                    }
                }
                // The ladder at z 2 is directly against the stone's north face at z 3. Placing one
                // per layer makes it reach y 3, level with the top.
                world.level.setBlockAndUpdate(new BlockPos(1, y, 2), Blocks.LADDER.defaultBlockState());
            }
            ServerPlayer lord = world.join("Lord", true);
            // Places the lord north of the ladder, on the same x of 1.5.
            lord.moveTo(1.5, 0, -1.5, 0f, 0f);
            CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            Commands.registerCommands(dispatcher);
            TestWorld.run(dispatcher, lord, "hyw summon militia 1 0 Lord");
            BaseCombatEntity unit = world.level.getAllEntities().stream()
                    .filter(BaseCombatEntity.class::isInstance).map(BaseCombatEntity.class::cast).findFirst().orElseThrow();

            // The selection must arrive first: the move packet names no unit and acts on whatever
            // the lord has selected.
            PacketLoop.sendToServer(new SelectionPacket(List.of(unit.getUUID())), lord);
            // The hit names block (1, 3, 4), the middle of the top layer, on its up face; the
            // order's point is therefore (1.5, 4, 4.5) on the surface.
            PacketLoop.sendToServer(new MoveCommandPacket(new BlockHitResult(new Vec3(1.5, 4, 4.5), Direction.UP, new BlockPos(1, 3, 4), false), false, false, ""), lord);
            // 200 ticks, ten seconds of game time at 20 ticks per second, bound the climb.
            for (int i = 0; i < 200; i++) {
                world.server.tickServer(() -> true);
            }
            // Within 0.1 of y 4, so the unit stands on top rather than part way up the ladder.
            assertEquals(4.0, unit.getY(), 0.1, "on the floor: " + unit.position());
            // A tolerance of 1.5 blocks lets the unit stop near the spot rather than exactly on
            // it.
            assertEquals(0, unit.position().distanceTo(new Vec3(1.5, 4, 4.5)), 1.5, "at the ordered spot: " + unit.position());
            return null;
        }
    }
}
