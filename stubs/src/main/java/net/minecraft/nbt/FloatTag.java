// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.FloatTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    public static final TagType<FloatTag> TYPE = TagType.of("FLOAT", (in, acc) -> valueOf(in.readFloat()));
    private final float data;

    FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeFloat(data); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public TagType<FloatTag> getType() { return TYPE; }
    @Override public FloatTag copy() { return this; }
    @Override public long getAsLong() { return (long) data; }
    /**
     * Truncates, so -1.5 gives -1; the game floors to -2, also for short and byte.
     */
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return data; }
    @Override public Number getAsNumber() { return data; }
    /**
     * The game appends f, as 1.5f.
     */
    @Override public String getAsString() { return String.valueOf(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof FloatTag t && t.data == data; }
    @Override public int hashCode() { return java.util.Objects.hashCode(data); }
}
