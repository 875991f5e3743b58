// Stand-in for Minecraft 1.21.1 net.minecraft.client.player.LocalPlayer: only what this mod calls.
package net.minecraft.client.player;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.stats.StatsCounter;

// The client's own player: its movement input and its connection; closing a container is remembered.
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public Input input = new Input();
    public final ClientPacketListener connection;
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;
    protected boolean wasUnderwater;
    private final StatsCounter stats;
    private final ClientRecipeBook recipeBook;
    private boolean containerOpen;

    public LocalPlayer(Minecraft minecraft, ClientLevel clientLevel, ClientPacketListener connection, StatsCounter stats,
                       ClientRecipeBook recipeBook, boolean wasShiftKeyDown, boolean wasSprinting) {
        super(clientLevel, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.stats = stats;
        this.recipeBook = recipeBook;
    }

    public StatsCounter getStats() {
        return this.stats;
    }

    public ClientRecipeBook getRecipeBook() {
        return this.recipeBook;
    }

    /**
     * Only clears the flag; Minecraft also sends a container-close packet.
     */
    public void closeContainer() {
        this.containerOpen = false;
    }

    public void setContainerOpen(boolean open) {
        this.containerOpen = open;
    }

    public boolean isContainerOpen() {
        return this.containerOpen;
    }

    /**
     * Always false; Minecraft returns a flag that setHandsBusy sets.
     */
    public boolean isHandsBusy() {
        return false;
    }

    public boolean isLocalPlayer() {
        return true;
    }

    /**
     * Minecraft checks crouching or crawling instead of the shift key.
     */
    public boolean isMovingSlowly() {
        return this.isShiftKeyDown();
    }

    protected boolean updateIsUnderwater() {
        return this.wasUnderwater;
    }
}
