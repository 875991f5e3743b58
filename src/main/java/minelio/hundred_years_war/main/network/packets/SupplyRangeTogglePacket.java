/*
 * Applies a client's request to change a supply point's range and whether that range is shown. The
 * packet carries the block position, range and flag; handle queues the work and handlePacket looks
 * up the block entity at that position. Changes apply only when it is a SupplyPointBlockEntity
 * that passes both stillValid and canPlayerAccess for the sender.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;

/**
 * Packet for toggling supply point range display
 */
public class SupplyRangeTogglePacket {
    private final BlockPos blockPos;
    private final int supplyRange;
    private final boolean showRange;
    
    public SupplyRangeTogglePacket(BlockPos blockPos, int supplyRange, boolean showRange) {
        this.blockPos = blockPos;
        this.supplyRange = supplyRange;
        this.showRange = showRange;
    }
    
    public static void encode(SupplyRangeTogglePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.blockPos);
        // Range goes over the wire as a VarInt, so small values take fewer bytes.
        buf.writeVarInt(packet.supplyRange);
        buf.writeBoolean(packet.showRange);
    }
    
    public static SupplyRangeTogglePacket decode(FriendlyByteBuf buf) {
        // Fields must be read in the same order encode writes them: position, range, flag.
        BlockPos pos = buf.readBlockPos();
        int supplyRange = buf.readVarInt();
        boolean showRange = buf.readBoolean();
        return new SupplyRangeTogglePacket(pos, supplyRange, showRange);
    }
    
    public static void handle(SupplyRangeTogglePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        
        // Work runs on the server thread so the block entity is not touched from the network
        // thread; a null sender skips it.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });

        context.setPacketHandled(true);
    }
    
    public static void handlePacket(ServerPlayer player, SupplyRangeTogglePacket packet) {
        BlockEntity blockEntity = player.level().getBlockEntity(packet.blockPos);
        
        // A missing, foreign or out-of-reach block entity is ignored silently; only a failed
        // access check tells the player, as an action-bar message.
        if (blockEntity instanceof SupplyPointBlockEntity supplyPoint && supplyPoint.stillValid(player)) {
            if (!supplyPoint.canPlayerAccess(player)) {
                player.displayClientMessage(Component.translatable("message.hundred_years_war.supply_point.cannot_access"), true);
                return;
            }
            
            // 更新支援点的范围显示
            supplyPoint.setSupplyRange(packet.supplyRange);
            supplyPoint.setShowRange(packet.showRange);
            // setChanged marks the block entity for saving, and the following sendBlockUpdated
            // pushes the new state to clients.
            supplyPoint.setChanged();
            
            // 发送方块更新
            player.level().sendBlockUpdated(packet.blockPos, supplyPoint.getBlockState(), supplyPoint.getBlockState(), 3);
        }
    }
    
    public BlockPos getBlockPos() {
        return blockPos;
    }
    
    public int getSupplyRange() {
        return supplyRange;
    }
    
    public boolean isShowRange() {
        return showRange;
    }
}
