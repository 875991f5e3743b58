// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.vertex.Tesselator: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static Tesselator instance = new Tesselator();
    private final ByteBufferBuilder buffer;

    public Tesselator(int capacity) {
        this.buffer = new ByteBufferBuilder(capacity);
    }

    public Tesselator() {
        this(786432);
    }

    /**
     * Replaces any existing instance, while the game throws if one is already initialised.
     */
    public static void init() {
        instance = new Tesselator();
    }

    public static Tesselator getInstance() {
        return instance;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(this.buffer, mode, format);
    }

    public void clear() {
        this.buffer.clear();
    }
}
