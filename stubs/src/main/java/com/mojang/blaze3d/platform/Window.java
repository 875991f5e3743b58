// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.platform.Window: only what this mod calls.
package com.mojang.blaze3d.platform;

/**
 * A window of fixed size that is never shown; the size and gui scale are stored and read back.
 */
public class Window {
    private long window;
    private int width = 854;
    private int height = 480;
    private double guiScale = 1.0D;

    public Window() {
    }

    /**
     * Always 0 here, because no window is created; the game returns the GLFW window handle.
     */
    public long getWindow() {
        return this.window;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getScreenWidth() {
        return this.width;
    }

    public int getScreenHeight() {
        return this.height;
    }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public double getGuiScale() {
        return this.guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        int scaled = (int) (this.width / this.guiScale);
        return this.width / this.guiScale > scaled ? scaled + 1 : scaled;
    }

    public int getGuiScaledHeight() {
        int scaled = (int) (this.height / this.guiScale);
        return this.height / this.guiScale > scaled ? scaled + 1 : scaled;
    }
}
