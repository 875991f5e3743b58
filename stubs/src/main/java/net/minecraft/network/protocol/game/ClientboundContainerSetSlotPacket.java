// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final int slot;
    private final ItemStack itemStack;

    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slot = slot;
        // The stack is stored as given, not copied as the game's packet does.
        this.itemStack = itemStack;
    }

    public int getContainerId() {
        return containerId;
    }

    public int getStateId() {
        return stateId;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return itemStack;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
    }
}
