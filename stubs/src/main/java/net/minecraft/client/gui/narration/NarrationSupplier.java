// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.narration.NarrationSupplier: only what this mod calls.
package net.minecraft.client.gui.narration;

public interface NarrationSupplier {
    void updateNarration(NarrationElementOutput narrationElementOutput);
}
