// Stand-in for NeoForge 21.1 net.neoforged.fml.event.IModBusEvent: only what this mod calls.
package net.neoforged.fml.event;

/** Marks the events that are posted on a mod's own bus rather than the game bus. */
public interface IModBusEvent {
}
