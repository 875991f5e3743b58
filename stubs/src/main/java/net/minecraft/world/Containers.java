// Stand-in for Minecraft 1.21.1 net.minecraft.world.Containers: only what this mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /**
     * Drops the stack into the world at the position; the stand-in has no item entities, so the
     * stack is only emptied, as it would be once handed to the dropped entity.
     */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        stack.setCount(0);
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        dropContents(level, pos.getX(), pos.getY(), pos.getZ(), container);
    }

    public static void dropContents(Level level, double x, double y, double z, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, x, y, z, container.getItem(i));
        }
    }
}
