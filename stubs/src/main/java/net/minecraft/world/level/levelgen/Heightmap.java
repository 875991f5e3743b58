// Stand-in for Minecraft 1.21.1 net.minecraft.world.level.levelgen.Heightmap: only what this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The highest block of a column that matches the type. The stand-in reads it from the chunk's
 * blocks each time, so it never goes stale.
 */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
    }

    /** Called after a block changed; the stand-in has nothing cached to change. */
    public boolean update(int x, int y, int z, BlockState state) { return false; }

    /** One above the highest matching block of the column (x, z within the chunk), or the bottom. */
    public int getFirstAvailable(int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX() + (x & 15);
        int baseZ = chunk.getPos().getMinBlockZ() + (z & 15);
        for (int y = chunk.getMaxBuildHeight() - 1; y >= chunk.getMinBuildHeight(); y--) {
            if (type.isOpaque().test(chunk.getBlockState(pos.set(baseX, y, baseZ)))) return y + 1;
        }
        return chunk.getMinBuildHeight();
    }

    public int getHighestTaken(int x, int z) { return getFirstAvailable(x, z) - 1; }

    public enum Types implements StringRepresentable {
        WORLD_SURFACE_WG("WORLD_SURFACE_WG", s -> !s.isAir()),
        WORLD_SURFACE("WORLD_SURFACE", s -> !s.isAir()),
        OCEAN_FLOOR_WG("OCEAN_FLOOR_WG", BlockState::blocksMotion),
        OCEAN_FLOOR("OCEAN_FLOOR", BlockState::blocksMotion),
        MOTION_BLOCKING("MOTION_BLOCKING", s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
        /**
         * Same test as MOTION_BLOCKING here. Minecraft also skips leaves for this type.
         */
        MOTION_BLOCKING_NO_LEAVES("MOTION_BLOCKING_NO_LEAVES", s -> s.blocksMotion() || !s.getFluidState().isEmpty());

        private final String name;
        private final Predicate<BlockState> isOpaque;

        Types(String name, Predicate<BlockState> isOpaque) {
            this.name = name;
            this.isOpaque = isOpaque;
        }

        public String getSerializationKey() { return name; }

        public Predicate<BlockState> isOpaque() { return isOpaque; }

        @Override
        public String getSerializedName() { return name; }
    }
}
