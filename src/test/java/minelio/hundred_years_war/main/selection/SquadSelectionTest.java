/*
 * Registers the mod's commands into a new dispatcher and summons three militia. Two are owned by
 * the player and one by a rival, though the player summons all three. A selection packet keeps
 * only the player's unit, a squad is created from that selection, and a command adds the player's
 * other unit to the squad. A follow order then sets the follow target of both squad units and
 * leaves the rival's unit untouched. As in the freecam test, the body runs inside Part through
 * StartHost.call.
 */
package minelio.hundred_years_war.main.selection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import example.StartHost;
import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.commands.Commands;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.packets.SelectionPacket;
import minelio.hundred_years_war.main.network.packets.SquadCreatePacket;

/** Squads and selection: the client's selection becomes a squad, units are added to it, and a squad order reaches them. */
class SquadSelectionTest {
    @Test
    void selectionBecomesASquadThatTakesOrders() throws Exception {
        StartHost.call(Part.class);
    }

    /** Runs with the accessor mixins applied: the selection and the squad commands read the player's level through one. */
    public static final class Part implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            ModRegistration.ensure();
            PacketLoop.reset();
            TestWorld world = new TestWorld();
            CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            // The commands go into this dispatcher rather than a running server's, and
            // TestWorld.run executes command strings against it.
            Commands.registerCommands(dispatcher);
            ServerPlayer lord = world.join("Lord", true);
            ServerPlayer rival = world.join("Rival", true);
            BaseCombatEntity first = summon(world, dispatcher, lord, "Lord");
            BaseCombatEntity second = summon(world, dispatcher, lord, "Lord");
            // The owner name is the summon command's last argument, so this unit belongs to Rival
            // even though Lord summons it.
            BaseCombatEntity foreign = summon(world, dispatcher, lord, "Rival");

            PacketLoop.sendToServer(new SelectionPacket(List.of(first.getUUID(), foreign.getUUID())), lord);
            assertEquals(List.of(first.getUUID()), SelectionSystem.getSelection(lord).getEntityUUIDs(), "only units the player controls are selected");
            // Squad 2 is built from the current selection, which holds only the first unit.
            PacketLoop.sendToServer(new SquadCreatePacket(2), lord);
            // The selector matches all three militia; the first is already in the squad and the
            // foreign one is not Lord's, so only the second is added, giving 1.
            assertEquals(1, TestWorld.run(dispatcher, lord, "hyw add_to_squad 2 @e[type=hundred_years_war:militia]"), "only the new unit of the player's own is added");
            List<UUID> squad = SelectionSystem.getSquads().get(lord.getUUID()).get(2).getEntityUUIDs();
            // Squad members keep the order in which they joined.
            assertEquals(List.of(first.getUUID(), second.getUUID()), squad);

            // The command returns 2, one for each squad unit given Rival as its follow target.
            assertEquals(2, TestWorld.run(dispatcher, lord, "hyw squad_follow 2 Rival"));
            assertSame(rival, first.getActiveFollowTargetEntity());
            assertSame(rival, second.getActiveFollowTargetEntity());
            assertNull(foreign.getActiveFollowTargetEntity());
            return null;
        }

        /**
         * Takes the last BaseCombatEntity in the level's entity list as the unit just summoned.
         */
        private static BaseCombatEntity summon(TestWorld world, CommandDispatcher<CommandSourceStack> dispatcher, ServerPlayer source, String owner) throws Exception {
            TestWorld.run(dispatcher, source, "hyw summon militia 1 0 " + owner);
            List<BaseCombatEntity> units = world.level.getAllEntities().stream()
                    .filter(BaseCombatEntity.class::isInstance).map(BaseCombatEntity.class::cast).toList();
            return units.get(units.size() - 1);
        }
    }
}
