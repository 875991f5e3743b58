/*
 * Moves supply between a player's SupplyManager source and a SupplyPointBlockEntity at a position
 * sent by the client. handle queues handlePacket on the server thread. handlePacket checks the
 * block entity type, stillValid and canPlayerAccess, then creates the player's source if it is
 * missing and claims it if it has no owner. A deposit then moves an amount capped by the source's
 * value, and a withdrawal credits whatever the supply point returns.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.supply.SupplyManager;
import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;

/**
 * Packet for transferring supply between the player's supply source and a supply point
 */
public class SupplyTransferPacket {
    /**
     * Looked up in the player's current level; if it is not a supply point, the packet does
     * nothing.
     */
    private final BlockPos blockPos;
    /**
     * Requested quantity; deposits are capped at the source's current supply value.
     */
    private final double amount;
    private final boolean isDeposit;
    
    public SupplyTransferPacket(BlockPos blockPos, double amount, boolean isDeposit) {
        this.blockPos = blockPos;
        this.amount = amount;
        this.isDeposit = isDeposit;
    }
    
    /**
     * Written as position, double, boolean; decode reads them in the same order.
     */
    public static void encode(SupplyTransferPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.blockPos);
        buf.writeDouble(packet.amount);
        buf.writeBoolean(packet.isDeposit);
    }
    
    public static SupplyTransferPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        double amount = buf.readDouble();
        boolean isDeposit = buf.readBoolean();
        return new SupplyTransferPacket(pos, amount, isDeposit);
    }
    
    public static void handle(SupplyTransferPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });

        context.setPacketHandled(true);
    }
    
    /**
     * Failing stillValid returns silently, while failing the access check also sends the player a
     * message.
     */
    public static void handlePacket(ServerPlayer player, SupplyTransferPacket packet) {
        BlockEntity blockEntity = player.level().getBlockEntity(packet.blockPos);
        
        if (blockEntity instanceof SupplyPointBlockEntity supplyPoint) {
            if (!supplyPoint.stillValid(player)) {
                return;
            }
            
            if (!supplyPoint.canPlayerAccess(player)) {
                // Passing true shows the message on the action bar instead of in chat.
                player.displayClientMessage(Component.translatable("message.hundred_years_war.supply_point.cannot_access"), true);
                return;
            }
            
            // 获取玩家的物资来源
            SupplyManager.SupplySource playerSource = SupplyManager.getSupplySource(player.getUUID());
            if (playerSource == null) {
                // 为玩家创建新的物资来源，设置为玩家所有
                SupplyManager.registerSupplySource(player.getUUID(), SupplyManager.SupplySourceType.PLAYER, 2000.0);
                playerSource = SupplyManager.getSupplySource(player.getUUID());
            }
            
            // 确保玩家是自己物资的所有者
            if (playerSource != null && playerSource.getOwnerId() == null) {
                // An unowned source is claimed by the player it is keyed under.
                SupplyManager.setSupplySourceOwner(player.getUUID(), player.getUUID());
            }
            
            if (packet.isDeposit) {
                // 存入物资：消耗物资来源的供应值
                if (playerSource != null) {
                    double sourceSupply = playerSource.getSupplyValue();
                    
                    // 计算最大可存入量
                    double maxDeposit = Math.min(packet.amount, sourceSupply);
                    
                    // With a request of 500 and a source holding 300, maxDeposit is 300: the
                    // source drops to 0 and the point gains 300. An empty source or a non-positive
                    // request gives a value of 0 or less, so nothing moves.
                    if (maxDeposit > 0) {
                        // 消耗物资来源的供应值
                        playerSource.consumeSupply(maxDeposit);
                        // 增加支援点的星石供给
                        supplyPoint.depositSupply(maxDeposit);
                    }
                }
            } else {
                // 取出物资：消耗支援点的星石供给，并回充玩家的物资来源
                double withdrawn = supplyPoint.withdrawSupply(packet.amount);
                // The source is credited with the value withdrawSupply returns, not the requested
                // amount, so a point holding less than the request credits only what it gave up.
                if (playerSource != null && withdrawn > 0) {
                    playerSource.addSupply(withdrawn);
                }
            }
        }
    }
    
    public BlockPos getBlockPos() {
        return blockPos;
    }
    
    public double getAmount() {
        return amount;
    }
    
    public boolean isDeposit() {
        return isDeposit;
    }
}
