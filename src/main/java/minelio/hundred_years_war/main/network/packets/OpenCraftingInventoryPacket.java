/*
 * Asks the server to open the inventory menu of a crafting workstation at a given position for the
 * sending player. The packet holds only the block position. handle queues handlePacket, which
 * checks reach and looks up the block entity. When that block entity is a crafting workstation,
 * handlePacket opens a menu whose factory builds a CraftingWorkstationInventoryScreenHandler bound
 * to it.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationInventoryScreenHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public class OpenCraftingInventoryPacket {
    private final BlockPos pos;

    public OpenCraftingInventoryPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(OpenCraftingInventoryPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
    }

    public static OpenCraftingInventoryPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        return new OpenCraftingInventoryPacket(pos);
    }

    public static void handlePacket(ServerPlayer player, BlockPos pos) {
        // The squared distance to the block centre must not exceed 64, an 8-block reach; exactly 8
        // blocks along one axis gives 64.0 and still opens the menu.
        double distanceSq = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (distanceSq > 64.0) {
            return;
        }

        Level world = player.level();
        BlockEntity blockEntity = world.getBlockEntity(pos);
        // If the position holds no crafting workstation, no menu opens.
        if (blockEntity instanceof CraftingWorkstationBlockEntity craftingWorkstation) {
            // The anonymous provider captures craftingWorkstation, so every menu it creates is
            // bound to this block entity, and its title is the workstation's translated block
            // name.
            MenuProvider factory = new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return Component.translatable("block.hundred_years_war.crafting_workstation");
                }

                @Override
                public CraftingWorkstationInventoryScreenHandler createMenu(int syncId, Inventory playerInventory, Player player) {
                    return new CraftingWorkstationInventoryScreenHandler(
                            syncId, 
                            playerInventory, 
                            craftingWorkstation
                    );
                }
            };

            // This BlockPos overload of openMenu is the NeoForge one that also sends the position
            // to the client as extra menu data.
            player.openMenu(factory, pos);
        }
    }

    public static void handle(OpenCraftingInventoryPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // Only the position is passed on, and this distance check is the only gate before
                // the menu opens.
                handlePacket(player, packet.pos);
            }
        });
        context.setPacketHandled(true);
    }

    public BlockPos getPos() {
        return pos;
    }
}
