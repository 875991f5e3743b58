// Stand-in for Minecraft 1.21.1 net.minecraft.world.entity.EntityAttachment: only what this mod calls.
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER,
    VEHICLE,
    NAME_TAG,
    WARDEN_CHEST;
}
