// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.armortrim.TrimPattern: only what this mod calls.
package net.minecraft.world.item.armortrim;

import net.minecraft.resources.ResourceLocation;

public record TrimPattern(ResourceLocation assetId, boolean decal) {
}
