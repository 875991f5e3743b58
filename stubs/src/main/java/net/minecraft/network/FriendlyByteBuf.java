// Stand-in for Minecraft 1.21.1 net.minecraft.network.FriendlyByteBuf: only what this mod calls.
package net.minecraft.network;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A view over a netty buffer with the game's value encodings: VarInts, length-prefixed UTF-8
 * strings, UUIDs as two longs, block positions packed in a long. Releasing it releases the
 * buffer it wraps.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public static final int DEFAULT_NBT_QUOTA = 2097152;
    public static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_VARINT_SIZE = 5;
    private static final int MAX_VARLONG_SIZE = 10;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public static int getVarIntSize(int value) {
        for (int i = 1; i < MAX_VARINT_SIZE; i++) {
            if ((value & -1 << i * 7) == 0) {
                return i;
            }
        }
        return MAX_VARINT_SIZE;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int size = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << size++ * 7;
            if (size > MAX_VARINT_SIZE) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((b & 128) == 128);
        return value;
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0L;
        int size = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << size++ * 7;
            if (size > MAX_VARLONG_SIZE) {
                throw new IllegalStateException("VarLong too big");
            }
        } while ((b & 128) == 128);
        return value;
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) {
            // The game throws EncoderException for oversize strings, and DecoderException on
            // reads.
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxLength * 3;
        if (bytes.length > maxBytes) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        }
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = readVarInt();
        if (length > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (length > readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + readableBytes());
        }
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> enumClass) {
        return enumClass.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) {
            writeVarInt(value);
        }
        return this;
    }

    public int[] readVarIntArray() {
        int length = readVarInt();
        if (length > readableBytes()) {
            throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + readableBytes());
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = readVarInt();
        }
        return values;
    }

    /** The position, the face as an enum index, the hit point as offsets from the block corner, and whether it was inside. */
    public void writeBlockHitResult(BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        writeBlockPos(pos);
        writeEnum(hit.getDirection());
        Vec3 location = hit.getLocation();
        writeFloat((float) (location.x - pos.getX()));
        writeFloat((float) (location.y - pos.getY()));
        writeFloat((float) (location.z - pos.getZ()));
        writeBoolean(hit.isInside());
    }

    public BlockHitResult readBlockHitResult() {
        BlockPos pos = readBlockPos();
        Direction direction = readEnum(Direction.class);
        float x = readFloat();
        float y = readFloat();
        float z = readFloat();
        boolean inside = readBoolean();
        return new BlockHitResult(new Vec3(pos.getX() + (double) x, pos.getY() + (double) y, pos.getZ() + (double) z), direction, pos, inside);
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation location) {
        return writeUtf(location.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH));
    }

    /** A tag in NBT's binary form (its type, then its value); null is written as the end tag. */
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        try {
            // Writes an empty name after the type byte; the game's network form omits the name, so
            // the bytes differ.
            NbtIo.writeUnnamedTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            // The game throws netty's EncoderException here.
            throw new IllegalArgumentException("Failed to write NBT", e);
        }
        return this;
    }

    @Nullable
    public CompoundTag readNbt() {
        Tag tag = readNbt(NbtAccounter.create(DEFAULT_NBT_QUOTA));
        if (tag != null && !(tag instanceof CompoundTag)) {
            // The game throws netty's DecoderException here.
            throw new IllegalStateException("Not a compound tag: " + tag);
        }
        return (CompoundTag) tag;
    }

    /** The tag read, or null for the end tag. */
    @Nullable
    public Tag readNbt(NbtAccounter accounter) {
        try {
            // Expects the name string the writer adds; the game reads type then payload with no
            // name.
            Tag tag = NbtIo.readUnnamedTag(new ByteBufInputStream(this), accounter);
            return tag.getId() == Tag.TAG_END ? null : tag;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read NBT", e);
        }
    }
}
