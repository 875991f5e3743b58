// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.BannerItem: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BannerItem extends BlockItem {
    private final DyeColor color;

    public BannerItem(Block block, DyeColor color, Item.Properties properties) {
        super(block, properties);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
