// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.item.ItemProperties: only what this mod calls.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
