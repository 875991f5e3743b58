// Stand-in for Minecraft 1.21.1 net.minecraft.world.ticks.ProtoChunkTicks: only what this mod calls.
package net.minecraft.world.ticks;

public class ProtoChunkTicks {
}
