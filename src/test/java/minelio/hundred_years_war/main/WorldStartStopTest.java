package minelio.hundred_years_war.main;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;

/**
 * Start, login and world start/stop through the mod's own handlers: the mod constructed on its bus,
 * the server starting, players logging in, a relation command typed, the server stopping and
 * saving, then a second start reading the saves back.
 */
class WorldStartStopTest {
    @BeforeAll
    static void construct() {
        ModRegistration.ensure();
    }

    @Test
    void savesAtStopAndLoadsAtNextStart() throws Exception {
        // The packet record starts afresh here, so the login sync check below sees only packets
        // sent during this test.
        PacketLoop.reset();
        TestWorld world = new TestWorld();
        // The commands are registered on the server's own dispatcher. Without this step the
        // relation command typed below would not parse.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(world.server.getCommands().getDispatcher()));
        assertNotNull(world.server.getCommands().getDispatcher().getRoot().getChild("hyw"), "the mod's commands are registered");
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(world.server));

        ServerPlayer alice = world.join("Alice", true);
        ServerPlayer bob = world.join("Bob", false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(alice));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(bob));
        assertNotNull(SupplyManager.getSupplySource(alice.getUUID()), "login registers the player's supply");
        assertNotNull(RelationSystem.getRelationData(alice.getUUID()), "login registers the player's relations");
        assertFalse(PacketLoop.SENT.isEmpty(), "login syncs the client");
        Item manual = HywItemRegistry.CONQUERORS_MANUAL.get();
        assertEquals(1, alice.getInventory().countItem(manual), "the first join gives the manual");
        // A second login of the same player must not hand out the manual again.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(alice));
        assertEquals(1, alice.getInventory().countItem(manual), "only once");

        world.server.getCommands().performPrefixedCommand(alice.createCommandSourceStack(), "/hyw relation set Bob hostile");
        assertEquals(RelationType.HOSTILE, RelationSystem.getRelation(alice.getUUID(), bob.getUUID()));

        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(world.server));
        Path root = world.server.getWorldPath(LevelResource.ROOT);
        for (String file : new String[] {"relations.dat", "supply.dat", "first_join_players.dat", "squads.dat", "puppet_states.dat"}) {
            assertTrue(Files.exists(root.resolve(file)), file + " written at stop");
        }

        // Loading from a file that does not exist empties the relations and supply held in memory.
        // The check below proves it, so the HOSTILE relation seen after the restart can only come
        // from the files saved at stop.
        RelationSystem.loadRelations(root.resolve("nothing-here.dat"));
        SupplyManager.loadData(root.resolve("nothing-here.dat"));
        assertEquals(RelationType.NEUTRAL, RelationSystem.getRelation(alice.getUUID(), bob.getUUID()));

        // The second start must read back everything the stop handler wrote: relations, supply and
        // the set of players who already joined.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(world.server));
        assertEquals(RelationType.HOSTILE, RelationSystem.getRelation(alice.getUUID(), bob.getUUID()), "relations read back");
        assertNotNull(SupplyManager.getSupplySource(alice.getUUID()), "supply read back");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(alice));
        assertEquals(1, alice.getInventory().countItem(manual), "first joins read back: no second manual");
    }

    @Test
    void failedRelationSaveLeavesTheOtherSaves() throws Exception {
        TestWorld world = new TestWorld();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(world.server));
        Path root = world.server.getWorldPath(LevelResource.ROOT);
        // A directory in place of relations.dat makes the relation save fail. The stop handler
        // must still go on to write the other saves after that failure.
        Files.createDirectories(root.resolve("relations.dat"));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(world.server));
        assertTrue(Files.exists(root.resolve("squads.dat")), "the squad save still runs");
    }
}
