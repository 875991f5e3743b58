/*
 * Asks the server to put the stack on the player's cursor into the warehouse at a given position.
 * The packet carries only the position. On the queued task the handler checks the sender, the
 * block entity type and stillValid, and returns early if the cursor is empty. Otherwise it
 * replaces the cursor with whatever tryAddItem leaves over, then syncs the warehouse and the menu
 * to the client.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * 仓库物品存入数据包 - 处理存入光标物品的请求
 */
public class WarehouseItemDepositPacket {
    private final BlockPos warehousePos;

    public WarehouseItemDepositPacket(BlockPos warehousePos) {
        this.warehousePos = warehousePos;
    }

    public static void encode(WarehouseItemDepositPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.warehousePos);
    }

    public static WarehouseItemDepositPacket decode(FriendlyByteBuf buffer) {
        BlockPos warehousePos = buffer.readBlockPos();
        return new WarehouseItemDepositPacket(warehousePos);
    }

    public static void handle(WarehouseItemDepositPacket packet, Supplier<PacketContext> context) {
        PacketContext ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            // The position comes from the client, so nothing happens unless a warehouse control
            // block entity stands there and stillValid accepts the player.
            BlockEntity blockEntity = player.level().getBlockEntity(packet.warehousePos);
            if (blockEntity instanceof WarehouseControlBlockEntity warehouse) {
                // 验证玩家是否可以访问仓库
                if (!warehouse.stillValid(player)) {
                    return;
                }

                // 获取玩家光标上的物品
                ItemStack cursorStack = player.containerMenu.getCarried();
                if (cursorStack.isEmpty()) {
                    return; // 光标上没有物品
                }

                // 尝试将物品添加到仓库
                ItemStack remaining = warehouse.tryAddItem(cursorStack);
                
                // 更新玩家光标上的物品
                player.containerMenu.setCarried(remaining);
                
                // 同步仓库数据到客户端
                warehouse.syncToClient(player);
                
                // 确保客户端光标物品同步
                player.containerMenu.broadcastChanges();
            }
        });
        // The flag is set as soon as the task is queued, before the deposit itself runs.
        ctx.setPacketHandled(true);
    }
}
