// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter: only what this mod calls.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {
    static VertexBufferWriter of(VertexConsumer consumer) {
        if (consumer instanceof VertexBufferWriter writer && writer.canUseIntrinsics()) {
            return writer;
        }
        throw new IllegalArgumentException("Not supported: " + consumer.getClass().getName());
    }

    static VertexBufferWriter tryOf(VertexConsumer consumer) {
        if (consumer instanceof VertexBufferWriter writer && writer.canUseIntrinsics()) {
            return writer;
        }
        return null;
    }

    void push(MemoryStack stack, long pointer, int count, VertexFormat format);

    default boolean canUseIntrinsics() {
        return true;
    }
}
