// Stand-in for Minecraft 1.21.1 net.minecraft.world.ticks.ProtoChunkTicks: only what this mod calls.
package net.minecraft.world.ticks;

/** Scheduled ticks of a chunk being generated; the stand-in schedules none. */
public class ProtoChunkTicks<T> {
    public ProtoChunkTicks() {
    }

    public int count() { return 0; }
}
