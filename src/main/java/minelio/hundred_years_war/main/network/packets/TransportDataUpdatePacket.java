/*
 * Sends edited transport routes for the workstation at a given position to the server. The
 * TransportData travels as NBT built with the registry access from LegacyItemStackBuffer and is
 * rebuilt into a fresh TransportData on decode. On the server the data is applied only when the
 * block there is a TransportWorkstationBlockEntity and the sender carries a transport order bound
 * to that position. Then every order bound to it in the main inventory and offhand gets the same
 * data, and the workstation is synced to clients.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.data.TransportData;
import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.HywLogger;

public class TransportDataUpdatePacket {
    private final BlockPos pos;
    private final TransportData transportData;
    
    public TransportDataUpdatePacket(BlockPos pos, TransportData transportData) {
        this.pos = pos;
        this.transportData = transportData;
    }
    
    public static void encode(TransportDataUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
        // Serialized with the registry access; decode reads it back with the same registry access.
        buf.writeNbt(packet.transportData.serializeNBT(LegacyItemStackBuffer.registryAccess()));
    }
    
    public static TransportDataUpdatePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // A fresh empty TransportData is filled by deserializeNBT from the received tag.
        TransportData data = new TransportData();
        data.deserializeNBT(buf.readNbt(), LegacyItemStackBuffer.registryAccess());
        return new TransportDataUpdatePacket(pos, data);
    }
    
    public static void handle(TransportDataUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // The lookup uses the sender's own level, so the position is taken in the sender's
                // dimension.
                BlockEntity blockEntity = player.level().getBlockEntity(packet.pos);
                HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=data_update_packet | player={} | pos={} | blockEntity={} | routes={}", player.getGameProfile().getName(), packet.pos, blockEntity == null ? "null" : blockEntity.getClass().getName(), packet.transportData.getRoutes().size());
                // Only a player carrying an order bound to this workstation may rewrite its routes.
                if (blockEntity instanceof TransportWorkstationBlockEntity workstation
                        && hasBoundOrder(player, packet.pos)) {
                    // The workstation is updated first, then the carried orders, then the
                    // workstation is synced to clients.
                    workstation.setTransportData(packet.transportData);
                    // Keeps the route data stored on the carried orders in step with the
                    // workstation.
                    syncBoundTransportOrders(player, packet.pos, packet.transportData);
                    workstation.syncToClient();  // 强制同步到客户端
                }
            }
        });
        context.setPacketHandled(true);
    }

    private static void syncBoundTransportOrders(ServerPlayer player, BlockPos workstationPos, TransportData data) {
        // Results are ORed together, so a single matching stack is enough to trigger the sync
        // below.
        boolean updated = false;
        // Only the main inventory list and the offhand are scanned; armour slots are not.
        for (ItemStack stack : player.getInventory().items) {
            updated |= syncStackIfBound(stack, workstationPos, data);
        }
        for (ItemStack stack : player.getInventory().offhand) {
            updated |= syncStackIfBound(stack, workstationPos, data);
        }
        // When nothing matched, the inventory is not marked changed and no menu broadcast or
        // client sync happens.
        if (updated) {
            player.getInventory().setChanged();
            // Both the open container menu and the inventory menu broadcast, so the changed stacks
            // reach the client whichever menu is showing.
            player.containerMenu.broadcastChanges();
            player.inventoryMenu.broadcastChanges();
            TransportOrderItem.syncStackToClient(player);
        }
        // Logged whether or not any stack was updated.
        HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=data_update_inventory_sync | player={} | workstation={} | updated={} | routes={}", player.getGameProfile().getName(), workstationPos, updated, data.getRoutes().size());
    }

    private static boolean hasBoundOrder(ServerPlayer player, BlockPos workstationPos) {
        // Scans the same slots as the sync and stops at the first order bound to this workstation.
        return Stream.concat(player.getInventory().items.stream(), player.getInventory().offhand.stream())
                .anyMatch(stack -> stack.getItem() instanceof TransportOrderItem
                        && workstationPos.equals(TransportOrderItem.getBoundWorkstation(stack)));
    }

    private static boolean syncStackIfBound(ItemStack stack, BlockPos workstationPos, TransportData data) {
        // Empty stacks and any item other than a transport order return false.
        if (stack.isEmpty() || !(stack.getItem() instanceof TransportOrderItem)) return false;
        BlockPos boundPos = TransportOrderItem.getBoundWorkstation(stack);
        // equals is called on the non-null workstation position, so an unbound order, whose bound
        // position is null, returns false.
        if (!workstationPos.equals(boundPos)) return false;
        TransportOrderItem.setTransportData(stack, data);
        HywLogger.transportOrderInfo(HywLogger.LOGGER, "TransportOrderDebug | side=server | phase=data_update_stack_matched | workstation={} | tag={}", workstationPos, TransportOrderItem.describeTransportTag(stack));
        return true;
    }
}
