// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.StringTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    public static final TagType<StringTag> TYPE = TagType.of("STRING", (in, acc) -> valueOf(in.readUTF()));
    private static final StringTag EMPTY = new StringTag("");
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) { return data.isEmpty() ? EMPTY : new StringTag(data); }

    @Override public void write(DataOutput output) throws IOException { output.writeUTF(data); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public TagType<StringTag> getType() { return TYPE; }
    @Override public StringTag copy() { return this; }
    @Override public String getAsString() { return data; }
    @Override public String toString() { return quoteAndEscape(data); }
    @Override public boolean equals(Object o) { return this == o || o instanceof StringTag t && t.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }

    public static String quoteAndEscape(String s) {
        // Always double quotes; the game switches to single quotes when the text holds a double
        // quote.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
