// Stand-in for Minecraft 1.21.1 net.minecraft.client.KeyboardHandler: only what this mod calls.
package net.minecraft.client;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * Does nothing here; Minecraft routes key events to screens and key mappings.
     */
    public void keyPress(long windowPointer, int key, int scanCode, int action, int modifiers) {
    }

    public void charTyped(long windowPointer, int codePoint, int modifiers) {
    }

    public String getClipboard() {
        return this.clipboard;
    }

    public void setClipboard(String clipboard) {
        this.clipboard = clipboard;
    }
}
