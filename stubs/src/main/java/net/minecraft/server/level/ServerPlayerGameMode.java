// Stand-in for Minecraft 1.21.1 net.minecraft.server.level.ServerPlayerGameMode: only what this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/** A player's game mode on the server. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player, GameType gameType) {
        this.player = player;
        this.gameModeForPlayer = gameType;
    }

    /**
     * Only swaps mode; Minecraft's also updates abilities.
     */
    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = gameType;
        return true;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }
}
