// Stand-in for NeoForge 21.1 net.neoforged.neoforge.event.tick.ServerTickEvent: only what this mod calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
}
