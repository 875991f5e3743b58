// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.ListTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * Charges no bytes to the accounter, unlike the game, which charges a fixed cost and four
     * bytes per element.
     */
    public static final TagType<ListTag> TYPE = TagType.of("LIST", (in, acc) -> {
        acc.pushDepth();
        try {
            byte type = in.readByte();
            int n = in.readInt();
            if (type == TAG_END && n > 0) throw new IOException("Missing type on ListTag");
            TagType<?> elementType = TagTypes.getType(type);
            List<Tag> list = new ArrayList<>(Math.max(0, n));
            for (int i = 0; i < n; i++) list.add(elementType.load(in, acc));
            return new ListTag(list, type);
        } finally {
            acc.popDepth();
        }
    });
    private final List<Tag> list;
    private byte type;

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        type = list.isEmpty() ? TAG_END : list.get(0).getId();
        output.writeByte(type);
        output.writeInt(list.size());
        for (Tag t : list) t.write(output);
    }

    @Override public byte getId() { return TAG_LIST; }
    @Override public TagType<ListTag> getType() { return TYPE; }
    public int getElementType() { return type; }

    private boolean updateType(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    public CompoundTag getCompound(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag t) return t;
        return new CompoundTag();
    }

    public ListTag getList(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof ListTag t) return t;
        return new ListTag();
    }

    public short getShort(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof ShortTag t ? t.getAsShort() : 0;
    }

    public int getInt(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof IntTag t ? t.getAsInt() : 0;
    }

    public int[] getIntArray(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag t ? t.getAsArray() : new int[0];
    }

    public long[] getLongArray(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof LongArrayTag t ? t.getAsArray() : new long[0];
    }

    public double getDouble(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag t ? t.getAsDouble() : 0.0;
    }

    public float getFloat(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof FloatTag t ? t.getAsFloat() : 0.0F;
    }

    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t.getId() == TAG_STRING ? t.getAsString() : t.toString();
    }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    @Override
    public Tag set(int i, Tag tag) {
        Tag old = get(i);
        if (!setTag(i, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return old;
    }

    @Override
    public void add(int i, Tag tag) {
        if (!addTag(i, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    @Override
    public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    public boolean setTag(int i, Tag tag) {
        if (!updateType(tag)) return false;
        list.set(i, tag);
        return true;
    }

    public boolean addTag(int i, Tag tag) {
        if (!updateType(tag)) return false;
        list.add(i, tag);
        return true;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy, type);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof ListTag t && t.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
