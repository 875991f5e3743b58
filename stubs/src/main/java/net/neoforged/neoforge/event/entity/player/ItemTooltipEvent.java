// Stand-in for NeoForge 21.1 net.neoforged.neoforge.event.entity.player.ItemTooltipEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemTooltipEvent {
}
