// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.block.BannerBlock: only what this mod calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class BannerBlock extends Block {
    private static final Map<DyeColor, Block> BY_COLOR = new EnumMap<>(DyeColor.class);
    private final DyeColor color;

    public BannerBlock(DyeColor color, BlockBehaviour.Properties properties) {
        super(properties);
        this.color = color;
        BY_COLOR.put(color, this);
    }

    public DyeColor getColor() { return color; }

    /**
     * Unbuilt colours give white; Minecraft maps each colour to its own banner.
     */
    public static Block byColor(DyeColor color) { return BY_COLOR.getOrDefault(color, Blocks.WHITE_BANNER); }
}
