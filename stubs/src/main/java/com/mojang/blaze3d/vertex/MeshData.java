// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.vertex.MeshData: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(DrawState drawState) {
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return this.drawState;
    }

    /**
     * Frees nothing, while the game releases the mesh's buffers here.
     */
    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode) {
    }
}
