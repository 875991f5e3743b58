// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.block.model.BakedQuad: only what this mod calls.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
