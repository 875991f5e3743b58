/*
 * Runs nearby structure generation the way the chunk hooks would. A Site saves one template with
 * generation enabled and locates its nearest grid site. Its generate method then marks the site's
 * chunk observed and keeps pumping server tasks, building tasks and the full-chunk hook until the
 * site's record leaves IN_PROGRESS. The tests cover a successful build, a placement refused for a
 * reserved footprint and the burial rule (with both reasons read from the debug export), and the
 * attempt bounds sent once attempt debugging is on. Closing a Site deletes the template file and
 * rescans templates.
 */
package minelio.hundred_years_war.main.generation;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import example.StartHost;
import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.commands.StructureCommands;
import minelio.hundred_years_war.main.debug.StructureDebugExportService;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.RegionPhase;
import minelio.hundred_years_war.main.network.packets.HywNaturalGenerationLightCompletePacket;
import minelio.hundred_years_war.main.network.packets.StructureAttemptDebugPacket;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateManager;

/** Nearby structure generation as the chunk hooks drive it: probe, build, region phases, attempt boxes and the light-complete notice. */
class NearbyStructureGenerationTest {
    /** A world with one generated template saved through TemplateManager, and its nearest grid site. */
    static final class Site implements AutoCloseable {
        final TestWorld world = new TestWorld();
        /**
         * Chat the joined player receives; the build test asserts that it stays empty.
         */
        final List<String> messages = new ArrayList<>();
        final NearbyStructureGenerationManager manager = NearbyStructureGenerationManager.get(world.level);
        /**
         * The located site, used for the player's position, the chunk to observe and the record
         * lookup.
         */
        final BlockPos site;

        /**
         * minBurialRate becomes the template's min_burial_rate attribute; the refusal test passes
         * 0.5 and the others 0.0.
         */
        Site(double minBurialRate) throws Exception {
            ModRegistration.ensure();
            // Clears old packets so that lastSent later sees only this Site's packets.
            PacketLoop.reset();
            TemplateManager templates = TemplateManager.getInstance();
            // Initialized with this world's server before any template is saved.
            templates.initialize(world.server);
            // A 3 by 3 by 3 "Hut" holding one stone brick at its origin, saved as t1_probe_hut;
            // assertTrue fails at once if the save is refused.
            assertTrue(templates.saveTemplate(new HywStructureTemplate.Builder("Hut", new BlockPos(3, 3, 3)).setEnableGeneration(true)
                    .putAttribute("min_burial_rate", new JsonPrimitive(minBurialRate))
                    .addBlock(BlockPos.ZERO, Blocks.STONE_BRICKS.defaultBlockState(), null).build(), "t1_probe_hut"));
            // await waits for the asynchronous locate, which searches from the origin with a
            // radius argument of 128.
            site = world.await(manager.locate(world.level, "t1_probe_hut", BlockPos.ZERO, 128));
        }

        /** An operator standing on the site. */
        ServerPlayer player() {
            ServerPlayer player = world.join("Op", true, messages);
            // Only x and z come from the site; y is fixed at 0.
            player.teleportTo(site.getX(), 0, site.getZ());
            return player;
        }

        /** The record of the cell whose structure stands at the site. */
        StructurePositionGenerationRecord record() {
            // Matches on x and z only and skips records with no position; orElseThrow fails when
            // no record covers the site's column.
            return StructurePositionGenerationRegistry.get(world.level).getAllRecords().stream().filter(record -> record.position() != null
                    && record.position().getPosition().getX() == site.getX() && record.position().getPosition().getZ() == site.getZ())
                    .findFirst().orElseThrow();
        }

        /** Observes the site's chunk, then ticks the building tasks and the full-chunk hook until the site's cell is done. */
        StructurePositionGenerationRecord generate() throws Exception {
            ChunkPos chunk = new ChunkPos(site);
            // Observing the chunk is what creates the site's record; without it, the record() call
            // in the loop condition would throw.
            manager.markChunkObserved(chunk);
            // The loop is bounded by 20 seconds of wall time rather than a tick count and sleeps 2
            // ms per pass. It stops once the record leaves IN_PROGRESS. On timeout the record
            // comes back still in progress, and the caller's state assertion fails.
            for (long tick = 1, end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                    && record().state() == StructurePositionGenerationState.IN_PROGRESS; tick++, Thread.sleep(2)) {
                // Each pass runs queued server tasks, then the building tasks, then the full-chunk
                // hook, all with the same tick number.
                world.server.runAllTasks();
                BuildingTaskManager.get(world.level).tick(world.level, tick);
                manager.onChunkBecameFull(world.level, chunk, tick);
            }
            return record();
        }

        @Override
        public void close() throws Exception {
            // Deletes only the saved template file; the rescan drops it from TemplateManager so
            // later tests do not see it.
            Files.deleteIfExists(TemplateManager.TEMPLATE_ROOT.resolve("t1_probe_hut" + TemplateManager.FILE_EXTENSION));
            TemplateManager.getInstance().rescanTemplates();
        }
    }

