// Stand-in for NeoForge 21.1 net.neoforged.neoforge.client.event.ClientTickEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
}
