/*
 * Sends a warehouse's contents and its sort setting from the server to a client. Each entry is a
 * WarehouseItemData holding a one-count item and its real count, so totals above a stack's limit
 * survive the trip. fromItemStacks builds the packet from plain stacks with the default
 * name-ascending sort. encode and decode handle the position, capacities, sort fields and then the
 * entries in one fixed order. handle queues a client-only call that passes the packet on to
 * ClientPacketHandler.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * 仓库数据同步数据包 - 发送仓库数据及排序设置
 */
public class WarehouseDataSyncPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "warehouse_data_sync");

    private final BlockPos blockPos;
    private final List<WarehouseItemData> items;
    private final int totalCapacity;
    private final int usedCapacity;
    /**
     * Sort key as text; the shorter constructor fills it with "NAME".
     */
    private final String sortType;
    private final boolean sortAscending;

    public WarehouseDataSyncPacket(BlockPos blockPos, List<WarehouseItemData> items, int totalCapacity, int usedCapacity, String sortType, boolean sortAscending) {
        this.blockPos = blockPos;
        this.items = items;
        this.totalCapacity = totalCapacity;
        this.usedCapacity = usedCapacity;
        this.sortType = sortType;
        this.sortAscending = sortAscending;
    }

    // 默认按名称升序排序的构造函数
    public WarehouseDataSyncPacket(BlockPos blockPos, List<WarehouseItemData> items, int totalCapacity, int usedCapacity) {
        this(blockPos, items, totalCapacity, usedCapacity, "NAME", true);
    }

    // 从ItemStack列表创建数据包的便利方法
    public static WarehouseDataSyncPacket fromItemStacks(BlockPos blockPos, List<ItemStack> itemStacks, int totalCapacity, int usedCapacity) {
        List<WarehouseItemData> itemDataList = new ArrayList<>();
        for (ItemStack stack : itemStacks) {
            // One entry per input stack with that stack's count; two stacks of the same item stay
            // two separate entries, since nothing is merged here.
            itemDataList.add(new WarehouseItemData(stack, stack.getCount()));
        }
        return new WarehouseDataSyncPacket(blockPos, itemDataList, totalCapacity, usedCapacity);
    }

    public static void encode(WarehouseDataSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.blockPos);
        buffer.writeInt(packet.totalCapacity);
        buffer.writeInt(packet.usedCapacity);
        buffer.writeUtf(packet.sortType);
        buffer.writeBoolean(packet.sortAscending);
        // The entry count is a plain int written just before the entries, and decode reads it at
        // the same point to know how many entries follow.
        buffer.writeInt(packet.items.size());
        
        for (WarehouseItemData item : packet.items) {
            item.encode(buffer);
        }
    }

    public static WarehouseDataSyncPacket decode(FriendlyByteBuf buffer) {
        BlockPos blockPos = buffer.readBlockPos();
        int totalCapacity = buffer.readInt();
        int usedCapacity = buffer.readInt();
        String sortType = buffer.readUtf();
        boolean sortAscending = buffer.readBoolean();
        int itemCount = buffer.readInt();
        
        List<WarehouseItemData> items = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            items.add(WarehouseItemData.decode(buffer));
        }
        
        return new WarehouseDataSyncPacket(blockPos, items, totalCapacity, usedCapacity, sortType, sortAscending);
    }

    // Getter方法
    public BlockPos getBlockPos() {
        return blockPos;
    }
    
    public List<WarehouseItemData> getItemData() {
        return items;
    }
    
    /**
     * Builds fresh stacks whose count is each entry's full real count with no cap: an entry of 300
     * gives a stack of count 300, unlike WarehouseItemData.getDisplayStack, which caps at 64.
     */
    public List<ItemStack> getDisplayItems() {
        List<ItemStack> displayItems = new ArrayList<>();
        for (WarehouseItemData data : items) {
            ItemStack display = data.getItemType();
            display.setCount(data.getActualCount());
            displayItems.add(display);
        }
        return displayItems;
    }
    
    public int getTotalCapacity() {
        return totalCapacity;
    }
    
    public int getUsedCapacity() {
        return usedCapacity;
    }
    
    public String getSortType() {
        return sortType;
    }
    
    public boolean isSortAscending() {
        return sortAscending;
    }

    public static void handlePacket(WarehouseDataSyncPacket packet) {
        ClientPacketHandler.onWarehouseDataSync(packet);
    }

    public void handle(Supplier<PacketContext> context) {
        // The work is queued and the flag set at once; handlePacket, and with it
        // ClientPacketHandler, is reached only through the Dist.CLIENT-gated executor call.
        context.get().enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> WarehouseDataSyncPacket.handlePacket(this)));
        context.get().setPacketHandled(true);
    }
}
