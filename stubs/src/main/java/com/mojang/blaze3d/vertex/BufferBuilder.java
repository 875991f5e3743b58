// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.vertex.BufferBuilder: only what this mod calls.
package com.mojang.blaze3d.vertex;

import javax.annotation.Nullable;

/**
 * Counts the vertices it is given; nothing is written to memory.
 */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Nullable
    public MeshData build() {
        this.building = false;
        if (this.vertices == 0) {
            return null;
        }
        return new MeshData(new MeshData.DrawState(this.format, this.vertices, this.mode.indexCount(this.vertices), this.mode));
    }

    public MeshData buildOrThrow() {
        MeshData meshData = this.build();
        if (meshData == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return meshData;
    }

    /**
     * Counts a vertex whatever elements were set, while the game throws IllegalStateException when
     * the next vertex or build finds elements of the format missing.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!this.building) {
            throw new IllegalStateException("Not building!");
        }
        this.vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
