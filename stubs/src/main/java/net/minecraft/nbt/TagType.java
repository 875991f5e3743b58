// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.TagType: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public interface TagType<T extends Tag> {
    T load(DataInput input, NbtAccounter accounter) throws IOException;

    String getName();

    static TagType<EndTag> createInvalid(int id) {
        return new TagType<>() {
            @Override
            public EndTag load(DataInput input, NbtAccounter accounter) throws IOException {
                // The game throws IllegalArgumentException here, not IOException.
                throw new IOException("Invalid tag id: " + id);
            }

            @Override
            public String getName() { return "INVALID[" + id + "]"; }
        };
    }

    /** A type whose payload is read by a plain function. */
    static <T extends Tag> TagType<T> of(String name, Reader<T> reader) {
        return new TagType<>() {
            @Override
            public T load(DataInput input, NbtAccounter accounter) throws IOException { return reader.read(input, accounter); }

            @Override
            public String getName() { return name; }
        };
    }

    @FunctionalInterface
    interface Reader<T> {
        T read(DataInput input, NbtAccounter accounter) throws IOException;
    }
}
