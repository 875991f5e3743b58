// Stand-in for Minecraft 1.21.1 net.minecraft.client.multiplayer.ClientLevel: only what this mod calls.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
