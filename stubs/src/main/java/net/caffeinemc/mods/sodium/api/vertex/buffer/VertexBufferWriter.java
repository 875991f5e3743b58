// Stand-in for the Sodium mod net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter: only what this mod calls.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

public interface VertexBufferWriter {
}
