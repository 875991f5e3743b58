// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.entity.layers.ArrowLayer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class ArrowLayer {
}
