// Stand-in for Minecraft 1.21.1 net.minecraft.util.profiling.ProfilerFiller: only what this mod calls.
package net.minecraft.util.profiling;

/**
 * This is an empty class here; Minecraft's is an interface with profiling methods.
 */
public class ProfilerFiller {
}
