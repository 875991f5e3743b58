// Stand-in for Minecraft 1.21.1 net.minecraft.client.server.IntegratedServer: only what this mod calls.
package net.minecraft.client.server;

public class IntegratedServer {
    public boolean isPublished() {
        // Always false; Minecraft's is true once opened to LAN.
        return false;
    }
}
