// Stand-in for Minecraft 1.21.1 net.minecraft.nbt.TagTypes: only what this mod calls.
package net.minecraft.nbt;

public final class TagTypes {
    private TagTypes() {
    }

    public static TagType<?> getType(int id) {
        return switch (id) {
            case Tag.TAG_END -> EndTag.TYPE;
            case Tag.TAG_BYTE -> ByteTag.TYPE;
            case Tag.TAG_SHORT -> ShortTag.TYPE;
            case Tag.TAG_INT -> IntTag.TYPE;
            case Tag.TAG_LONG -> LongTag.TYPE;
            case Tag.TAG_FLOAT -> FloatTag.TYPE;
            case Tag.TAG_DOUBLE -> DoubleTag.TYPE;
            case Tag.TAG_BYTE_ARRAY -> ByteArrayTag.TYPE;
            case Tag.TAG_STRING -> StringTag.TYPE;
            case Tag.TAG_LIST -> ListTag.TYPE;
            case Tag.TAG_COMPOUND -> CompoundTag.TYPE;
            case Tag.TAG_INT_ARRAY -> IntArrayTag.TYPE;
            case Tag.TAG_LONG_ARRAY -> LongArrayTag.TYPE;
            default -> TagType.createInvalid(id);
        };
    }
}
