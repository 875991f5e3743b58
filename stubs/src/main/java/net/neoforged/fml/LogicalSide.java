// Stand-in for NeoForge 21.1 net.neoforged.fml.LogicalSide: only what this mod calls.
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isServer() {
        return !isClient();
    }

    public boolean isClient() {
        return this == CLIENT;
    }
}
