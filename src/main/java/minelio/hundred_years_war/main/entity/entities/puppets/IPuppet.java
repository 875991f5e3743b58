/*
 * Declares the owner, passenger, health-sync, freecam-check and removal operations that the puppet
 * entities implement.
 */
package minelio.hundred_years_war.main.entity.entities.puppets;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public interface IPuppet {

    UUID getOwnerUUID();

    void setOwnerUUID(UUID uuid);

    void checkOwnerFreecamStatus();

    void removePuppetSafely();

    void syncHealthWithPassenger();

    Entity getFirstPassenger();

}
