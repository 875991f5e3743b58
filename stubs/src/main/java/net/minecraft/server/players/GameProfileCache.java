// Stand-in for Minecraft 1.21.1 net.minecraft.server.players.GameProfileCache: only what this mod calls.
package net.minecraft.server.players;

public class GameProfileCache {
}
