// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.entity.layers.ItemInHandLayer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class ItemInHandLayer {
}
