// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner: only what this mod calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

public interface ClientTooltipPositioner {
}
