/*
 * Handles a click on the warehouse screen, sent from client to server with the clicked item as a
 * one-count stack plus its real count and the shift and right-click flags. If the cursor holds
 * anything, handlePacket deposits it. Otherwise it works out how many of the clicked item to take
 * and extracts them. The result goes onto the cursor, or on a shift-click into the warehouse
 * screen's slots, with any leftover returned to storage. Both paths end by syncing the warehouse
 * and broadcasting menu changes.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlScreenHandler;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * 仓库物品请求数据包 - 处理客户端到服务器的操作请求
 */
public class WarehouseItemRequestPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "warehouse_item_request");

    private final BlockPos blockPos;
    private final ItemStack requestItem;
    private final int actualCount;
    private final boolean shiftClick;
    private final boolean rightClick;

    /**
     * The stored stack is a one-count copy while actualCount keeps the given count, so counts
     * above the stack limit are not lost; a 200-count request is sent as a one-count item followed
     * by VarInt 200.
     */
    public WarehouseItemRequestPacket(BlockPos blockPos, ItemStack requestItem, boolean shiftClick, boolean rightClick) {
        this.blockPos = blockPos;
        this.requestItem = requestItem.copy();
        this.actualCount = requestItem.getCount(); // 保存真实数量
        this.requestItem.setCount(1);
        this.shiftClick = shiftClick;
        this.rightClick = rightClick;
    }

    public static void encode(WarehouseItemRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.blockPos);
        LegacyItemStackBuffer.writeItem(buffer, packet.requestItem);
        buffer.writeVarInt(packet.actualCount);
        buffer.writeBoolean(packet.shiftClick);
        buffer.writeBoolean(packet.rightClick);
    }

    public static WarehouseItemRequestPacket decode(FriendlyByteBuf buffer) {
        BlockPos blockPos = buffer.readBlockPos();
        ItemStack requestItem = LegacyItemStackBuffer.readItem(buffer);
        int actualCount = buffer.readVarInt();
        // Putting the real count back before calling the constructor lets the constructor read it
        // again into actualCount, so in the 200 example the rebuilt packet again holds 200.
        requestItem.setCount(actualCount);
        boolean shiftClick = buffer.readBoolean();
        boolean rightClick = buffer.readBoolean();
        return new WarehouseItemRequestPacket(blockPos, requestItem, shiftClick, rightClick);
    }

    // Getter方法
    public BlockPos getBlockPos() {
        return blockPos;
    }
    
    /**
     * Returns a new stack with the full count, leaving the stored one-count stack untouched.
     */
    public ItemStack getRequestItem() {
        ItemStack result = requestItem.copy();
        result.setCount(actualCount);
        return result;
    }
    
    public boolean isShiftClick() {
        return shiftClick;
    }
    
    public boolean isRightClick() {
        return rightClick;
    }

    public static void handlePacket(ServerPlayer player, WarehouseItemRequestPacket packet) {
        BlockEntity blockEntity = player.level().getBlockEntity(packet.blockPos);
        if (blockEntity instanceof WarehouseControlBlockEntity warehouse) {
            // 验证玩家是否可以访问仓库
            if (!warehouse.stillValid(player)) {
                return;
            }

            ItemStack requestItem = packet.getRequestItem();
            boolean isRightClick = packet.rightClick;
            boolean isShiftClick = packet.shiftClick;

            // 获取玩家光标上的物品
            ItemStack cursorStack = player.containerMenu.getCarried();
            
            // 如果玩家光标上有物品，尝试存入仓库
            if (!cursorStack.isEmpty()) {
                // A non-empty cursor makes the click a deposit whatever item was clicked and
                // whatever the click flags are.
                ItemStack remaining = warehouse.tryAddItem(cursorStack);
                player.containerMenu.setCarried(remaining);
            } else {
                // 处理物品取出逻辑
                int availableCount = warehouse.getItemCount(requestItem);
                int requestCount;

                // Right-click takes half rounded up and left-click takes everything, both capped
                // at one stack. With 7 available and a limit of 64, right gives 4 and left 7; with
                // 200 available, right gives min(100, 64) = 64 and left also 64.
                if (isRightClick) {
                    // 右键：取一半
                    requestCount = Math.min((availableCount + 1) / 2, requestItem.getMaxStackSize());
                } else {
                    // 左键：取一组或全部
                    requestCount = Math.min(availableCount, requestItem.getMaxStackSize());
                }

                // 从仓库取出物品
                ItemStack actualRequest = requestItem.copy();
                actualRequest.setCount(requestCount);
                // Only what the warehouse actually returns is handed out below; an empty result
                // leaves the player's cursor and inventory as they were.
                ItemStack extractedItems = warehouse.tryExtractItem(actualRequest);

                if (!extractedItems.isEmpty()) {
                    // The move into the range 0 to 36 is used only when the open menu is the
                    // warehouse screen handler; a shift-click with any other menu puts the items
                    // on the cursor like a normal click.
                    if (isShiftClick && player.containerMenu instanceof WarehouseControlScreenHandler warehouseHandler) {
                        // Shift+点击：移动到槽位0-36
                        warehouseHandler.moveItemStackToPublic(extractedItems, 0, 36, false);
                        if (!extractedItems.isEmpty()) {
                            // 未能移动的剩余部分放回仓库
                            warehouse.tryAddItem(extractedItems);
                        }
                    } else {
                        // 普通点击：设置到光标
                        player.containerMenu.setCarried(extractedItems);
                    }
                }
            }

            // 同步仓库数据到客户端
            warehouse.syncToClient(player);
            
            // 确保客户端光标物品同步
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Queues handlePacket for the sending player and marks the packet handled at once; a packet
     * with no sender is dropped.
     */
    public static void handle(WarehouseItemRequestPacket packet, Supplier<PacketContext> context) {
        PacketContext ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                WarehouseItemRequestPacket.handlePacket(player, packet);
            }
        });
        ctx.setPacketHandled(true);
    }
}
