// Stand-in for Minecraft 1.21.1 net.minecraft.client.multiplayer.ServerData: only what this mod calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    /**
     * The type is dropped; the game keeps it.
     */
    public ServerData(String name, String ip, ServerData.Type type) {
        this.name = name;
        this.ip = ip;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
