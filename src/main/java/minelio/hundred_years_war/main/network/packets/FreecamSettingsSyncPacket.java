/*
 * Carries the server's freecam limits to the client as two doubles and a flag, written and read in
 * one fixed order. handle queues work that calls ClientPacketHandler.onFreecamSettingsSync only
 * when the executor reports the client dist. The getters expose the decoded values, and since the
 * fields are final and have no setters, a packet does not change after construction.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Syncs freecam settings to the client: the survival-mode range, the boundary warning distance
 * and whether RTS freecam is allowed.
 */
public class FreecamSettingsSyncPacket {
    private final double survivalRange;
    private final double boundaryWarningDistance;
    private final boolean rtsFreecamAllowed;

    public FreecamSettingsSyncPacket(double survivalRange, double boundaryWarningDistance,
                                     boolean rtsFreecamAllowed) {
        this.survivalRange = survivalRange;
        this.boundaryWarningDistance = boundaryWarningDistance;
        this.rtsFreecamAllowed = rtsFreecamAllowed;
    }

    public static void encode(FreecamSettingsSyncPacket packet, FriendlyByteBuf buf) {
        // Field order here must match decode: survival range, warning distance, then the flag.
        buf.writeDouble(packet.survivalRange);
        buf.writeDouble(packet.boundaryWarningDistance);
        buf.writeBoolean(packet.rtsFreecamAllowed);
    }

    public static FreecamSettingsSyncPacket decode(FriendlyByteBuf buf) {
        // The constructor arguments are read in the same order encode wrote them.
        return new FreecamSettingsSyncPacket(
                buf.readDouble(),
                buf.readDouble(),
                buf.readBoolean()
        );
    }

    public static void handle(FreecamSettingsSyncPacket packet, Supplier<PacketContext> ctx) {
        final PacketContext context = ctx.get();
        // The nested supplier means handlePacket is reached only when NeoForgeDistExecutor runs on
        // the client dist; elsewhere the queued task does nothing.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handlePacket(packet)));
        // The packet is marked handled even where the client branch does not run.
        context.setPacketHandled(true);
    }

    private static void handlePacket(FreecamSettingsSyncPacket packet) {
        ClientPacketHandler.onFreecamSettingsSync(packet);
    }

    public double getSurvivalRange() {
        return survivalRange;
    }

    public double getBoundaryWarningDistance() {
        return boundaryWarningDistance;
    }

    public boolean isRtsFreecamAllowed() {
        return rtsFreecamAllowed;
    }
}
