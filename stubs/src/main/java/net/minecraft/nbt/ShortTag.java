// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.ShortTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    public static final TagType<ShortTag> TYPE = TagType.of("SHORT", (in, acc) -> valueOf(in.readShort()));
    private final short data;

    ShortTag(short data) {
        this.data = data;
    }

    /**
     * Always a new object; the game caches -128 to 1024.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeShort(data); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public TagType<ShortTag> getType() { return TYPE; }
    @Override public ShortTag copy() { return this; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    /**
     * The game appends s, as 5s.
     */
    @Override public String getAsString() { return String.valueOf(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof ShortTag t && t.data == data; }
    @Override public int hashCode() { return java.util.Objects.hashCode(data); }
}
