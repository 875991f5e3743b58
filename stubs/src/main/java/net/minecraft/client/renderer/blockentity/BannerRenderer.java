// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.blockentity.BannerRenderer: only what this mod calls.
package net.minecraft.client.renderer.blockentity;

public class BannerRenderer {
}
