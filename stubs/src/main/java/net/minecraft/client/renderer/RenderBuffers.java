// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.RenderBuffers: only what this mod calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
}
