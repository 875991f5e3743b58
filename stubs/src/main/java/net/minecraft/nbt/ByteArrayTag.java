// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.ByteArrayTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag implements Tag {
    /**
     * Ignores the accounter, while Minecraft charges the array's length against its byte quota
     * before reading.
     */
    public static final TagType<ByteArrayTag> TYPE = TagType.of("BYTE[]", (in, acc) -> {
        int n = in.readInt();
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) data[i] = in.readByte();
        return new ByteArrayTag(data);
    });
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public ByteArrayTag(List<? extends Number> values) {
        this.data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
    }

    public byte[] getAsArray() { return data; }
    public int size() { return data.length; }

    @Override public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (byte v : data) output.writeByte(v);
    }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public TagType<ByteArrayTag> getType() { return TYPE; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    /**
     * Prints as [1, 2], while Minecraft prints the SNBT form [B;1B,2B].
     */
    @Override public String toString() { return Arrays.toString(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
