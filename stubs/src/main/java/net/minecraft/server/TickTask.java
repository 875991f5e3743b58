// Stand-in for Minecraft 1.21.1 net.minecraft.server.TickTask: only what this mod calls.
package net.minecraft.server;

/** A task for the server thread, stamped with the tick it was queued in. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
