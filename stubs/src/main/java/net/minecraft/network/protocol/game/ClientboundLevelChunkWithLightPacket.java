// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;

    /**
     * The light engine and both masks are ignored; the game's packet encodes the light data too.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, @Nullable BitSet skyChanged, @Nullable BitSet blockChanged) {
        this.chunk = chunk;
    }

    /** The chunk the packet was made from. */
    public LevelChunk getChunk() {
        return chunk;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
    }
}
