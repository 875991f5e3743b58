/*
 * Tells the server that the player pressed the transport-order key, with one boolean choosing main
 * hand or offhand as the only payload. handle queues the work and skips it when there is no
 * sending player; handlePacket logs the held item's state and passes the stack to
 * TransportOrderItem.handleKeyAction only when that item is a transport order.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ItemStackNbtCompat;

/**
 * 运输命令操作数据包 - 客户端向服务端发送按键行为
 */
public class TransportActionPacket {
    /**
     * true selects the main hand, false the offhand.
     */
    private final boolean isMainHand;
    
    public TransportActionPacket(boolean isMainHand) {
        this.isMainHand = isMainHand;
    }
    
    public static void encode(TransportActionPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.isMainHand);
    }
    
    public static TransportActionPacket decode(FriendlyByteBuf buf) {
        boolean isMainHand = buf.readBoolean();
        return new TransportActionPacket(isMainHand);
    }
    
    public static void handle(TransportActionPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet.isMainHand);
            }
        });
        context.setPacketHandled(true);
    }
    
    /**
     * 处理运输命令操作（服务端执行）
     */
    public static void handlePacket(ServerPlayer player, boolean isMainHand) {
        ItemStack stack = isMainHand ? player.getMainHandItem() : player.getOffhandItem();
        // Bound workstation and route count are queried only for transport orders; for any other
        // item the log shows null and -1.
        HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=packet_received | player={} | hand={} | item={} | isTransport={} | bound={} | routes={} | hasTag={}", player.getGameProfile().getName(), isMainHand ? "main_hand" : "offhand", stack.getItem(), stack.getItem() instanceof TransportOrderItem, stack.getItem() instanceof TransportOrderItem ? TransportOrderItem.getBoundWorkstation(stack) : null, stack.getItem() instanceof TransportOrderItem ? TransportOrderItem.getTransportData(stack).getRoutes().size() : -1, ItemStackNbtCompat.hasTag(stack));
        // Stacks of any other item are only logged, nothing else happens.
        if (stack.getItem() instanceof TransportOrderItem) {
            TransportOrderItem.handleKeyAction(player, stack);
        }
    }
}
