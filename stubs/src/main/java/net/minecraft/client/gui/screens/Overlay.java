// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.screens.Overlay: only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
