// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.blockentity.BlockEntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T> {
}
