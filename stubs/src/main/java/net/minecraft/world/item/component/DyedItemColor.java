// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.component.DyedItemColor: only what this mod calls.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    /**
     * Lacks the full alpha byte of Minecraft's value (0xFFA06540).
     */
    public static final int LEATHER_COLOR = 0xA06540;

    /** The dye colour of the stack, or the given default when it is not dyed. */
    public static int getOrDefault(ItemStack stack, int defaultValue) {
        DyedItemColor color = stack.get(DataComponents.DYED_COLOR);
        return color != null ? 0xFF000000 | color.rgb() : defaultValue;
    }
}
