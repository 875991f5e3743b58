// Stand-in for Minecraft 1.21.1 net.minecraft.stats.Stats: only what this mod calls.
package net.minecraft.stats;

public class Stats {
}
