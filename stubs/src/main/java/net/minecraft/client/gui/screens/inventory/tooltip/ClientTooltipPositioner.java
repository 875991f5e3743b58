// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner: only what this mod calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2ic;

public interface ClientTooltipPositioner {
    Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight);
}
