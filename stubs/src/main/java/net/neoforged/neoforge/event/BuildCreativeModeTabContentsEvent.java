// Stand-in for NeoForge 21.1 net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent: only what this mod calls.
package net.neoforged.neoforge.event;

public class BuildCreativeModeTabContentsEvent {
}
