// Stand-in for Minecraft 1.21.1 net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket: only what this mod calls.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.shorts.ShortSet;

import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundSectionBlocksUpdatePacket implements Packet<ClientGamePacketListener> {
    private final SectionPos sectionPos;
    private final short[] positions;
    private final LevelChunkSection section;

    public ClientboundSectionBlocksUpdatePacket(SectionPos sectionPos, ShortSet positions, LevelChunkSection section) {
        this.sectionPos = sectionPos;
        this.positions = positions.toShortArray();
        // The live section is kept, not a copy of each changed block state as in the game.
        this.section = section;
    }

    public SectionPos getSectionPos() {
        return sectionPos;
    }

    /** The changed positions packed as section-relative shorts. */
    public short[] getPositions() {
        return positions;
    }

    public LevelChunkSection getSection() {
        return section;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
    }
}
