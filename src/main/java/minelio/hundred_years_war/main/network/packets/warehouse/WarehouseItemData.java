/*
 * Holds one kind of warehouse item for network transfer: a private one-count copy of the stack
 * plus its real count, written as an item followed by a VarInt.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;

/**
 * 仓库物品数据 - 用于网络传输
 */
 public class WarehouseItemData {
    private final ItemStack itemType;
    private final int actualCount;

    public WarehouseItemData(ItemStack itemType, int actualCount) {
        // Copying before the count is reset leaves the caller's stack unchanged.
        this.itemType = itemType.copy();
        this.itemType.setCount(1); // 物品类型只需要count为1
        this.actualCount = actualCount;
    }

    public ItemStack getDisplayStack() {
        ItemStack display = itemType.copy();
        // For example, an actual count of 150 shows as 64, and a count of 10 shows as 10.
        display.setCount(Math.min(actualCount, 64)); // 显示时最多64个
        return display;
    }

    public ItemStack getItemType() {
        // Returns a copy, so callers cannot change the stored one-count stack.
        return itemType.copy();
    }

    public int getActualCount() {
        return actualCount;
    }

    public void encode(FriendlyByteBuf buffer) {
        LegacyItemStackBuffer.writeItem(buffer, itemType);
        buffer.writeVarInt(actualCount);
    }

    public static WarehouseItemData decode(FriendlyByteBuf buffer) {
        ItemStack itemType = LegacyItemStackBuffer.readItem(buffer);
        int actualCount = buffer.readVarInt();
        return new WarehouseItemData(itemType, actualCount);
    }
}
