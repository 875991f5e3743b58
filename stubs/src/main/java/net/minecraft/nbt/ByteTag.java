// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.ByteTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    public static final TagType<ByteTag> TYPE = TagType.of("BYTE", (in, acc) -> valueOf(in.readByte()));
    private final byte data;

    ByteTag(byte data) {
        this.data = data;
    }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    /**
     * Builds a new tag on each call, while Minecraft hands out cached instances.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    public static ByteTag valueOf(boolean data) { return data ? ONE : ZERO; }

    @Override public void write(DataOutput output) throws IOException { output.writeByte(data); }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public TagType<ByteTag> getType() { return TYPE; }
    @Override public ByteTag copy() { return this; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    /**
     * Gives "5" for 5, while Minecraft gives the SNBT "5b".
     */
    @Override public String getAsString() { return String.valueOf(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof ByteTag t && t.data == data; }
    @Override public int hashCode() { return java.util.Objects.hashCode(data); }
}
