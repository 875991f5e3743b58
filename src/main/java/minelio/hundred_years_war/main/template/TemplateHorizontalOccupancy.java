/*
 * Records which X/Z columns of each 16x16 horizontal section of a template hold at least one
 * non-air block, as a 256-bit mask stored in four longs per section. fromTemplate or the Builder
 * collects masks keyed by packed section X/Z, OR-merging sections that share X and Z. build()
 * drops empty masks and emits parallel arrays in sorted key order. Readers index sections
 * 0..sectionCount()-1 to read coordinates and mask words, test a local rectangle, or walk the
 * occupied columns. Instances copy their input arrays and offer no way to change them.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

/**
 * 模板的水平局部占位位图。
 *
 * <p>每个 bit 表示一个 section 内的 XZ 局部列，bit index 为
 * {@code z * 16 + x}，不携带任何具体世界坐标。
 */
public final class TemplateHorizontalOccupancy {
    /** 非空 section 的模板局部 section 坐标。 */
    private final int[] sectionXs;
    /**
     * Parallel to sectionXs: index i in both, plus words 4i..4i+3 of columnMasks, describe one
     * section. Bit z*16+x falls in word (z*16+x)>>>6, so each word holds four Z rows of 16 bits.
     */
    private final int[] sectionZs;
    /** 与 section 一一对应的 256-bit 列掩码，每个 section 占四个 long。 */
    private final long[] columnMasks;

    /**
     * Requires exactly four mask words per section; the arrays are cloned, so later changes by the
     * caller do not reach this instance.
     */
    public TemplateHorizontalOccupancy(int[] sectionXs, int[] sectionZs, long[] columnMasks) {
        if (sectionXs == null || sectionZs == null || columnMasks == null
                || sectionXs.length != sectionZs.length
                || columnMasks.length != sectionXs.length * 4) {
            throw new IllegalArgumentException("Invalid horizontal occupancy arrays");
        }
        this.sectionXs = sectionXs.clone();
        this.sectionZs = sectionZs.clone();
        this.columnMasks = columnMasks.clone();
    }

