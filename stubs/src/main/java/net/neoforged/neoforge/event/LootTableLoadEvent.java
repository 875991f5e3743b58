// Stand-in for NeoForge 21.1 net.neoforged.neoforge.event.LootTableLoadEvent: only what this mod calls.
package net.neoforged.neoforge.event;

public class LootTableLoadEvent {
}
