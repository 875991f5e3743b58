// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.game.ClientboundLightUpdatePacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

public class ClientboundLightUpdatePacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;

    /**
     * Only the chunk coordinates are kept; the light engine and masks are ignored.
     */
    public ClientboundLightUpdatePacket(ChunkPos pos, LevelLightEngine lightEngine, @Nullable BitSet skyChanged, @Nullable BitSet blockChanged) {
        this.x = pos.x;
        this.z = pos.z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
    }
}
