/*
 * Lets a client ask the server to open the player supply menu. The packet has no payload, so
 * encode writes nothing and decode just builds an empty instance. handle defers the work through
 * the context, and handlePacket opens a menu for the sending player. That menu is titled by a
 * translation key and backed by a new PlayerSupplyScreenHandler.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.supply.PlayerSupplyScreenHandler;

public class OpenPlayerSupplyPacket {
    public OpenPlayerSupplyPacket() {
    }

    public static void encode(OpenPlayerSupplyPacket msg, FriendlyByteBuf buf) {
    }

    public static OpenPlayerSupplyPacket decode(FriendlyByteBuf buf) {
        return new OpenPlayerSupplyPacket();
    }

    public static void handle(OpenPlayerSupplyPacket msg, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            // The sender is read inside the queued task; when it is null the task does nothing and
            // no menu opens.
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player) {
        // A new anonymous provider is built on each request, so no menu state is shared between
        // players or calls.
        MenuProvider factory = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("gui.hundred_years_war.player_supply");
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player playerEntity) {
                // Only the sync id and the inventory are used; the Player argument is ignored.
                return new PlayerSupplyScreenHandler(syncId, playerInventory);
            }
        };
        // openMenu asks the provider for the menu, passing the container id the server assigns,
        // which ties the handler to the client screen.
        player.openMenu(factory);
    }
}
