// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.LongArrayTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LongArrayTag implements Tag {
    public static final TagType<LongArrayTag> TYPE = TagType.of("LONG[]", (in, acc) -> {
        int n = in.readInt();
        // Allocates n longs with no charge to the accounter; the game charges the bytes first.
        long[] data = new long[n];
        for (int i = 0; i < n; i++) data[i] = in.readLong();
        return new LongArrayTag(data);
    });
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public LongArrayTag(List<? extends Number> values) {
        this.data = new long[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).longValue();
    }

    public long[] getAsArray() { return data; }
    public int size() { return data.length; }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long v : data) output.writeLong(v);
    }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public TagType<LongArrayTag> getType() { return TYPE; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    /**
     * Prints [1, 2]; the game prints [L;1L,2L].
     */
    @Override public String toString() { return Arrays.toString(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
