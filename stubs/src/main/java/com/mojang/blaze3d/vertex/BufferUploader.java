// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.vertex.BufferUploader: only what this mod calls.
package com.mojang.blaze3d.vertex;

/**
 * Nothing is uploaded or drawn; the mesh is released.
 */
public class BufferUploader {
    public static void reset() {
    }

    public static void invalidate() {
    }

    /**
     * This only closes the mesh; the game also uploads and draws it.
     */
    public static void drawWithShader(MeshData meshData) {
        meshData.close();
    }

    public static void draw(MeshData meshData) {
        meshData.close();
    }
}
