// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.entity.layers.CustomHeadLayer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class CustomHeadLayer {
}
