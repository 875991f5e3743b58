/*
 * Drives this mod's per-world managers from NeoForge's post-level-tick event, once per server
 * level per game tick. onWorldTick advances the level's own WorldTickCounter, then calls each
 * manager in a fixed sequence. It passes the new count to the managers that schedule by tick.
 */
package minelio.hundred_years_war.main.handler;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import minelio.hundred_years_war.main.chunk.ChunkLoadTestManager;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.chunk.cursor.ChunkCursorManager;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.generation.StructureGenManager;
import minelio.hundred_years_war.main.generation.materialization.StructureMaterializationManager;
import minelio.hundred_years_war.main.recruitment.RecruitmentOrderManager;
import minelio.hundred_years_war.main.road.RoadNetworkManager;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.template.BuildingActionTaskManager;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.WorldTickCounter;

public class WorldTickHandler {
    public static void register() {
        // Each call adds another listener, so registering twice would run every manager twice per
        // tick.
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, WorldTickHandler::onWorldTick);
    }

    /**
     * Each world keeps its own counter and advances it once at the end of that world's tick; that
     * world's managers then run, the task managers on the counter's count.
     */
    private static void onWorldTick(LevelTickEvent.Post event) {
        // Client levels fire the same event and are ignored.
        if (!(event.getLevel() instanceof ServerLevel world)) {
            return;
        }
        WorldTickCounter counter = WorldTickCounter.get(world);
        counter.tick();
        // The count is read after tick(), so every manager on this tick sees the same advanced
        // value.
        long currentTick = counter.getTotalWorldTicks();

        // Chunk tickets first, then generation (which schedules cursors), then the building tasks.
        HywChunkManager chunkManager = HywChunkManager.get(world);
        chunkManager.tickGenerationRegionTickets();
        chunkManager.tickTrackedChunks();
        StructureGenManager.get(world).tick(world);
        ChunkLoadTestManager.get(world).tick(world);
        StructureMaterializationManager.get(world).tick(world);
        BuildingTaskManager.get(world).tick(world, currentTick);
        BuildingActionTaskManager actionTaskManager = BuildingActionTaskManager.get(world);
        // Action tasks run before the damage checks, both with the same tick value.
        actionTaskManager.tick(world, currentTick);
        actionTaskManager.tickDamageChecks(world, currentTick);
        RoadNetworkManager.get(world).tick(world, currentTick);
        RecruitmentOrderManager.get(world).tick(world, currentTick);
        // These two are called statically with the level rather than through a per-level instance.
        SupplyManager.tick(world);
        GroupPathingManager.tickWorld(world);
        ChunkVisibilityManager.get(world).tickPlayerProjections();
        FreecamViewTracker.tick(world);
        // Cursors submit what the generation above scheduled for this game tick.
        ChunkCursorManager.tickWorld(world);
    }
}