    public static TemplateHorizontalOccupancy fromTemplate(HywStructureTemplate template) {
        Builder builder = new Builder();
        // A null template yields an empty occupancy.
        if (template == null) {
            return builder.build();
        }

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry
                : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos sectionPos = entry.getKey();
            HywStructureTemplate.TemplateChunk section = entry.getValue();
            if (sectionPos == null || section == null || section.isEmpty()) {
                continue;
            }

            long[] columnMask = new long[4];
            // 4096 is the block count of a 16x16x16 section; every non-air block sets its column's
            // bit.
            for (int localIndex = 0; localIndex < 4096; localIndex++) {
                BlockState state = section.getBlock(localIndex);
                if (state == null || state.isAir()) {
                    continue;
                }

                // The low eight bits are taken as the column index. For example, localIndex 0x1A5
                // gives column 165, which is z 10, x 5, and lands in word 2 at bit 37.
                int columnIndex = localIndex & 0xFF;
                columnMask[columnIndex >>> 6] |= 1L << (columnIndex & 63);
            }
            // Sections with equal X and Z are OR-merged whatever else their keys hold; an all-air
            // section adds a zero mask, which build() drops.
            builder.mergeSection(sectionPos.x, sectionPos.z, columnMask);
        }
        return builder.build();
    }

    public boolean isEmpty() {
        return sectionXs.length == 0;
    }

    public int sectionCount() {
        return sectionXs.length;
    }

    public int sectionX(int index) {
        return sectionXs[index];
    }

    public int sectionZ(int index) {
        return sectionZs[index];
    }

    public long maskWord(int sectionIndex, int wordIndex) {
        return columnMasks[sectionIndex * 4 + wordIndex];
    }

    /**
     * 判断 section 内的一个局部矩形是否与模板占位相交。
     */
    public boolean intersectsLocalRectangle(int sectionIndex, int minX, int maxX, int minZ, int maxZ) {
        // An out-of-range index returns false instead of throwing.
        if (sectionIndex < 0 || sectionIndex >= sectionXs.length) {
            return false;
        }

        // Bounds are clamped to 0..15; a rectangle lying entirely outside the section ends up with
        // min above max and returns false.
        minX = Math.max(0, minX);
        maxX = Math.min(15, maxX);
        minZ = Math.max(0, minZ);
        maxZ = Math.min(15, maxZ);
        if (minX > maxX || minZ > maxZ) {
            return false;
        }

        int width = maxX - minX + 1;
        // Bits minX..maxX are set. For example, minX=3 and maxX=6 give width 4 and a mask of
        // 0xF<<3 = 0x78.
        int xMask = width == 16 ? 0xFFFF : ((1 << width) - 1) << minX;
        int maskOffset = sectionIndex * 4;
        for (int z = minZ; z <= maxZ; z++) {
            // Row z sits in word z>>>2 at bit offset (z&3)*16; for example, z=5 reads word 1
            // shifted right by 16.
            long word = columnMasks[maskOffset + (z >>> 2)];
            int rowMask = (int) ((word >>> ((z & 3) << 4)) & 0xFFFFL);
            if ((rowMask & xMask) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 遍历所有被占用的局部列，回调参数为 section 坐标和 section 内的列索引。
     */
    public void forEachOccupiedColumn(OccupiedColumnConsumer consumer) {
        if (consumer == null) {
            return;
        }

        for (int sectionIndex = 0; sectionIndex < sectionXs.length; sectionIndex++) {
            int maskOffset = sectionIndex * 4;
            for (int wordIndex = 0; wordIndex < 4; wordIndex++) {
                long word = columnMasks[maskOffset + wordIndex];
                while (word != 0L) {
                    // Takes the lowest set bit; clearing it after the callback makes the loop run
                    // once per occupied column, in ascending order.
                    int bit = Long.numberOfTrailingZeros(word);
                    consumer.accept(
                            sectionXs[sectionIndex],
                            sectionZs[sectionIndex],
                            (wordIndex << 6) | bit);
                    word &= word - 1L;
                }
            }
        }
    }

    @FunctionalInterface
    public interface OccupiedColumnConsumer {
        void accept(int sectionX, int sectionZ, int localColumnIndex);
    }

    public static final class Builder {
        /**
         * build() does not clear this map, so a builder can keep collecting after building.
         */
        private final Long2ObjectOpenHashMap<long[]> masksBySection = new Long2ObjectOpenHashMap<>();

        public void markColumn(int sectionX, int sectionZ, int localColumnIndex) {
            // Indexes outside 0..255 are ignored without error.
            if (localColumnIndex < 0 || localColumnIndex >= 256) {
                return;
            }
            long key = packSection(sectionX, sectionZ);
            long[] mask = masksBySection.computeIfAbsent(key, ignored -> new long[4]);
            mask[localColumnIndex >>> 6] |= 1L << (localColumnIndex & 63);
        }

        public void mergeSection(int sectionX, int sectionZ, long[] words) {
            // Arrays that are null or not exactly four words long are ignored.
            if (words == null || words.length != 4) {
                return;
            }
            long key = packSection(sectionX, sectionZ);
            long[] mask = masksBySection.computeIfAbsent(key, ignored -> new long[4]);
            for (int i = 0; i < 4; i++) {
                mask[i] |= words[i];
            }
        }

        public TemplateHorizontalOccupancy build() {
            long[] keys = masksBySection.keySet().toLongArray();
            // Sorting gives a fixed order, first by Z as signed, then by X as the unsigned low
            // half; within one Z, x=-1 (low half 0xFFFFFFFF) comes after x=5.
            Arrays.sort(keys);

            // A first pass counts non-empty masks so the output arrays are sized exactly.
            int nonEmptyCount = 0;
            for (long key : keys) {
                long[] mask = masksBySection.get(key);
                if (mask != null && (mask[0] | mask[1] | mask[2] | mask[3]) != 0L) {
                    nonEmptyCount++;
                }
            }

            int[] sectionXs = new int[nonEmptyCount];
            int[] sectionZs = new int[nonEmptyCount];
            long[] masks = new long[nonEmptyCount * 4];
            int outputIndex = 0;
            for (long key : keys) {
                long[] mask = masksBySection.get(key);
                if (mask == null || (mask[0] | mask[1] | mask[2] | mask[3]) == 0L) {
                    continue;
                }
                sectionXs[outputIndex] = unpackSectionX(key);
                sectionZs[outputIndex] = unpackSectionZ(key);
                System.arraycopy(mask, 0, masks, outputIndex * 4, 4);
                outputIndex++;
            }
            return new TemplateHorizontalOccupancy(sectionXs, sectionZs, masks);
        }
    }

    private static long packSection(int sectionX, int sectionZ) {
        // X is masked to 32 bits so a negative X cannot fill the high half; Z occupies the high
        // half.
        return (sectionX & 0xFFFFFFFFL) | ((long) sectionZ << 32);
    }

    private static int unpackSectionX(long key) {
        // The cast keeps the low 32 bits, restoring X with its sign.
        return (int) key;
    }

    private static int unpackSectionZ(long key) {
        // The unsigned shift moves Z back down, and the cast restores its sign.
        return (int) (key >>> 32);
    }
}
