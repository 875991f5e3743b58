// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.blending.Blender: only what this mod calls.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    protected Blender() {
    }

    public static Blender empty() { return EMPTY; }
}
