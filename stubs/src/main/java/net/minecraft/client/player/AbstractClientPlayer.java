// Stand-in for Minecraft 1.21.1 net.minecraft.client.player.AbstractClientPlayer: only what this mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;
    private PlayerSkin skin;

    public AbstractClientPlayer(ClientLevel clientLevel, GameProfile gameProfile) {
        super(clientLevel, BlockPos.ZERO, 0.0F, gameProfile);
        this.clientLevel = clientLevel;
    }

    /**
     * Null until setSkin is called; Minecraft looks the skin up from the player's info.
     */
    public PlayerSkin getSkin() {
        return this.skin;
    }

    public void setSkin(PlayerSkin skin) {
        this.skin = skin;
    }
}
