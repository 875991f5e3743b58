// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.armortrim.TrimMaterial: only what this mod calls.
package net.minecraft.world.item.armortrim;

public record TrimMaterial(String assetName) {
}
