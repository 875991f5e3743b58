package minelio.hundred_years_war.handler;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3218;

import minelio.hundred_years_war.utils.WorldTickCounter;

public class WorldTickHandler {
    public static void register() {
        ServerTickEvents.END_WORLD_TICK.register(WorldTickHandler::onWorldTick);
    }

    /**
     * Each world keeps its own counter and advances it once at the end of that world's tick.
     */
    private static void onWorldTick(class_3218 world) {
        WorldTickCounter counter = WorldTickCounter.get(world);
        counter.tick();
    }
}
