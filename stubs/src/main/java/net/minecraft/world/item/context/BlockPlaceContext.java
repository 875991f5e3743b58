// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.context.BlockPlaceContext: only what this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * getClickedPos never shifts to the clicked face's neighbour, as Minecraft's does for
 * unreplaceable blocks.
 */
public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack,
                             BlockPos clickedPos, Direction clickedFace, Direction horizontalDirection) {
        super(level, player, hand, itemStack, clickedPos, clickedFace, horizontalDirection);
    }

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                context.getClickedPos(), context.getClickedFace(), context.getHorizontalDirection());
    }
}
