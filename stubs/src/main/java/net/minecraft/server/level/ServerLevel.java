// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ServerLevel: only what this mod calls.
package net.minecraft.server.level;

public class ServerLevel {
}
