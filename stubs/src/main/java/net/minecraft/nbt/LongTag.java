// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.LongTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    public static final TagType<LongTag> TYPE = TagType.of("LONG", (in, acc) -> valueOf(in.readLong()));
    private final long data;

    LongTag(long data) {
        this.data = data;
    }

    /**
     * Always a new object; the game caches -128 to 1024.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeLong(data); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public TagType<LongTag> getType() { return TYPE; }
    @Override public LongTag copy() { return this; }
    @Override public long getAsLong() { return data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    /**
     * The game appends L, as 5L.
     */
    @Override public String getAsString() { return String.valueOf(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof LongTag t && t.data == data; }
    @Override public int hashCode() { return java.util.Objects.hashCode(data); }
}
