// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.MultiBufferSource: only what this mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
