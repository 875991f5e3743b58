// Stand-in for Minecraft 1.21.1 net.minecraft.client.DeltaTracker: only what this mod calls.
package net.minecraft.client;

public class DeltaTracker {
}
