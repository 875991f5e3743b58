// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.context.UseOnContext: only what this mod calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class UseOnContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private final BlockPos clickedPos;
    private final Direction clickedFace;
    private final Direction horizontalDirection;

    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack,
                        BlockPos clickedPos, Direction clickedFace, Direction horizontalDirection) {
        this.level = level;
        this.player = player;
        this.hand = hand;
        this.itemStack = itemStack;
        this.clickedPos = clickedPos;
        this.clickedFace = clickedFace;
        this.horizontalDirection = horizontalDirection;
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemInHand() {
        return itemStack;
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }

    public Direction getClickedFace() {
        return clickedFace;
    }

    /** The direction the player faces, on the horizontal plane. */
    public Direction getHorizontalDirection() {
        // This returns whatever direction was passed in, while Minecraft's takes it from the
        // player's facing and gives NORTH when there is no player.
        return horizontalDirection;
    }
}
