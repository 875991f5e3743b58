/*
 * Lets a client change a warehouse's sort settings through two flags: one advances the sort type
 * to its next value, the other flips between ascending and descending. handlePacket checks the
 * block entity type and stillValid before touching anything. If both flags are set, both changes
 * apply in one packet, the sort type first. handle runs this on the queued task for the sending
 * player.
 */
package minelio.hundred_years_war.main.network.packets.warehouse;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * 仓库排序数据包 - 处理客户端的排序按钮点击
 */
 public class WarehouseSortPacket {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "warehouse_sort");

    private final BlockPos blockPos;
    private final boolean changeSortType; // 是否切换排序类型
    private final boolean changeSortOrder; // 是否切换排序顺序

    public WarehouseSortPacket(BlockPos blockPos, boolean changeSortType, boolean changeSortOrder) {
        this.blockPos = blockPos;
        this.changeSortType = changeSortType;
        this.changeSortOrder = changeSortOrder;
    }

    public static void encode(WarehouseSortPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.blockPos);
        buffer.writeBoolean(packet.changeSortType);
        buffer.writeBoolean(packet.changeSortOrder);
    }

    public static WarehouseSortPacket decode(FriendlyByteBuf buffer) {
        BlockPos blockPos = buffer.readBlockPos();
        boolean changeSortType = buffer.readBoolean();
        boolean changeSortOrder = buffer.readBoolean();
        return new WarehouseSortPacket(blockPos, changeSortType, changeSortOrder);
    }

    // Getter方法
    public BlockPos getBlockPos() {
        return blockPos;
    }
    
    public boolean isChangeSortType() {
        return changeSortType;
    }
    
    public boolean isChangeSortOrder() {
        return changeSortOrder;
    }

    public static void handlePacket(ServerPlayer player, WarehouseSortPacket packet) {
        BlockEntity blockEntity = player.level().getBlockEntity(packet.blockPos);
        // The position comes from the client, so a packet naming any other kind of block entity,
        // or a warehouse that stillValid rejects for this player, changes nothing.
        if (blockEntity instanceof WarehouseControlBlockEntity warehouse) {
            // 验证玩家是否可以访问仓库
            if (!warehouse.stillValid(player)) {
                return;
            }

            // 处理排序类型切换
            if (packet.changeSortType) {
                // Advances one step in the order given by next(); the current type is read from
                // the warehouse each time, so two packets in a row move it two steps.
                warehouse.setSortType(warehouse.getSortType().next());
            }

            // 处理排序顺序切换
            if (packet.changeSortOrder) {
                boolean currentAscending = warehouse.isSortAscending();
                // Reads then writes the flag, so each packet with this flag reverses the direction
                // once, and two such packets restore the original order.
                warehouse.setSortAscending(!currentAscending);
            }
        }
    }

    public static void handle(WarehouseSortPacket packet, Supplier<PacketContext> context) {
        PacketContext ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player != null) {
                WarehouseSortPacket.handlePacket(player, packet);
            }
        });
        // The handled flag is set as soon as the task is queued, before the sort settings change.
        ctx.setPacketHandled(true);
    }
}
