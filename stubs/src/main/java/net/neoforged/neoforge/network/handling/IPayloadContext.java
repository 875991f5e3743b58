// Stand-in for NeoForge 21.1 net.neoforged.neoforge.network.handling.IPayloadContext: only what this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows of the payload's arrival: the player it concerns, the way it came, and the game thread's queue. */
public interface IPayloadContext {
    /** On the server, the player who sent the payload; on the client, the local player. */
    Player player();

    PacketFlow flow();

    /** Runs the task on the game thread of the receiving side. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    /** Sends a payload back the way this one came. */
    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);
}
