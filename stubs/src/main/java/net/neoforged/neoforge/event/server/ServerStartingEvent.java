// Stand-in for NeoForge 21.1 net.neoforged.neoforge.event.server.ServerStartingEvent: only what this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartingEvent {
}
