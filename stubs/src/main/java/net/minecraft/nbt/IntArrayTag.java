// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.IntArrayTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IntArrayTag implements Tag {
    public static final TagType<IntArrayTag> TYPE = TagType.of("INT[]", (in, acc) -> {
        int n = in.readInt();
        // Allocates n ints with no charge to the accounter; the game charges the bytes first.
        int[] data = new int[n];
        for (int i = 0; i < n; i++) data[i] = in.readInt();
        return new IntArrayTag(data);
    });
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public IntArrayTag(List<? extends Number> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).intValue();
    }

    public int[] getAsArray() { return data; }
    public int size() { return data.length; }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int v : data) output.writeInt(v);
    }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public TagType<IntArrayTag> getType() { return TYPE; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    /**
     * Prints [1, 2]; the game prints [I;1,2].
     */
    @Override public String toString() { return Arrays.toString(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
