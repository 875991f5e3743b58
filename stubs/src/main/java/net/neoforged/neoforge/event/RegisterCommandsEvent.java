// Stand-in for NeoForge 21.1 net.neoforged.neoforge.event.RegisterCommandsEvent: only what this mod calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
