// Stand-in for NeoForge 21.1 net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: only what this mod calls.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
