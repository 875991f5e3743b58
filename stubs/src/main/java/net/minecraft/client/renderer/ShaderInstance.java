// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.ShaderInstance: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;

    public ShaderInstance(String name, VertexFormat vertexFormat) {
        this.name = name;
        this.vertexFormat = vertexFormat;
    }

    public String getName() {
        return this.name;
    }

    public VertexFormat getVertexFormat() {
        return this.vertexFormat;
    }

    /**
     * Does nothing here; the game's binds the program and uploads uniforms.
     */
    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
