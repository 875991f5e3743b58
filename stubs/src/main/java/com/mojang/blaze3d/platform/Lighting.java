// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.platform.Lighting: only what this mod calls.
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

/**
 * Sets up no light: nothing is drawn.
 */
public class Lighting {
    public static void setupNetherLevel(Matrix4f matrix) {
    }

    /**
     * These are empty here, so no light is set up; the game sets the shader light directions.
     */
    public static void setupLevel(Matrix4f matrix) {
    }

    public static void setupForFlatItems() {
    }

    public static void setupFor3DItems() {
    }

    public static void setupForEntityInInventory() {
    }
}
