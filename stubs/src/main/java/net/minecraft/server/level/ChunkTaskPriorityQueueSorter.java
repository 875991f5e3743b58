// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ChunkTaskPriorityQueueSorter: only what this mod calls.
package net.minecraft.server.level;

/** Orders chunk tasks; only its message types are named by this mod. */
public class ChunkTaskPriorityQueueSorter {
    public static final class Message<T> {
        final T task;
        final long pos;

        Message(T task, long pos) {
            this.task = task;
            this.pos = pos;
        }
    }

    public static final class Release {
        final Runnable task;
        final long pos;
        final boolean clearQueue;

        Release(Runnable task, long pos, boolean clearQueue) {
            this.task = task;
            this.pos = pos;
            this.clearQueue = clearQueue;
        }
    }
}
