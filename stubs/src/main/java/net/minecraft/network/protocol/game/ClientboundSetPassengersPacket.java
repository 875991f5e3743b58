// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.game.ClientboundSetPassengersPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/** A vehicle's id and the ids of its passengers. */
public class ClientboundSetPassengersPacket implements Packet<ClientGamePacketListener> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        List<Entity> riders = vehicle.getPassengers();
        this.passengers = new int[riders.size()];
        for (int i = 0; i < riders.size(); i++) {
            this.passengers[i] = riders.get(i).getId();
        }
    }

    public int[] getPassengers() {
        return passengers;
    }

    public int getVehicle() {
        return vehicle;
    }

    /**
     * Does nothing here; the game's packet passes itself to the listener.
     */
    @Override
    public void handle(ClientGamePacketListener handler) {
    }
}
