// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.narration.NarrationElementOutput: only what this mod calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);

    default void add(NarratedElementType type, Component... contents) {
        for (Component content : contents) {
            this.add(type, content);
        }
    }

    NarrationElementOutput nest();
}
