// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.vertex.attributes.common.ColorAttribute: only what this mod calls.
package net.caffeinemc.mods.sodium.api.vertex.attributes.common;

import org.lwjgl.system.MemoryUtil;

public class ColorAttribute {
    public static void set(long pointer, int color) {
        MemoryUtil.memPutInt(pointer, color);
    }

    public static int get(long pointer) {
        return MemoryUtil.memGetInt(pointer);
    }
}
