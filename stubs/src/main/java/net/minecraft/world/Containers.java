// Stand-in for Minecraft 1.21.1 net.minecraft.world.Containers: only what this mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** Drops the stack into the level at the position as an item entity; the stack is emptied. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (!stack.isEmpty()) {
            // This makes one entity at the exact point; Minecraft splits the stack and scatters
            // the pieces at random.
            level.addFreshEntity(new ItemEntity(level, x, y, z, stack.split(stack.getCount())));
        }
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
