/*
 * Holds back client set-passengers packets until the vehicle and every listed passenger exist in
 * the current level. The passenger handler is intercepted before it uses the level: complete
 * packets pass through, others are parked in an insertion-ordered map keyed by vehicle id, and
 * each add-entity packet triggers a rescan that replays ready packets through the normal handler.
 * The map is capped and wiped whenever the level instance changes.
 */
package minelio.hundred_years_war.client.mixins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class PassengerPacketOrderingMixin {
    @Unique
    private static final int HYW_MAX_PENDING_PASSENGER_PACKETS = 1024;

    @Shadow
    private ClientLevel level;

    /**
     * Insertion order makes the first key the oldest; one packet is kept per vehicle, and a newer
     * one replaces the older value while keeping its slot.
     */
    @Unique
    private final Map<Integer, ClientboundSetPassengersPacket> hyw$pendingPassengerPackets = new LinkedHashMap<>();

    @Unique
    private ClientLevel hyw$pendingPassengerLevel;

    @Shadow
    public abstract void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    @Inject(method = "handleSetEntityPassengersPacket(Lnet/minecraft/network/protocol/game/ClientboundSetPassengersPacket;)V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;level:Lnet/minecraft/client/multiplayer/ClientLevel;", ordinal = 0),
            cancellable = true)
    private void hyw$deferUnknownPassengerEntities(ClientboundSetPassengersPacket packet, CallbackInfo ci) {
        this.hyw$ensureCurrentLevel();
        if (this.hyw$hasAllPassengerEntities(packet)) {
            // A complete packet supersedes any older parked one for the same vehicle, which would
            // otherwise be replayed later over this newer state.
            this.hyw$pendingPassengerPackets.remove(packet.getVehicle());
            return;
        }

        // Eviction happens only when a new key would grow the map: with 1024 entries and vehicle 7
        // absent, the oldest key is dropped and size stays 1024; if 7 is already parked, put just
        // replaces it.
        if (this.hyw$pendingPassengerPackets.size() >= HYW_MAX_PENDING_PASSENGER_PACKETS
                && !this.hyw$pendingPassengerPackets.containsKey(packet.getVehicle())) {
            Integer oldestVehicle = this.hyw$pendingPassengerPackets.keySet().iterator().next();
            this.hyw$pendingPassengerPackets.remove(oldestVehicle);
        }
        this.hyw$pendingPassengerPackets.put(packet.getVehicle(), packet);
        ci.cancel();
    }

    @Inject(method = "handleAddEntity(Lnet/minecraft/network/protocol/game/ClientboundAddEntityPacket;)V",
            at = @At("RETURN"))
    private void hyw$retryPendingPassengerPackets(ClientboundAddEntityPacket packet, CallbackInfo ci) {
        this.hyw$ensureCurrentLevel();
        if (this.hyw$pendingPassengerPackets.isEmpty()) {
            return;
        }

        // Ready packets are gathered first because replaying one re-enters the passenger handler,
        // which removes from this map and would break iteration over it.
        List<ClientboundSetPassengersPacket> readyPackets = new ArrayList<>();
        for (ClientboundSetPassengersPacket pendingPacket : this.hyw$pendingPassengerPackets.values()) {
            if (this.hyw$hasAllPassengerEntities(pendingPacket)) {
                readyPackets.add(pendingPacket);
            }
        }

        for (ClientboundSetPassengersPacket readyPacket : readyPackets) {
            // The two-argument remove replays a packet only while its vehicle still maps to that
            // exact packet.
            if (this.hyw$pendingPassengerPackets.remove(readyPacket.getVehicle(), readyPacket)) {
                this.handleSetEntityPassengersPacket(readyPacket);
            }
        }
    }

    @Unique
    private void hyw$ensureCurrentLevel() {
        if (this.hyw$pendingPassengerLevel == this.level) {
            return;
        }

        // Parked ids belong to the old level, so they are dropped rather than matched against
        // entities of the new one.
        this.hyw$pendingPassengerPackets.clear();
        this.hyw$pendingPassengerLevel = this.level;
    }

    @Unique
    private boolean hyw$hasAllPassengerEntities(ClientboundSetPassengersPacket packet) {
        // No level or a missing vehicle means not ready; a packet with an empty passenger list
        // counts as complete once the vehicle exists.
        if (this.level == null || this.level.getEntity(packet.getVehicle()) == null) {
            return false;
        }

        for (int passengerId : packet.getPassengers()) {
            if (this.level.getEntity(passengerId) == null) {
                return false;
            }
        }

        return true;
    }
}
