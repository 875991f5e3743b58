// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ThreadedLevelLightEngine: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The server's light engine: the Level's plain light, with nothing to schedule. */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(LightChunkGetter chunkSource) {
        super(chunkSource, true, true);
    }

    public enum TaskType {
        PRE_UPDATE,
        POST_UPDATE
    }

    /**
     * Empty here; Minecraft's schedules queued light tasks.
     */
    public void tryScheduleUpdate() {
    }

    /** The stand-in's light needs no work queue: a task runs at once. */
    private void addTask(int chunkX, int chunkZ, TaskType type, Runnable task) {
        task.run();
    }
}
