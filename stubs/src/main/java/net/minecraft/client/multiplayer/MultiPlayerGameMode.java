// Stand-in for Minecraft 1.21.1 net.minecraft.client.multiplayer.MultiPlayerGameMode: only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.EntityHitResult;

// Holds the local player's game mode; interactions are remembered, not sent.
public class MultiPlayerGameMode {
    private GameType localPlayerMode;
    private GameType previousLocalPlayerMode;
    private Entity lastInteracted;

    public GameType getPlayerMode() {
        return this.localPlayerMode;
    }

    public GameType getPreviousPlayerMode() {
        return this.previousLocalPlayerMode;
    }

    public void setLocalMode(GameType localPlayerMode) {
        this.previousLocalPlayerMode = this.localPlayerMode;
        this.localPlayerMode = localPlayerMode;
    }

    /**
     * Always PASS and sends nothing; Minecraft sends an interact packet and returns the player's
     * interaction result.
     */
    public InteractionResult interact(LocalPlayer player, Entity target, InteractionHand hand) {
        this.lastInteracted = target;
        return InteractionResult.PASS;
    }

    public InteractionResult interactAt(LocalPlayer player, Entity target, EntityHitResult ray, InteractionHand hand) {
        this.lastInteracted = target;
        return InteractionResult.PASS;
    }

    public Entity getLastInteracted() {
        return this.lastInteracted;
    }

    // The reach the mod's pick mixins read: 5 blocks in creative, 4.5 otherwise.
    public float getPickRange() {
        return this.localPlayerMode != null && this.localPlayerMode.isCreative() ? 5.0F : 4.5F;
    }

    /**
     * Always false; Minecraft answers true in creative mode.
     */
    public boolean hasInfiniteItems() {
        return false;
    }
}
