/*
 * Menu for a spawn point block that has no slots and holds only the block position and the player
 * who opened it. On the server the constructor receives the position directly. On the client the
 * menu type's factory reads the position from the open packet's buffer and parks it in a static
 * field, and the two-argument factory takes and clears it, falling back to BlockPos.ZERO. The
 * block entity is looked up again on every call rather than stored, so access and validity follow
 * the world's current state.
 */
package minelio.hundred_years_war.main.spawn;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

public class SpawnPointScreenHandler extends AbstractContainerMenu {
    /**
     * The method reference resolves to the three-argument overload, which receives the open
     * packet's buffer.
     */
    public static final MenuType<SpawnPointScreenHandler> TYPE = IMenuTypeExtension.create(SpawnPointScreenHandler::clientCreate);

    /**
     * Static handoff slot shared by all instances: setClientBlockPos fills it and clientCreate
     * reads it once, then clears it.
     */
    private static BlockPos clientPos = null;

    private final Player player;
    private final BlockPos blockPos;

    public SpawnPointScreenHandler(int syncId, Inventory inventory, Player player, BlockPos pos) {
        super(TYPE, syncId);
        this.player = player;
        this.blockPos = pos;
    }

    public static void setClientBlockPos(BlockPos pos) {
        clientPos = pos;
    }

    public static SpawnPointScreenHandler clientCreate(int syncId, Inventory inventory) {
        BlockPos pos = clientPos;
        // Clearing it means a later open that supplies no position falls back to BlockPos.ZERO
        // instead of reusing the previous block.
        clientPos = null;
        return new SpawnPointScreenHandler(syncId, inventory, inventory.player, pos != null ? pos : BlockPos.ZERO);
    }

    public static SpawnPointScreenHandler clientCreate(int syncId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // With a null buffer the read is skipped, so any position set earlier through
        // setClientBlockPos is used.
        if (buf != null) {
            setClientBlockPos(buf.readBlockPos());
        }
        return clientCreate(syncId, inventory);
    }

    public SpawnPointBlockEntity getBlockEntity() {
        if (player == null || player.level() == null) {
            return null;
        }
        // Returns null if the block was broken or replaced by something other than a spawn point.
        BlockEntity be = player.level().getBlockEntity(blockPos);
        return be instanceof SpawnPointBlockEntity spawnPoint ? spawnPoint : null;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public boolean stillValid(Player player) {
        if (player.isRemoved() || player.level() == null) {
            return false;
        }
        // 64.0 is a squared distance, so the limit is 8 blocks from the block centre; a player
        // exactly 8 blocks away along x gives 64, which still passes.
        BlockEntity current = player.level().getBlockEntity(blockPos);
        return current instanceof SpawnPointBlockEntity
                && player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to move, and returning EMPTY ends the shift-click loop.
        return ItemStack.EMPTY;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
    }
}
