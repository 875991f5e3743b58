package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Server-to-client notice with no payload: the player's units take damage for lack of supply, and
 * the client shows the hint on the action bar.
 */
public class NoSupplyDamageHintPacket {
    public NoSupplyDamageHintPacket() {
    }

    /**
     * Nothing is written; the arrival of the packet is the whole message.
     */
    public static void encode(NoSupplyDamageHintPacket packet, FriendlyByteBuf buf) {
    }

    public static NoSupplyDamageHintPacket decode(FriendlyByteBuf buf) {
        return new NoSupplyDamageHintPacket();
    }

    public static void handle(NoSupplyDamageHintPacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        // The nested supplier keeps ClientPacketHandler from being loaded on a dedicated server.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onNoSupplyDamageHint(packet)));
        context.setPacketHandled(true);
    }
}
