// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.MultiBufferSource: only what this mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return immediateWithBuffers(new java.util.LinkedHashMap<>(), sharedBuffer);
    }

    static BufferSource immediateWithBuffers(Map<RenderType, ByteBufferBuilder> fixedBuffers, ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    VertexConsumer getBuffer(RenderType renderType);

    /**
     * Hands out one builder per render type and ends (releases) them on endBatch; nothing is
     * drawn.
     */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, Map<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Several types may hold builders on the shared buffer at once; Minecraft ends the
            // previous shared-buffer batch before starting another type on it.
            return this.startedBuilders.computeIfAbsent(renderType,
                    type -> new BufferBuilder(this.fixedBuffers.getOrDefault(type, this.sharedBuffer), type.mode(), type.format()));
        }

        /**
         * Ends every started builder; Minecraft ends only the last shared-buffer batch.
         */
        public void endLastBatch() {
            this.endBatch();
        }

        public void endBatch() {
            for (RenderType renderType : java.util.List.copyOf(this.startedBuilders.keySet())) {
                this.endBatch(renderType);
            }
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = this.startedBuilders.remove(renderType);
            if (builder != null) {
                MeshData meshData = builder.build();
                if (meshData != null) {
                    meshData.close();
                }
            }
        }
    }
}
