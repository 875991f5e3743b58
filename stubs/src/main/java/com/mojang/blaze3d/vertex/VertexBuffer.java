// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.vertex.VertexBuffer: only what this mod calls.
package com.mojang.blaze3d.vertex;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Keeps the format of the last upload; nothing reaches a GPU.
 */
public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    @Nullable
    private VertexFormat format;
    private int indexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void upload(MeshData meshData) {
        if (this.closed) {
            meshData.close();
            return;
        }
        this.format = meshData.drawState().format();
        this.indexCount = meshData.drawState().indexCount();
        meshData.close();
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void draw() {
    }

    /**
     * This draws nothing here; the game binds the shader and issues the draw call.
     */
    public void drawWithShader(Matrix4f modelViewMatrix, Matrix4f projectionMatrix, @Nullable ShaderInstance shader) {
    }

    @Nullable
    public VertexFormat getFormat() {
        return this.format;
    }

    public boolean isInvalid() {
        return this.closed;
    }

    @Override
    public void close() {
        this.closed = true;
        this.format = null;
        this.indexCount = 0;
    }

    public enum Usage {
        STATIC,
        DYNAMIC
    }
}
