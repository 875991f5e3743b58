// Stand-in for Minecraft 1.21.1 net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer<T, U, V> {
}
