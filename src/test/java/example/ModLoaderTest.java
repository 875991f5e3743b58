/*
 * Tests the mod's start-up path end to end. A server is started on a world folder, changed through
 * commands, saved, and started again on the same folder; the test then checks that squads,
 * relations, supply, the level's saved data and the first-join gift state come back. Another test
 * sends console input through the start's run method inside a class loader built from the read
 * mixins, with stdin and stdout redirected. A third test saves and places a hut through the
 * building tool's packets, then ticks the server until the build finishes.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.generation.StructureGenManager;
import minelio.hundred_years_war.main.network.packets.BuildingToolActionPacket;
import minelio.hundred_years_war.main.network.packets.BuildingToolActionPacket.Action;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.RelationSystem.RelationType;

/** The start's own jobs: a world folder used again, the client's commands, the mixins that add an interface. */
class ModLoaderTest {
    /**
     * The expected output joins the echoed command and its reply with this separator, so the match
     * works on any platform's line ending.
     */
    private static final String NL = System.lineSeparator();

    @Test
    void secondStartOnTheSameWorldFolderLoadsWhatTheFirstSaved(@TempDir Path folder) {
        ModRegistration.ensure();
        TestWorld first = started(folder);
        ServerPlayer alice = first.join("Alice", true);
        ServerPlayer bob = first.join("Bob", false);
        // The login event is posted by hand so the login handlers run on the first join; the
        // second start checks that they do not hand out the manual again.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(alice));
        // Each command sets one piece of state that the second start must restore: a summoned
        // militia unit, its squad, a hostile relation and structure generation.
        for (String line : List.of("hyw summon militia 1 0 Alice", "hyw add_to_squad 0 @e[type=hundred_years_war:militia]",
                "hyw relation set Bob hostile", "hyw_gen enable")) {
            first.server.getCommands().performPrefixedCommand(alice.createCommandSourceStack(), line);
        }
        // The squad's UUIDs are copied before the stop, so the expected value does not depend on
        // the squad object that the later clear throws away.
        List<UUID> squad = List.copyOf(SelectionSystem.getSquads().get(alice.getUUID()).get(0).getEntityUUIDs());
        SupplyManager.getSupplySource(alice.getUUID()).setSupplyValue(500.0);
        // The stopping event comes first so its handlers can record their data; saveEverything
        // then flushes everything to the folder.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(first.server));
        first.server.saveEverything(false, true, true);

        // a new game starts with no squads in memory
        SelectionSystem.getSquads().clear();
        TestWorld second = started(folder);
        ServerPlayer again = second.join("Alice", true);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(again));
        assertEquals(1, squad.size());
        // Squads are looked up under the first session's UUID, so the test only passes if
        // rejoining as "Alice" gives the same UUID.
        assertEquals(squad, SelectionSystem.getSquads().get(alice.getUUID()).get(0).getEntityUUIDs(), "the unit's squad");
        assertEquals(RelationType.HOSTILE, RelationSystem.getRelation(alice.getUUID(), bob.getUUID()));
        assertEquals(500.0, SupplyManager.getSupplySource(alice.getUUID()).getSupplyValue());
        assertTrue(StructureGenManager.get(second.level).isEnabled(), "the level's saved data");
        assertEquals(0, again.getInventory().countItem(HywItemRegistry.CONQUERORS_MANUAL.get()), "no second first-join gift");
    }

    /** A server on the world folder, started as the start starts it. */
    private static TestWorld started(Path folder) {
        TestWorld world = new TestWorld(folder);
        // Commands are registered before the starting event, which has to happen before
        // performPrefixedCommand can resolve them.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(world.server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(world.server));
        return world;
    }

    @Test
    void clientCommandsRunOnTheClientTheRestOnTheServer() throws Exception {
        String out = start("hyw_client hidden_chunks status\nhyw relation list\n", "--client");
        // The reply appears as its translation key, so the test matches the key itself rather than
        // translated text.
        assertTrue(out.contains("> hyw_client hidden_chunks status" + NL + "  command.hundred_years_war.client.hidden_chunks.status"), out);
        assertTrue(out.contains("> hyw relation list" + NL + "  relation.list.empty"), out);
    }

    /** Runs the start's run path as {@link ModLoader#main} does, in a class loader of its own, on the given input; returns what it printed. */
    private static String start(String input, String... args) throws Exception {
        Path codeSource = Path.of(ModLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path root = AccessorMixins.classesRoot(codeSource);
        // The loader gets the mixins read for the client or the server side, depending on whether
        // "--client" is among the arguments, and the test's own loader is its parent.
        ClassLoader loader = new AccessorMixins.MixinClassLoader(codeSource, root,
                AccessorMixins.read(root, List.of(args).contains("--client")), ModLoader.class.getClassLoader());
        // run is loaded through the new loader, so it runs against that loader's classes;
        // setAccessible allows the call even if run is not public.
        Method run = loader.loadClass(ModLoader.class.getName()).getDeclaredMethod("run", String[].class);
        run.setAccessible(true);
        InputStream in = System.in;
        PrintStream out = System.out;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Stdin, stdout and the context loader are swapped here and restored in finally, even when
        // run throws.
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            Thread.currentThread().setContextClassLoader(loader);
            // The cast passes the array as the single String[] argument instead of spreading it as
            // varargs.
            run.invoke(null, (Object) args);
        } finally {
            System.setIn(in);
            System.setOut(out);
            Thread.currentThread().setContextClassLoader(context);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    void buildingSavedAndPlacedWithTheToolCompletes() throws Exception {
        // The hut's corner and entrance are both at (10,5,10). Stone at (12,5,10) sits at offset
        // (2,0,0) and ends up at (102,5,100); dirt at (10,5,13) sits at offset (0,0,3) and ends up
        // at (100,5,103). The final field is the number of tasks still active.
        assertEquals("Block{minecraft:stone} Block{minecraft:dirt} 0", StartHost.call(PlaceBuilding.class));
    }

    /** A hut saved and placed through the building tool's packets, then built tick by tick; in the start's class loader. */
    public static final class PlaceBuilding implements Callable<String> {
        @Override
        public String call() throws Exception {
            ModRegistration.ensure();
            // PacketLoop is reset so nothing queued by an earlier test reaches this one.
            PacketLoop.reset();
            TestWorld world = new TestWorld();
            TemplateManager.getInstance().initialize(world.server);
            ServerPlayer builder = world.join("Builder", true);
            builder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(HywItemRegistry.BUILDING_TOOL.get()));
            // These two marker blocks lie inside the selection and show where the placed copy ends
            // up.
            world.level.setBlock(new BlockPos(12, 5, 10), Blocks.STONE.defaultBlockState(), 3);
            world.level.setBlock(new BlockPos(10, 5, 13), Blocks.DIRT.defaultBlockState(), 3);
            PacketLoop.sendToServer(new BuildingToolActionPacket(Action.SET_FIRST_POS, new BlockPos(10, 5, 10), null), builder);
            PacketLoop.sendToServer(new BuildingToolActionPacket(Action.SET_SECOND_POS, new BlockPos(12, 5, 13), null), builder);
            PacketLoop.sendToServer(new BuildingToolActionPacket(Action.SET_ENTRANCE_POS, new BlockPos(10, 5, 10), null), builder);
            PacketLoop.sendToServer(new BuildingToolActionPacket(Action.SAVE_BUILDING, null, "Start Hut"), builder);
            String id = TemplateManager.normalizeTemplateId("Start Hut");
            try {
                // The save may finish later, so server tasks run until the metadata appears or ten
                // seconds pass.
                for (long end = System.currentTimeMillis() + 10_000; TemplateManager.getInstance().getMetadata(id) == null
                        && System.currentTimeMillis() < end; Thread.sleep(2)) {
                    world.server.runAllTasks();
                }
                // The payload is the normalized id followed by two zero fields, matching the
                // format the tool's place action reads.
                PacketLoop.sendToServer(new BuildingToolActionPacket(Action.PLACE_BUILDING, new BlockPos(100, 5, 100), id + "|0|0"), builder);
                BuildingTaskManager tasks = BuildingTaskManager.get(world.level);
                // The server ticks until no task is active and the stone's spot is filled, or
                // until the deadline; after that, the returned string shows whatever state was
                // reached.
                for (long end = System.currentTimeMillis() + 10_000; (tasks.getActiveTaskCount() > 0
                        || world.level.getBlockState(new BlockPos(102, 5, 100)).isAir()) && System.currentTimeMillis() < end; Thread.sleep(2)) {
                    world.server.tickServer(() -> true);
                }
                return world.level.getBlockState(new BlockPos(102, 5, 100)).getBlock() + " "
                        + world.level.getBlockState(new BlockPos(100, 5, 103)).getBlock() + " " + tasks.getActiveTaskCount();
            } finally {
                // The template file written by the save is deleted even when a wait or a tick
                // throws.
                Files.deleteIfExists(TemplateManager.TEMPLATE_ROOT.resolve(id + TemplateManager.FILE_EXTENSION));
            }
        }
    }
}