    @Test
    void passedProbeIsBuiltShownAgainAndItsViewerGetsTheLightNoticeAndNoBuildChat() throws Exception {
        StartHost.call(Built.class);
    }

    /** Runs with the mixins applied: the building task writes chunk sections through one. */
    public static final class Built implements Callable<Void> {
        @Override
        public Void call() throws Exception {
            // A minimum burial rate of 0.0, unlike the 0.5 of the refusal test.
            try (Site hut = new Site(0.0)) {
                // The player joins before generation, so it is the viewer that the light notice
                // and any build chat would reach.
                hut.player();
                StructurePositionGenerationRecord record = hut.generate();
                assertEquals(StructurePositionGenerationState.COMPLETED, record.state());
                // A block now stands at the attempted entrance position, so the hut was placed.
                assertFalse(hut.world.level.getBlockState(record.attemptedPlacement().entrancePos()).isAir());
                // After completion the region is live and visible with cleanup still pending, and
                // the chunk is no longer hidden.
                assertEquals(RegionPhase.LIVE_VISIBLE_PENDING_CLEANUP, HYWGenerationRegionManager.get(hut.world.level).get(record.regionId()).phase());
                assertFalse(ChunkVisibilityManager.isChunkHidden(hut.world.level, new ChunkPos(hut.site)));
                // The region id is read from the packet and looked up on its own, so the notice
                // has to name a region in that same phase.
                HywNaturalGenerationLightCompletePacket packet = PacketLoop.lastSent(HywNaturalGenerationLightCompletePacket.class,
                        HywNaturalGenerationLightCompletePacket::decode);
                assertEquals(RegionPhase.LIVE_VISIBLE_PENDING_CLEANUP, HYWGenerationRegionManager.get(hut.world.level).get(packet.regionId()).phase());
                assertEquals(List.of(), hut.messages);
            }
            return null;
        }
    }

    @Test
    void reservedFootprintAndBurialRuleAreRefusedWithTheProbesReasonInTheExport() throws Exception {
        try (Site hut = new Site(0.5)) {
            // Reserves the site's chunk and the eight around it: i % 3 - 1 and i / 3 - 1 each step
            // through -1, 0 and 1. For example, i = 5 gives the offset (1, 0).
            ChunkPos reserved = new ChunkPos(hut.site);
            Set<Long> around = new HashSet<>();
            for (int i = 0; i < 9; i++) {
                around.add(ChunkPos.asLong(reserved.x + i % 3 - 1, reserved.z + i / 3 - 1));
            }
            // A simulated building at the site, passing the site for all three BlockPos arguments,
            // with the reserved chunks. Upserting it takes the footprint before generation runs.
            SimulatedBuildingPlacement placement = new SimulatedBuildingPlacement(hut.site, 0, hut.site, hut.site, reserved, around);
            SimulatedBuildingRegistry.get(hut.world.level).upsert(NearbyStructureSimulationRecordFactory.bindWorldTask(
                    NearbyStructureSimulationRecordFactory.createInitialRecord(UUID.randomUUID(), "keep", hut.world.level.dimension(), placement, 0L),
                    null, null, UUID.randomUUID(), null, 0L));
            // The record's failure is BUILDING_COLLISION. The export below must also hold a
            // BURIAL_OUT_OF_RANGE line, which comes from the 0.5 burial rule.
            assertEquals("BUILDING_COLLISION", hut.generate().failureReason());
            // The export is written to a file whose path is returned; the whole file is read.
            String export = Files.readString(StructureDebugExportService.exportForPlayer(hut.player()));
            assertTrue(export.contains("failureReason=BUILDING_COLLISION"), export);
            assertTrue(export.contains("failureReason=BURIAL_OUT_OF_RANGE"), export);
        }
    }

    @Test
    void attemptDebugSendsTheAttemptsBounds() throws Exception {
        try (Site hut = new Site(0.0)) {
            CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
            StructureCommands.register(dispatcher);
            // Attempt debugging is turned on before the chunk is observed, so observing it sends
            // an attempt packet.
            assertEquals(1, TestWorld.run(dispatcher, hut.player(), "hyw_structure debug attempts on"));
            hut.manager.markChunkObserved(new ChunkPos(hut.site));
            // Read straight after observing, with no ticks, so the placement is the one just
            // probed.
            SimulatedBuildingPlacement attempted = hut.record().attemptedPlacement();
            StructureAttemptDebugPacket packet = PacketLoop.lastSent(StructureAttemptDebugPacket.class, StructureAttemptDebugPacket::decode);
            assertTrue(packet.isEnabled());
            // AttemptBounds takes min and max x, then z, then y, in that order.
            assertTrue(packet.attempts().contains(new StructureAttemptDebugPacket.AttemptBounds(attempted.minPos().getX(), attempted.maxPos().getX(),
                    attempted.minPos().getZ(), attempted.maxPos().getZ(), attempted.minPos().getY(), attempted.maxPos().getY())));
        }
    }
}
