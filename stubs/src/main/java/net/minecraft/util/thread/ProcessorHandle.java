// Stand-in for Minecraft 1.21.1 net.minecraft.util.thread.ProcessorHandle: only what this mod calls.
package net.minecraft.util.thread;

/**
 * This is an empty class here; Minecraft's is an interface for posting tasks.
 */
public class ProcessorHandle<T> {
}
