/*
 * Asks the server to unbind the transport order the player holds; the packet has no payload, so
 * encode writes nothing and decode just builds a new instance. On the server handlePacket checks
 * the main hand first, then the offhand, matching on whether the item's description id contains
 * "transport_order". A bound order loses its BoundPos and TransportData tags and the inventory is
 * re-synced. Each path ends with a message to the player: unbound, not bound, or no item.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

/**
 * 解除绑定运输命令数据包 - 客户端向服务端发送解除绑定请求
 */
public class UnbindTransportOrderPacket {
    public UnbindTransportOrderPacket() {
    }
    
    public static void encode(UnbindTransportOrderPacket packet, FriendlyByteBuf buf) {
    }
    
    public static UnbindTransportOrderPacket decode(FriendlyByteBuf buf) {
        return new UnbindTransportOrderPacket();
    }
    
    public static void handle(UnbindTransportOrderPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player);
            }
        });
        context.setPacketHandled(true);
    }
    
    /**
     * 处理解除绑定运输命令（服务端执行）
     */
    public static void handlePacket(ServerPlayer player) {
        ItemStack mainHandItem = player.getItemInHand(InteractionHand.MAIN_HAND);
        ItemStack offHandItem = player.getItemInHand(InteractionHand.OFF_HAND);
        
        HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=unbind_request | player={} | main={} | offhand={}", player.getGameProfile().getName(), mainHandItem.getItem(), offHandItem.getItem());
        
        // 查找拿着的运输命令
        ItemStack transportOrderStack = null;
        InteractionHand hand = null;
        
        // Main hand wins when both hands match. The test is a substring check on the description
        // id, not an instanceof check.
        if (mainHandItem.getDescriptionId().contains("transport_order")) {
            transportOrderStack = mainHandItem;
            hand = InteractionHand.MAIN_HAND;
        } else if (offHandItem.getDescriptionId().contains("transport_order")) {
            transportOrderStack = offHandItem;
            hand = InteractionHand.OFF_HAND;
        }
        
        // Both values are always set together, so either check alone would decide the same case.
        if (transportOrderStack != null && hand != null) {
            // 检查是否已绑定
            BlockPos boundPos = TransportOrderItem.getBoundWorkstation(transportOrderStack);
            HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=unbind_stack_found | player={} | hand={} | bound={} | tag={}", player.getGameProfile().getName(), hand, boundPos, TransportOrderItem.describeTransportTag(transportOrderStack));
            
            if (boundPos != null) {
                // The tag is edited and written back through setTag; when the stack has no tag,
                // the removal is skipped but the sync and the unbound message still happen.
                CompoundTag tag = ItemStackNbtCompat.getTag(transportOrderStack);
                if (tag != null) {
                    // Both the binding and the stored routes are removed, so the order carries no
                    // route data afterwards.
                    tag.remove("BoundPos");
                    tag.remove("TransportData");
                    ItemStackNbtCompat.setTag(transportOrderStack, tag);
                }
                // Marks the inventory changed and broadcasts both menus before the client stack
                // sync, the same sequence the data update packet uses.
                player.getInventory().setChanged();
                player.containerMenu.broadcastChanges();
                player.inventoryMenu.broadcastChanges();
                TransportOrderItem.syncStackToClient(player);
                HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=unbind_synced | player={} | hand={} | tag={}", player.getGameProfile().getName(), hand, TransportOrderItem.describeTransportTag(transportOrderStack));
                // The true flag shows the message above the hotbar instead of in chat.
                player.displayClientMessage(Component.translatable("item.hundred_years_war.transport_order.unbound"), true);
            } else {
                HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=unbind_no_bound | player={} | hand={}", player.getGameProfile().getName(), hand);
                player.displayClientMessage(Component.translatable("item.hundred_years_war.transport_order.not_bound"), true);
            }
        } else {
            HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=unbind_no_item | player={}", player.getGameProfile().getName());
            player.displayClientMessage(Component.translatable("item.hundred_years_war.transport_order.no_item"), true);
        }
    }
}
