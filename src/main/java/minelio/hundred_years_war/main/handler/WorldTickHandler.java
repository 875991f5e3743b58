package minelio.hundred_years_war.main.handler;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import minelio.hundred_years_war.main.utils.WorldTickCounter;

public class WorldTickHandler {
    public static void register() {
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, WorldTickHandler::onWorldTick);
    }

    /**
     * Each world keeps its own counter and advances it once at the end of that world's tick.
     */
    private static void onWorldTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel world)) {
            return;
        }
        WorldTickCounter counter = WorldTickCounter.get(world);
        counter.tick();
    }
}
