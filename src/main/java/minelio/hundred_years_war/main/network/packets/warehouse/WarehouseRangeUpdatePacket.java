/*
 * Carries a warehouse's block position, its four side ranges and the show-range flag from client
 * to server, and applies them to the WarehouseControlBlockEntity at that position. handle queues
 * handlePacket through the packet context with the sending player. handlePacket checks the block
 * entity's type and the player's access before it sets any value. encode and decode must write and
 * read the fields in the same order: position, left, right, up, down, then the flag.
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
 * 仓库范围数据包 - 客户端范围界面修改仓库的工作范围（左、右、上、下）和范围显示
 */
public class WarehouseRangeUpdatePacket {
    /**
     * Channel id under the mod's namespace that names this packet type.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "warehouse_range_update");

    private final BlockPos blockPos;
    private final int rangeLeft;
    private final int rangeRight;
    private final int rangeUp;
    private final int rangeDown;
    private final boolean showRange;

    public WarehouseRangeUpdatePacket(BlockPos blockPos, int rangeLeft, int rangeRight, int rangeUp, int rangeDown, boolean showRange) {
        this.blockPos = blockPos;
        this.rangeLeft = rangeLeft;
        this.rangeRight = rangeRight;
        this.rangeUp = rangeUp;
        this.rangeDown = rangeDown;
        this.showRange = showRange;
    }

    /**
     * This field order is the wire format; decode reads in the same order, so changing one side
     * without the other misreads every later field.
     */
    public static void encode(WarehouseRangeUpdatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.blockPos);
        buffer.writeInt(packet.rangeLeft);
        buffer.writeInt(packet.rangeRight);
        buffer.writeInt(packet.rangeUp);
        buffer.writeInt(packet.rangeDown);
        buffer.writeBoolean(packet.showRange);
    }

    public static WarehouseRangeUpdatePacket decode(FriendlyByteBuf buffer) {
        BlockPos blockPos = buffer.readBlockPos();
        int rangeLeft = buffer.readInt();
        int rangeRight = buffer.readInt();
        int rangeUp = buffer.readInt();
        int rangeDown = buffer.readInt();
        boolean showRange = buffer.readBoolean();
        return new WarehouseRangeUpdatePacket(blockPos, rangeLeft, rangeRight, rangeUp, rangeDown, showRange);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public int getRangeLeft() {
        return rangeLeft;
    }

    public int getRangeRight() {
        return rangeRight;
    }

    public int getRangeUp() {
        return rangeUp;
    }

    public int getRangeDown() {
        return rangeDown;
    }

    public boolean isShowRange() {
        return showRange;
    }

    /**
     * Applies the new range only for a player who may use the warehouse; the block entity's
     * setters clamp each side to the warehouse's maximum.
     */
    public static void handlePacket(ServerPlayer player, WarehouseRangeUpdatePacket packet) {
        // The position comes from the client, so whatever is there is checked; anything other than
        // a warehouse control block entity makes the packet do nothing.
        BlockEntity blockEntity = player.level().getBlockEntity(packet.blockPos);
        if (blockEntity instanceof WarehouseControlBlockEntity warehouse) {
            // 验证玩家是否可以访问仓库
            if (!warehouse.stillValid(player)) {
                return;
            }

            warehouse.setWorkRangeLeft(packet.rangeLeft);
            warehouse.setWorkRangeRight(packet.rangeRight);
            warehouse.setWorkRangeUp(packet.rangeUp);
            warehouse.setWorkRangeDown(packet.rangeDown);
            warehouse.setShowRange(packet.showRange);
        }
    }

    public static void handle(WarehouseRangeUpdatePacket packet, Supplier<PacketContext> context) {
        PacketContext ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // With no sending player the update is dropped.
            if (player != null) {
                WarehouseRangeUpdatePacket.handlePacket(player, packet);
            }
        });
        // The packet is marked handled at once, before the queued work has run.
        ctx.setPacketHandled(true);
    }
}
