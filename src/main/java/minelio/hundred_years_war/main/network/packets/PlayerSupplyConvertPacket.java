package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.supply.PlayerSupplyScreenHandler;

/**
 * Client-to-server request with no payload, sent by the convert button of the player supply
 * screen: the food in the sender's open supply menu is turned into supply.
 */
public class PlayerSupplyConvertPacket {
    public PlayerSupplyConvertPacket() {
    }

    public static void encode(PlayerSupplyConvertPacket packet, FriendlyByteBuf buf) {
    }

    public static PlayerSupplyConvertPacket decode(FriendlyByteBuf buf) {
        return new PlayerSupplyConvertPacket();
    }

    public static void handle(PlayerSupplyConvertPacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Null on a client-side arrival, which makes the packet a no-op.
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Only the menu the player has open is converted; a player without the supply menu open has
     * nothing to convert.
     */
    public static void handlePacket(ServerPlayer player) {
        // The menu may have closed or changed between the click and the packet's arrival; then the
        // request is dropped.
        if (player.containerMenu instanceof PlayerSupplyScreenHandler supplyMenu) {
            supplyMenu.convertFood();
        }
    }
}
