/*
 * Asks the server to open the recipe menu of a crafting workstation at a given position for the
 * sending player. Its flow matches the inventory-opening packet, but the menu factory builds a
 * CraftingWorkstationScreenHandler instead. handle queues handlePacket. handlePacket rejects
 * players more than 8 blocks from the block centre, then opens the menu only when the block entity
 * there is a crafting workstation.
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
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationScreenHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public class OpenCraftingRecipePacket {
    private final BlockPos pos;

    public OpenCraftingRecipePacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(OpenCraftingRecipePacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.pos);
    }

    public static OpenCraftingRecipePacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        return new OpenCraftingRecipePacket(pos);
    }

    public static void handlePacket(ServerPlayer player, BlockPos pos) {
        // With the 64.0 squared threshold, a player 7 blocks away on one axis and 4 on another
        // gives 49+16=65 and is refused.
        double distanceSq = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (distanceSq > 64.0) {
            return;
        }

        Level world = player.level();
        BlockEntity blockEntity = world.getBlockEntity(pos);
        // Any other block entity type, or none at all, leaves the request unanswered.
        if (blockEntity instanceof CraftingWorkstationBlockEntity craftingWorkstation) {
            // The provider reuses the same translated title as the inventory menu and binds each
            // created handler to the captured workstation.
            MenuProvider factory = new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return Component.translatable("block.hundred_years_war.crafting_workstation");
                }

                @Override
                public CraftingWorkstationScreenHandler createMenu(int syncId, Inventory playerInventory, Player player) {
                    return new CraftingWorkstationScreenHandler(
                            syncId, 
                            playerInventory, 
                            craftingWorkstation
                    );
                }
            };

            // Using the BlockPos overload sends the position to the client along with the
            // menu-open request.
            player.openMenu(factory, pos);
        }
    }

    public static void handle(OpenCraftingRecipePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // A missing sender skips the request, and only the position is forwarded to
                // handlePacket.
                handlePacket(player, packet.pos);
            }
        });
        context.setPacketHandled(true);
    }

    public BlockPos getPos() {
        return pos;
    }
}
