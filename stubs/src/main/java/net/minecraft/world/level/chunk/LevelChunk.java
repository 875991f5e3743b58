// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.chunk.LevelChunk: only what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A chunk that belongs to a level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded = true;

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, UpgradeData.EMPTY, null);
    }

    public LevelChunk(Level level, ChunkPos pos, UpgradeData upgradeData, @Nullable LevelChunkSection[] sections) {
        super(pos, upgradeData, level, null, 0L, sections, null);
        this.level = level;
    }

    public Level getLevel() { return level; }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /**
     * Only sets the level and stores it; Minecraft also registers the block entity's ticker and
     * game event listener here.
     */
    public void addAndRegisterBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        setBlockEntity(blockEntity);
    }

    public boolean isEmpty() { return false; }

    public boolean getLoaded() { return loaded; }

    public void setLoaded(boolean loaded) { this.loaded = loaded; }
}
