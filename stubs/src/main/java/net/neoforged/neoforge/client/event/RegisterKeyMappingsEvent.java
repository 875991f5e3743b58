// Stand-in for NeoForge 21.1 net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent {
}
