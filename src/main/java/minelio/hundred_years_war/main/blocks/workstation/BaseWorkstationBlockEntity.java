package minelio.hundred_years_war.main.blocks.workstation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Base of every workstation block entity: a workstation is worked by an NPC that calls
 * triggerWork while it stands at the station; with the activated flag set the station also works
 * on its own timer in its server tick. It is its own MenuProvider, and its full save data is what
 * clients receive, so syncToClient pushes every change to the open screens and renderers.
 */
public abstract class BaseWorkstationBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Whether the workstation runs its own work timer in serverTick. Off by default: the worker
     * NPCs drive the stations through triggerWork.
     */
    protected boolean activated = false;

    public BaseWorkstationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Runs one work cycle; called by the worker NPC standing at the workstation.
     */
    public abstract void triggerWork();

    public boolean isActivated() {
        return activated;
    }

    /**
     * Saves and pushes the flag at once, so an open screen shows the new state without reopening.
     */
    public void setActivated(boolean activated) {
        this.activated = activated;
        setChanged();
        syncToClient();
    }

    /**
     * Marks the block entity changed and, on the server, sends a block update so clients get the
     * new update tag. Does nothing on the client or before the level is set.
     */
    public void syncToClient() {
        // On the client, or before the level is set, nothing is sent.
        if (level != null && !level.isClientSide) {
            setChanged();
            // Old and new state are the same; the call only makes tracking clients receive this
            // block entity's update packet.
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * A menu on the workstation stays open while the block entity is in place and the player is
     * within reach of it.
     */
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("activated", activated);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without the key reads as false, so such a station loads deactivated.
        activated = tag.getBoolean("activated");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the full save data, so screens and renderers see ranges, flags and contents.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries getUpdateTag, which is the full save data.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
