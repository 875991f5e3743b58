// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.Packet: only what this mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message of the game protocol, handled by a listener of its side. Nothing is sent over a network here. */
public interface Packet<T extends PacketListener> {
    void handle(T handler);

    default boolean isSkippable() {
        return false;
    }
}
