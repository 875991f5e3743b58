/*
 * Holds one player's pending request to open a transport order from the item in a given hand. It
 * keeps a random request id and a creation time. After five seconds the request reports itself
 * expired.
 */
package minelio.hundred_years_war.main.network;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class TransportOrderOpenRequest {
    /**
     * A fresh random id per instance lets a reply be matched to this exact request.
     */
    private final UUID requestId = UUID.randomUUID();
    private final ServerPlayer player;
    private final InteractionHand hand;
    private final ItemStack itemStack;
    private final long timestamp;

    public TransportOrderOpenRequest(ServerPlayer player, InteractionHand hand, ItemStack itemStack) {
        this.player = player;
        this.hand = hand;
        // Copying the stack keeps the request's item fixed even if the stack in the player's hand
        // changes later.
        this.itemStack = itemStack.copy();
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getRequestId() {
        return requestId;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /**
     * The comparison is strictly greater, so a request exactly 5000 ms old still counts as live.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() - timestamp > 5000;
    }
}
