// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.DoubleTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    public static final TagType<DoubleTag> TYPE = TagType.of("DOUBLE", (in, acc) -> valueOf(in.readDouble()));
    private final double data;

    DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeDouble(data); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public TagType<DoubleTag> getType() { return TYPE; }
    @Override public DoubleTag copy() { return this; }
    /**
     * These casts truncate toward zero, so -1.5 gives -1 from getAsLong, getAsInt, getAsShort and
     * getAsByte, while Minecraft floors first and gives -2.
     */
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String getAsString() { return String.valueOf(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof DoubleTag t && t.data == data; }
    @Override public int hashCode() { return java.util.Objects.hashCode(data); }
}
