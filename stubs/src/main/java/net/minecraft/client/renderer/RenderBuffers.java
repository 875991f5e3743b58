// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.RenderBuffers: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    /**
     * One shared builder only; the game's also keeps fixed per-type buffers.
     */
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786432));
    private final MultiBufferSource.BufferSource crumblingBufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(1536));

    public RenderBuffers() {
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return this.bufferSource;
    }

    public MultiBufferSource.BufferSource crumblingBufferSource() {
        return this.crumblingBufferSource;
    }
}
