/*
 * Forwards a spoiler-unlock notice, identified by a ResourceLocation key, to client-side handling.
 * The key is the packet's only field and is written and read as a resource location. handle defers
 * a call that NeoForgeDistExecutor makes only for Dist.CLIENT, and that call hands the message on
 * to ClientPacketHandler.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class SpoilerUnlockPacket {
    private final ResourceLocation unlockKey;

    public SpoilerUnlockPacket(ResourceLocation unlockKey) {
        this.unlockKey = unlockKey;
    }

    public ResourceLocation getUnlockKey() {
        return unlockKey;
    }

    public static void encode(SpoilerUnlockPacket message, FriendlyByteBuf buf) {
        buf.writeResourceLocation(message.unlockKey);
    }

    public static SpoilerUnlockPacket decode(FriendlyByteBuf buf) {
        return new SpoilerUnlockPacket(buf.readResourceLocation());
    }

    public static void handle(SpoilerUnlockPacket message, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        // The nested lambda keeps the reference to the client handler inside a supplier that is
        // invoked only on the client distribution.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(message)));
        context.setPacketHandled(true);
    }

    /**
     * Kept separate so that ClientPacketHandler is reached only from inside the client-only
     * supplier above.
     */
    private static void handlePacket(SpoilerUnlockPacket message) {
        ClientPacketHandler.onSpoilerUnlock(message);
    }
}
