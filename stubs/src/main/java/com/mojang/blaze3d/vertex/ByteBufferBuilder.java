// Stand-in for Minecraft 1.21.1 com.mojang.blaze3d.vertex.ByteBufferBuilder: only what this mod calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    /**
     * No memory is reserved here; the game allocates the capacity natively.
     */
    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return this.capacity;
    }

    public void clear() {
    }

    public void discard() {
    }

    @Override
    public void close() {
    }
}
