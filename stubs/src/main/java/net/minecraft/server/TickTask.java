// Stand-in for Minecraft 1.21.1 net.minecraft.server.TickTask: only what this mod calls.
package net.minecraft.server;

public class TickTask {
}
