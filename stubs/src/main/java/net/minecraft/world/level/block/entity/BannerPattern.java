// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.entity.BannerPattern: only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;

public record BannerPattern(ResourceLocation assetId, String translationKey) {
}
