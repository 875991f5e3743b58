// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.narration.NarratedElementType: only what this mod calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
