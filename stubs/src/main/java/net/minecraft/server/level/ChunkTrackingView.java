// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ChunkTrackingView: only what this mod calls.
package net.minecraft.server.level;

public class ChunkTrackingView {
}
