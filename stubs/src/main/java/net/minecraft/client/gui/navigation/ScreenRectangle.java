// Stand-in for Minecraft 1.21.1 net.minecraft.client.gui.navigation.ScreenRectangle: only what this mod calls.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
    private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);

    public static ScreenRectangle empty() {
        return EMPTY;
    }

    public int right() {
        return this.left + this.width;
    }

    public int bottom() {
        return this.top + this.height;
    }

    public boolean containsPoint(int x, int y) {
        return x >= this.left && x < this.right() && y >= this.top && y < this.bottom();
    }

    public boolean overlaps(ScreenRectangle other) {
        return this.left < other.right() && other.left < this.right() && this.top < other.bottom() && other.top < this.bottom();
    }
}
