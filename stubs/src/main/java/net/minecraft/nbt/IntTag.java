// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.IntTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    public static final TagType<IntTag> TYPE = TagType.of("INT", (in, acc) -> valueOf(in.readInt()));
    private final int data;

    IntTag(int data) {
        this.data = data;
    }

    /**
     * Always a new object; the game shares cached instances for -128 to 1024.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeInt(data); }
    @Override public byte getId() { return TAG_INT; }
    @Override public TagType<IntTag> getType() { return TYPE; }
    @Override public IntTag copy() { return this; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String getAsString() { return String.valueOf(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof IntTag t && t.data == data; }
    @Override public int hashCode() { return java.util.Objects.hashCode(data); }
}
