// Stand-in for NeoForge 21.1 net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: only what this mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
