// Stand-in for Minecraft 1.21.1 net.minecraft.core.SectionPos: only what this mod calls.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public class SectionPos extends Vec3i {
    private static final int PACKED_X_LENGTH = 22;
    private static final int PACKED_Y_LENGTH = 20;
    private static final int PACKED_Z_LENGTH = 22;
    private static final long PACKED_X_MASK = (1L << PACKED_X_LENGTH) - 1L;
    private static final long PACKED_Y_MASK = (1L << PACKED_Y_LENGTH) - 1L;
    private static final long PACKED_Z_MASK = (1L << PACKED_Z_LENGTH) - 1L;
    private static final int Z_OFFSET = PACKED_Y_LENGTH;
    private static final int X_OFFSET = PACKED_Y_LENGTH + PACKED_Z_LENGTH;

    SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }
    public static SectionPos of(ChunkPos pos, int y) { return new SectionPos(pos.x, y, pos.z); }
    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }

    public static long offset(long packed, Direction d) { return offset(packed, d.getStepX(), d.getStepY(), d.getStepZ()); }
    public static long offset(long packed, int dx, int dy, int dz) { return asLong(x(packed) + dx, y(packed) + dy, z(packed) + dz); }

    public static int posToSectionCoord(double v) { return blockToSectionCoord((int) Math.floor(v)); }
    public static int blockToSectionCoord(int v) { return v >> 4; }
    public static int blockToSectionCoord(double v) { return (int) Math.floor(v) >> 4; }
    public static int sectionRelative(int v) { return v & 15; }
    public static short sectionRelativePos(BlockPos pos) {
        return (short) (sectionRelative(pos.getX()) << 8 | sectionRelative(pos.getZ()) << 4 | sectionRelative(pos.getY()));
    }
    public static int sectionRelativeX(short rel) { return rel >>> 8 & 15; }
    public static int sectionRelativeY(short rel) { return rel & 15; }
    public static int sectionRelativeZ(short rel) { return rel >>> 4 & 15; }
    public static int sectionToBlockCoord(int v) { return v << 4; }
    public static int sectionToBlockCoord(int v, int offset) { return sectionToBlockCoord(v) + offset; }

    public static int x(long packed) { return (int) (packed << 0 >> X_OFFSET); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return sectionToBlockCoord(x()); }
    public int minBlockY() { return sectionToBlockCoord(y()); }
    public int minBlockZ() { return sectionToBlockCoord(z()); }
    public int maxBlockX() { return sectionToBlockCoord(x(), 15); }
    public int maxBlockY() { return sectionToBlockCoord(y(), 15); }
    public int maxBlockZ() { return sectionToBlockCoord(z(), 15); }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
    public BlockPos center() { return origin().offset(8, 8, 8); }
    public ChunkPos chunk() { return new ChunkPos(x(), z()); }

    public static long asLong(BlockPos pos) { return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }

    public static long asLong(int x, int y, int z) {
        long packed = 0L;
        packed |= ((long) x & PACKED_X_MASK) << X_OFFSET;
        packed |= ((long) y & PACKED_Y_MASK);
        packed |= ((long) z & PACKED_Z_MASK) << Z_OFFSET;
        return packed;
    }

    public long asLong() { return asLong(x(), y(), z()); }

    public static long blockToSection(long packedBlock) {
        return asLong(blockToSectionCoord(BlockPos.getX(packedBlock)), blockToSectionCoord(BlockPos.getY(packedBlock)), blockToSectionCoord(BlockPos.getZ(packedBlock)));
    }

    @Override
    public SectionPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new SectionPos(x() + dx, y() + dy, z() + dz);
    }
}
