// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.narration.NarratableEntry: only what this mod calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry extends NarrationSupplier {
    NarratableEntry.NarrationPriority narrationPriority();

    default boolean isActive() {
        return true;
    }

    enum NarrationPriority {
        NONE,
        HOVERED,
        FOCUSED;

        public boolean isTerminal() {
            return this == FOCUSED;
        }
    }
}
