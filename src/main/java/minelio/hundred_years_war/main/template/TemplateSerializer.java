/*
 * Reads and writes structure templates in a binary layout with three parts. A header holds magic
 * bytes, a version byte and a flag byte. A length-prefixed metadata block follows, then an
 * LZ4-compressed data block preceded by its uncompressed and compressed lengths. Writing first
 * builds a block palette from every non-air state, stores that palette inside the metadata, and
 * then encodes each 16×16×16 section as palette-id runs followed by optional tile tags, with an
 * optional entity list after all sections. Readers can stop after the metadata, decode the whole
 * template through a builder, or replay only the run data to rebuild the per-column occupancy
 * bitmap that ends the metadata. Fields must be read in exactly the order the writer emits them,
 * because only strings, tags and the two blocks carry byte lengths.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

public class TemplateSerializer {

    /**
     * The first four bytes of every file; each reader here and the occupancy upgrade reject a
     * stream whose first four bytes differ.
     */
    private static final byte[] MAGIC_NUMBER = "HYWT".getBytes(StandardCharsets.US_ASCII);
    /**
     * Written into each header; the readers here accept only this exact value, so a file stamped
     * with any other version fails with "Unsupported version".
     */
    private static final byte VERSION = 5;
    /**
     * Int written just before the occupancy bitmap at the end of the metadata; a reader that finds
     * any other int in that position treats the bitmap as absent or invalid.
     */
    private static final int HORIZONTAL_OCCUPANCY_MAGIC = 0x48594F31; // "HYO1"
    private static final Gson GSON =
            new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The safe instance is LZ4's pure-Java implementation, using neither native code nor Unsafe;
     * the compressor and decompressor below are shared statics used by every call.
     */
    private static final LZ4Factory LZ4 = LZ4Factory.safeInstance();
    private static final LZ4Compressor LZ4_COMPRESSOR = LZ4.fastCompressor();
    private static final LZ4FastDecompressor LZ4_DECOMPRESSOR = LZ4.fastDecompressor();

    /**
     * Bits of the header's flag byte. The entity and block-data bits decide whether the data block
     * holds the entity list and the per-section tile tags, the mirror bit is carried into the
     * rebuilt template, and the compressed bit tells readers to run the LZ4 decompressor.
     */
    private static final byte FLAG_INCLUDES_ENTITIES = 0x01;
    private static final byte FLAG_INCLUDES_BLOCK_DATA = 0x02;
    private static final byte FLAG_HAS_MIRROR = 0x04;
    private static final byte FLAG_COMPRESSED = 0x08;
    private static final byte FLAG_ENABLE_GENERATION = 0x10;

    /**
     * Thrown when the metadata ends before any occupancy marker, as its own IOException subtype so
     * callers can catch it apart from other read failures.
     */
    public static final class MissingHorizontalOccupancyException extends IOException {
        public MissingHorizontalOccupancyException() {
            super("HYWT template is missing the required horizontal occupancy bitmap");
        }
    }


    // ==================== Public Entry Points ====================

    public static void serialize(HywStructureTemplate template, File file) throws IOException {
        serialize(template, file.toPath());
    }

    /**
     * Writes the complete template to a temporary sibling file and then moves it over the target,
     * so the target is either left as it was or replaced by a whole file. A path whose absolute
     * form has no parent is rejected, and missing directories are created. If writing or moving
     * throws, the finally block deletes the temporary file; the flag skips that step once the move
     * has succeeded.
     */
    public static void serialize(HywStructureTemplate template, Path path) throws IOException {
        Path absolutePath = path.toAbsolutePath();
        Path parent = absolutePath.getParent();
        if (parent == null) {
            throw new IOException("Template path has no parent directory: " + path);
        }
        Files.createDirectories(parent);
        // The temporary name is a dot, the target's file name and a random part, and it sits in
        // the target's own directory so the later move stays on one file system.
        Path temporaryPath = Files.createTempFile(parent, "." + absolutePath.getFileName(), ".tmp");
        boolean replaced = false;
        try {
            try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(temporaryPath))) {
                BlockPalette palette = buildPalette(template);
                // The palette is built before any byte is written because the metadata, which
                // comes before the data block, must already list every palette id the data block
                // will use.
                writeSerializedTemplate(bos, template, palette);
            }
            moveCompletedTemplate(temporaryPath, absolutePath);
            replaced = true;
        } finally {
            if (!replaced) {
                Files.deleteIfExists(temporaryPath);
            }
        }
    }

    /**
     * Tries an atomic replace first; where the file system cannot move atomically, it falls back
     * to a plain replace, which lacks that all-or-nothing guarantee.
     */
    private static void moveCompletedTemplate(Path temporaryPath, Path targetPath) throws IOException {
        try {
            Files.move(
                    temporaryPath,
                    targetPath,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporaryPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Produces the same bytes a file write would, held in memory.
     */
    public static byte[] serializeToBytes(HywStructureTemplate template) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (BufferedOutputStream bos = new BufferedOutputStream(baos)) {
            BlockPalette palette = buildPalette(template);
            writeSerializedTemplate(bos, template, palette);
        }
        // The try block must have closed before this call: closing the BufferedOutputStream
        // flushes its buffered bytes into baos, and reading baos earlier could return a truncated
        // template.
        return baos.toByteArray();
    }

    /**
     * Each block is first built in its own byte array so its exact length can be written in front
     * of it, which is what lets readers read or skip the metadata without parsing the data block.
     */
    private static void writeSerializedTemplate(
            OutputStream out,
            HywStructureTemplate template,
            BlockPalette palette
    ) throws IOException {
        // A template containing a spawn point block is written with block data even if the
        // template did not ask for it, so both the header flag and the per-section tile lists are
        // present whenever such a block exists.
        boolean containsSpawnPoint = containsSpawnPointBlocks(template);
        boolean effectiveIncludeBlockData = template.includesBlockData() || containsSpawnPoint;

        writeHeader(out, template, effectiveIncludeBlockData);

        ByteArrayOutputStream metaOut = new ByteArrayOutputStream();
        writeMetadata(metaOut, template, palette);
        byte[] metadata = metaOut.toByteArray();
        writeVarInt(out, metadata.length);
        out.write(metadata);

        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
        writeData(dataOut, template, palette, effectiveIncludeBlockData);
        byte[] uncompressedData = dataOut.toByteArray();
        // Compression is unconditional here, matching the flag writeHeader always sets; the
        // uncompressed length is stored first because the LZ4 fast decompressor needs the exact
        // original size.
        byte[] compressedData = LZ4_COMPRESSOR.compress(uncompressedData);
        writeVarInt(out, uncompressedData.length);
        writeVarInt(out, compressedData.length);
        out.write(compressedData);
    }

    public static TemplateMetadata deserializeMetadata(File file) throws IOException {
        return deserializeMetadata(file.toPath());
    }

    public static TemplateMetadata deserializeMetadata(Path path) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(path))) {
            return deserializeMetadata(bis);
        }
    }

    /**
     * Reads only the header and metadata and never touches the data block, so its cost does not
     * depend on how many blocks the template holds. The flag byte is required to exist but is not
     * interpreted; the version is handed on to the version gates in readMetadataOnly.
     */
    private static TemplateMetadata deserializeMetadata(BufferedInputStream bis) throws IOException {
        byte[] magic = bis.readNBytes(4);
        if (!Arrays.equals(magic, MAGIC_NUMBER)) {
            throw new IOException("Invalid file format");
        }

        // read returns -1 at end of stream; testing it before the cast reports a truncated header
        // as EOF rather than as an unsupported version.
        int versionByte = bis.read();
        if (versionByte == -1) throw new EOFException("Unexpected end of stream while reading version");
        byte version = (byte) versionByte;
        if (version != VERSION) {
            throw new IOException("Unsupported version: " + version);
        }

        int flagsByte = bis.read();
        if (flagsByte == -1) throw new EOFException("Unexpected end of stream while reading flags");
        int metadataSize = readVarInt(bis);
        // readNBytes returns fewer bytes only when the stream ends, so the length comparison
        // detects truncation.
        byte[] metadata = bis.readNBytes(metadataSize);
        if (metadata.length != metadataSize) {
            throw new EOFException("Unexpected end of stream while reading metadata");
        }

        try (ByteArrayInputStream metaIn = new ByteArrayInputStream(metadata)) {
            return readMetadataOnly(metaIn, version);
        }
    }

    public static HywStructureTemplate deserializeFull(File file) throws IOException {
        return deserializeFull(file.toPath());
    }

    public static HywStructureTemplate deserializeFull(Path path) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(path))) {
            return deserializeFromBufferedStream(bis);
        }
    }

    public static HywStructureTemplate deserializeFromBytes(byte[] data) throws IOException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             BufferedInputStream bis = new BufferedInputStream(bais)) {
            return deserializeFromBufferedStream(bis);
        }
    }

    /**
     * Full decode: checks the header, reads both blocks whole into memory, decompresses the data
     * block when the compressed flag is set, and hands the two arrays to readTemplate as separate
     * streams so the metadata and data cursors advance independently.
     */
    private static HywStructureTemplate deserializeFromBufferedStream(BufferedInputStream bis) throws IOException {
        byte[] magic = bis.readNBytes(4);
        if (!Arrays.equals(magic, MAGIC_NUMBER)) {
            throw new IOException("Invalid file format");
        }

        int versionByte = bis.read();
        if (versionByte == -1) throw new EOFException("Unexpected end of stream while reading version");
        byte version = (byte) versionByte;
        if (version != VERSION) {
            throw new IOException("Unsupported version: " + version);
        }

        int flagsByte = bis.read();
        if (flagsByte == -1) throw new EOFException("Unexpected end of stream while reading flags");
        byte flags = (byte) flagsByte;
        boolean includeEntities = (flags & FLAG_INCLUDES_ENTITIES) != 0;
        boolean includeBlockData = (flags & FLAG_INCLUDES_BLOCK_DATA) != 0;
        boolean hasMirror = (flags & FLAG_HAS_MIRROR) != 0;
        boolean isCompressed = (flags & FLAG_COMPRESSED) != 0;
        boolean enableGeneration = (flags & FLAG_ENABLE_GENERATION) != 0;
        int metadataSize = readVarInt(bis);
        byte[] metadataBytes = bis.readNBytes(metadataSize);
        if (metadataBytes.length != metadataSize) {
            throw new EOFException("Unexpected end of stream while reading metadata");
        }
        int uncompressedSize = readVarInt(bis);
        int compressedSize = readVarInt(bis);
        byte[] compressedData = bis.readNBytes(compressedSize);
        if (compressedData.length != compressedSize) {
            throw new EOFException("Unexpected end of stream while reading data section");
        }

        // Without the compressed flag the stored bytes are used as they are, and the uncompressed
        // length read above plays no part.
        byte[] uncompressedData = isCompressed
                ? decompressData(compressedData, uncompressedSize)
                : compressedData;

        ByteArrayInputStream metaIn = new ByteArrayInputStream(metadataBytes);
        ByteArrayInputStream dataIn = new ByteArrayInputStream(uncompressedData);
        return readTemplate(metaIn, dataIn, includeEntities, includeBlockData, hasMirror, version);
    }

    // ==================== Header ====================

    private static void writeHeader(OutputStream out, HywStructureTemplate template, boolean includeBlockData) throws IOException {
        // Magic, version and flags take exactly six bytes, which every reader consumes before the
        // metadata length.
        out.write(MAGIC_NUMBER);
        out.write(VERSION);
        byte flags = 0;
        if (template.includesEntities()) flags |= FLAG_INCLUDES_ENTITIES;
        if (includeBlockData) flags |= FLAG_INCLUDES_BLOCK_DATA;
        if (template.hasMirrorVersion()) flags |= FLAG_HAS_MIRROR;
        if (template.isGenerationEnabled()) flags |= FLAG_ENABLE_GENERATION;
        // Set on every write, whatever the template says.
        flags |= FLAG_COMPRESSED;
        out.write(flags);
    }

    // ==================== Metadata ====================

    private static void writeMetadata(OutputStream out, HywStructureTemplate template, BlockPalette palette) throws IOException {
        // This field order is the contract with readMetadataOnly and readTemplate; adding,
        // removing or reordering a field needs the same change in both readers.
        writeString(out, template.getName());
        writeString(out, template.getCategory());
        writeString(out, template.getDescription());

        // Size and entrance use varints: a value from 0 to 127 takes one byte, while any negative
        // value takes five.
        writeVarInt(out, template.getSize().getX());
        writeVarInt(out, template.getSize().getY());
        writeVarInt(out, template.getSize().getZ());
        writeVarInt(out, template.getEntrance().getX());
        writeVarInt(out, template.getEntrance().getY());
        writeVarInt(out, template.getEntrance().getZ());

        writeString(out, template.getAuthor());
        // Long, float and ints are fixed-width and big-endian through ByteBuffer.
        writeLong(out, template.getCreatedTime());
        writeFloat(out, template.getPlayerYaw());
        // Booleans are one byte each; the readers treat any non-zero byte as true.
        out.write(template.isGenerationEnabled() ? 1 : 0);
        writeVarInt(out, template.getGenerationWeight());
        writeVarInt(out, template.getConnectionLayerDepth());
        writeInt(out, template.getMinGenerationHeight());
        writeInt(out, template.getMaxGenerationHeight());
        out.write(template.isGenerateOnSurface() ? 1 : 0);

        Map<String, JsonElement> attributes = template.getCustomAttributes();
        writeVarInt(out, attributes.size());
        for (Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
            writeString(out, entry.getKey());
            // A null map value is stored as the JSON text null, so every attribute is written as a
            // key string plus a JSON string.
            JsonElement value = entry.getValue() == null ? JsonNull.INSTANCE : entry.getValue();
            writeString(out, GSON.toJson(value));
        }

        // Because the palette sits inside the metadata without a byte length, a metadata-only
        // reader still has to parse each entry to reach the block counts.
        palette.write(out);

        writeVarInt(out, template.getTotalBlocks());
        writeVarInt(out, template.getBlockCount().size());
        for (Map.Entry<String, Integer> entry : template.getBlockCount().entrySet()) {
            writeString(out, entry.getKey());
            writeVarInt(out, entry.getValue());
        }

        // The bitmap is the last metadata element; appendHorizontalOccupancyIfUnchanged depends on
        // this position when it adds one to the end of an existing metadata block.
        writeHorizontalOccupancy(out, TemplateHorizontalOccupancy.fromTemplate(template));
    }

    // ==================== Data (RLE + Tile Data) ====================
    // The RLE runs cover the 4096 local indices of each 16^3 section in order.

    private static void writeData(OutputStream out, HywStructureTemplate template, BlockPalette palette, boolean includeBlockData) throws IOException {
        // Each section record is its X, Y and Z, then its runs and, with block data, its tile
        // tags; the entity list comes after all sections and only when the template includes
        // entities.
        Map<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> chunks = template.getChunks();
        writeVarInt(out, chunks.size());

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : chunks.entrySet()) {
            HywStructureTemplate.ChunkPos pos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();

            writeVarInt(out, pos.x);
            writeVarInt(out, pos.y);
            writeVarInt(out, pos.z);

            writeChunkData(out, chunk, palette, includeBlockData);
        }

        if (template.includesEntities()) {
            writeVarInt(out, template.getEntities().size());
            for (HywStructureTemplate.EntityData entity : template.getEntities()) {
                writeString(out, entity.entityType);
                writeVarInt(out, entity.relativePos.getX());
                writeVarInt(out, entity.relativePos.getY());
                writeVarInt(out, entity.relativePos.getZ());
                writeCompoundTag(out, entity.nbt);
            }
        }
    }

    /**
     * Visits all 4096 cells of each section and returns at the first spawn point block, so a
     * template without one costs 4096 lookups per section; a null template counts as having none.
     */
    private static boolean containsSpawnPointBlocks(HywStructureTemplate template) {
        if (template == null) return false;
        for (HywStructureTemplate.TemplateChunk chunk : template.getChunks().values()) {
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        if (state != null && state.is(ModBlocks.SPAWN_POINT.get())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Encodes the 4096 cells as (palette id, length) runs in two passes. The first pass counts
     * runs, because the count is written before the runs, and gathers tile tags; the second pass
     * emits the runs. Null states and every air state share id 0. Example: 4000 air cells followed
     * by 96 cells of one state give a run count of 2 and the runs (0, 4000) and (id, 96).
     */
    private static void writeChunkData(OutputStream out, HywStructureTemplate.TemplateChunk chunk,
                                       BlockPalette palette, boolean includeBlockData) throws IOException {
        int lastPaletteId = -1;
        int runCount = 0;
        List<CompoundTag> tileTags = new ArrayList<>();

        // First pass: analyze blocks and count runs, collect tile entities
        for (int i = 0; i < 4096; i++) {
            BlockState state = chunk.getBlock(i);
            // Must match the id computation of the second pass exactly, or the run count written
            // below would disagree with the number of runs emitted.
            int paletteId = (state == null || state.isAir()) ? 0 : palette.getId(state);

            if (paletteId != lastPaletteId) {
                runCount++;
                lastPaletteId = paletteId;
            }

            // Tile tags are kept only for non-air cells and only when block data is included; a
            // tag on an air cell is dropped.
            if (includeBlockData && state != null && !state.isAir()) {
                CompoundTag tag = chunk.getTileData(i);
                if (tag != null) {
                    // The index packs x in its low four bits, z in the next four and y in the top
                    // four, so i = y*256 + z*16 + x; for i = 300 this gives x = 12, z = 2, y = 1.
                    int x = i & 0xF;
                    int y = (i >>> 8) & 0xF;
                    int z = (i >>> 4) & 0xF;
                    // Tile tags are written as a flat list after the runs, so each carries its own
                    // local position as byte keys x, y and z for the reader to place it.
                    tag.putByte("x", (byte) x);
                    tag.putByte("y", (byte) y);
                    tag.putByte("z", (byte) z);
                    tileTags.add(tag);
                }
            }
        }

        // Write run-length encoded blocks
        writeVarInt(out, runCount);
        // Resetting to -1 makes the first cell always open a new run, since no palette id is
        // negative, and runLength 0 keeps that empty starting run from being written. Because a
        // run is only written when the next one begins, the last run is still pending when the
        // loop ends and is flushed after it; with 4096 cells there is always one.
        lastPaletteId = -1;
        int runLength = 0;

        for (int i = 0; i < 4096; i++) {
            BlockState state = chunk.getBlock(i);
            int paletteId = (state == null || state.isAir()) ? 0 : palette.getId(state);

            if (paletteId == lastPaletteId) {
                runLength++;
            } else {
                if (runLength > 0) {
                    writeVarInt(out, lastPaletteId);
                    writeVarInt(out, runLength);
                }
                lastPaletteId = paletteId;
                runLength = 1;
            }
        }
        // Flush last run
        writeVarInt(out, lastPaletteId);
        writeVarInt(out, runLength);

        // Tile entity data
        if (includeBlockData) {
            // The tag count is written only under the block-data flag, and readers read it only
            // when the header carries that flag.
            writeVarInt(out, tileTags.size());
            for (CompoundTag tag : tileTags) {
                writeCompoundTag(out, tag);
            }
        }
    }

    // ==================== Block Palette ====================
    // Maps block states to palette indices; index 0 is air

    private static class BlockPalette {
        /**
         * States in id order, with the reverse lookup in stateToId; ids are dense and follow
         * first-seen order.
         */
        private final List<BlockState> states = new ArrayList<>();
        private final Map<BlockState, Integer> stateToId = new HashMap<>();

        /**
         * A new palette holds the default air state at id 0, so every other state gets an id from
         * 1 upward.
         */
        BlockPalette() {
            states.add(Blocks.AIR.defaultBlockState());
            stateToId.put(Blocks.AIR.defaultBlockState(), 0);
        }

        /**
         * Returns the existing id, or appends the state and returns its new index; calling it is
         * also how states are registered.
         */
        int getId(BlockState state) {
            return stateToId.computeIfAbsent(state, s -> {
                states.add(s);
                return states.size() - 1;
            });
        }

        BlockState getState(int id) {
            // Any id outside the palette decodes to air, which the section reader then skips.
            return (id >= 0 && id < states.size()) ? states.get(id) : Blocks.AIR.defaultBlockState();
        }

        void write(OutputStream out) throws IOException {
            writeVarInt(out, states.size());
            for (BlockState state : states) {
                writeBlockState(out, state);
            }
        }

        /**
         * Replaces the constructor's air entry with exactly the stored list; the writer always
         * stores air first, so id 0 is air for palettes written here. If a state appears twice, as
         * when two unknown blocks both decode to air, the list keeps both ids while the map keeps
         * the later one.
         */
        static BlockPalette read(InputStream in) throws IOException {
            BlockPalette palette = new BlockPalette();
            palette.states.clear();
            palette.stateToId.clear();
            int size = readVarInt(in);
            for (int i = 0; i < size; i++) {
                BlockState state = readBlockState(in);
                palette.states.add(state);
                palette.stateToId.put(state, i);
            }
            return palette;
        }
    }

    /**
     * Registers every non-air state of every section in x, y, z loop order, so ids follow that
     * traversal; the palette is then written in the metadata and queried again by writeChunkData.
     */
    private static BlockPalette buildPalette(HywStructureTemplate template) {
        BlockPalette palette = new BlockPalette();
        for (HywStructureTemplate.TemplateChunk chunk : template.getChunks().values()) {
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        if (state != null && !state.isAir()) {
                            palette.getId(state);
                        }
                    }
                }
            }
        }
        return palette;
    }

    /**
     * A null occupancy is written as an empty bitmap, so the marker is always present and the
     * metadata always ends with it. Each section takes its X, its Z and four 64-bit words, 256
     * bits in all.
     */
    private static void writeHorizontalOccupancy(OutputStream out, TemplateHorizontalOccupancy occupancy) throws IOException {
        TemplateHorizontalOccupancy safeOccupancy = occupancy == null
                ? new TemplateHorizontalOccupancy(new int[0], new int[0], new long[0])
                : occupancy;
        writeInt(out, HORIZONTAL_OCCUPANCY_MAGIC);
        writeVarInt(out, safeOccupancy.sectionCount());
        for (int sectionIndex = 0; sectionIndex < safeOccupancy.sectionCount(); sectionIndex++) {
            writeVarInt(out, safeOccupancy.sectionX(sectionIndex));
            writeVarInt(out, safeOccupancy.sectionZ(sectionIndex));
            for (int wordIndex = 0; wordIndex < 4; wordIndex++) {
                writeLong(out, safeOccupancy.maskWord(sectionIndex, wordIndex));
            }
        }
    }

    /**
     * Returns null when no bytes remain or when the next int is not the marker; in the second case
     * those four bytes have already been consumed. available() reports the remaining bytes here
     * because the callers pass a ByteArrayInputStream over the metadata.
     */
    private static TemplateHorizontalOccupancy readOptionalHorizontalOccupancy(InputStream in) throws IOException {
        if (in == null || in.available() <= 0) {
            return null;
        }

        int magic = readInt(in);
        if (magic != HORIZONTAL_OCCUPANCY_MAGIC) {
            return null;
        }
        int sectionCount = readVarInt(in);
        // The cap bounds the arrays allocated next: at most one million sections, that is four
        // million longs.
        if (sectionCount < 0 || sectionCount > 1_000_000) {
            throw new IOException("Invalid horizontal occupancy section count: " + sectionCount);
        }
        int[] sectionXs = new int[sectionCount];
        int[] sectionZs = new int[sectionCount];
        // Masks are stored flat, four words per section, so section s uses masks[s*4] through
        // masks[s*4+3].
        long[] masks = new long[sectionCount * 4];
        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
            sectionXs[sectionIndex] = readVarInt(in);
            sectionZs[sectionIndex] = readVarInt(in);
            for (int wordIndex = 0; wordIndex < 4; wordIndex++) {
                masks[sectionIndex * 4 + wordIndex] = readLong(in);
            }
        }
        return new TemplateHorizontalOccupancy(sectionXs, sectionZs, masks);
    }

    /**
     * Separates two failures: no bytes left after the block counts raises
     * MissingHorizontalOccupancyException, while bytes that do not start with the marker raise a
     * plain IOException.
     */
    private static TemplateHorizontalOccupancy readRequiredHorizontalOccupancy(InputStream in) throws IOException {
        if (in == null || in.available() <= 0) {
            throw new MissingHorizontalOccupancyException();
        }
        TemplateHorizontalOccupancy occupancy = readOptionalHorizontalOccupancy(in);
        if (occupancy == null) {
            throw new IOException("HYWT template has an invalid horizontal occupancy bitmap marker");
        }
        return occupancy;
    }

    /**
     * Rebuilds the occupancy bitmap from a file's data block alone: the metadata is skipped rather
     * than parsed, and palette ids are never turned into block states.
     */
    public static TemplateHorizontalOccupancy buildHorizontalOccupancyForMigration(Path path) throws IOException {
        try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(path))) {
            byte[] magic = in.readNBytes(4);
            if (!Arrays.equals(magic, MAGIC_NUMBER)) {
                throw new IOException("Invalid file format");
            }
            // Compared as an int, so end of stream (-1) also fails this check.
            int version = in.read();
            if (version != VERSION) {
                throw new IOException("Unsupported version: " + version);
            }
            int flagsValue = in.read();
            if (flagsValue < 0) {
                throw new EOFException("Unexpected end of stream while reading flags");
            }
            // Only the block-data bit matters here, since it decides whether each section is
            // followed by tile tags that must be stepped over.
            boolean includeBlockData = (flagsValue & FLAG_INCLUDES_BLOCK_DATA) != 0;
            int metadataSize = readVarInt(in);
            if (metadataSize < 0) {
                throw new IOException("Invalid HYWT metadata size");
            }
            in.skipNBytes(metadataSize);
            int uncompressedSize = readVarInt(in);
            int compressedSize = readVarInt(in);
            if (uncompressedSize < 0 || compressedSize < 0) {
                throw new IOException("Invalid HYWT data size");
            }
            byte[] compressedData = in.readNBytes(compressedSize);
            if (compressedData.length != compressedSize) {
                throw new EOFException("Unexpected end of stream while reading data section");
            }
            byte[] uncompressedData = (flagsValue & FLAG_COMPRESSED) != 0
                    ? decompressData(compressedData, uncompressedSize)
                    : compressedData;
            return readHorizontalOccupancyFromData(new ByteArrayInputStream(uncompressedData), includeBlockData);
        }
    }

    /**
     * Walks each section's runs and sets one bit for each X/Z column holding any cell with a
     * non-zero palette id, at any height. Any non-zero id counts as occupied, including one whose
     * block a full read would turn into air. The section Y is read and dropped, so sections
     * stacked at the same X and Z pass the same coordinates to mergeSection. Entity records after
     * the sections are not read.
     */
    private static TemplateHorizontalOccupancy readHorizontalOccupancyFromData(
            InputStream in,
            boolean includeBlockData
    ) throws IOException {
        TemplateHorizontalOccupancy.Builder occupancy = new TemplateHorizontalOccupancy.Builder();
        int sectionCount = readVarInt(in);
        if (sectionCount < 0 || sectionCount > 1_000_000) {
            throw new IOException("Invalid HYWT section count: " + sectionCount);
        }

        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
            int sectionX = readVarInt(in);
            readVarInt(in); // Section Y
            int sectionZ = readVarInt(in);
            int runCount = readVarInt(in);

            int localIndex = 0;
            long[] columnMask = new long[4];
            for (int runIndex = 0; runIndex < runCount; runIndex++) {
                int paletteId = readVarInt(in);
                int runLength = readVarInt(in);
                if (paletteId < 0) {
                    throw new IOException("Invalid HYWT palette id");
                }
                int nextLocalIndex = localIndex + runLength;
                // Rejects negative lengths, int overflow (a sum that wraps below localIndex) and
                // runs that reach past cell 4096.
                if (runLength < 0 || nextLocalIndex < localIndex || nextLocalIndex > 4096) {
                    throw new IOException("Invalid HYWT section run length");
                }
                if (paletteId != 0) {
                    for (; localIndex < nextLocalIndex; localIndex++) {
                        // localIndex & 255 drops y and leaves the column z*16 + x in 0..255; its
                        // top two bits pick one of four words and its low six bits pick the bit.
                        // So localIndex 300 gives column 44, word 0, bit 44, and column 200 would
                        // give word 3, bit 8.
                        int columnIndex = localIndex & 255;
                        columnMask[columnIndex >>> 6] |= 1L << (columnIndex & 63);
                    }
                } else {
                    localIndex = nextLocalIndex;
                }
            }

            // Unlike readChunkData, this path requires the runs to cover all 4096 cells exactly.
            if (localIndex != 4096) {
                throw new IOException("Incomplete HYWT section run data");
            }
            occupancy.mergeSection(sectionX, sectionZ, columnMask);

            if (includeBlockData) {
                int tileCount = readVarInt(in);
                if (tileCount < 0) {
                    throw new IOException("Invalid HYWT tile entity count");
                }
                // Tags are parsed only to move past them.
                for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                    readCompoundTag(in);
                }
            }
        }
        return occupancy.build();
    }

    /**
     * Adds an occupancy bitmap to an existing file by copying it to a temporary sibling. The
     * header bytes stay the same, the metadata gets the bitmap appended and its length prefix
     * rewritten, and the data block is copied byte for byte. The target is replaced only if its
     * size and modification time still equal the expected values after the copy; otherwise, or
     * when the path has no parent, the method returns false and leaves the file as it was. The
     * temporary file is removed on that false return and on any exception.
     */
    public static boolean appendHorizontalOccupancyIfUnchanged(
            Path path,
            TemplateHorizontalOccupancy occupancy,
            long expectedSize,
            long expectedModifiedMillis
    ) throws IOException {
        Path absolutePath = path.toAbsolutePath();
        Path parent = absolutePath.getParent();
        if (parent == null) {
            return false;
        }
        Path temporaryPath = Files.createTempFile(parent, "." + absolutePath.getFileName(), ".occupancy.tmp");
        boolean replaced = false;
        try {
            try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(absolutePath));
                 BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(temporaryPath))) {
                byte[] magic = in.readNBytes(4);
                if (!Arrays.equals(magic, MAGIC_NUMBER)) {
                    throw new IOException("Invalid file format");
                }
                int version = in.read();
                int flags = in.read();
                if (version != VERSION || flags < 0) {
                    throw new IOException("Unsupported or truncated HYWT file");
                }
                int metadataSize = readVarInt(in);
                if (metadataSize < 0) {
                    throw new IOException("Invalid HYWT metadata size");
                }
                byte[] metadata = in.readNBytes(metadataSize);
                if (metadata.length != metadataSize) {
                    throw new EOFException("Unexpected end of stream while reading metadata");
                }

                // The extra capacity is room for the appended bitmap; the buffer still grows if
                // more is needed.
                ByteArrayOutputStream upgradedMetadata = new ByteArrayOutputStream(metadataSize + 128);
                upgradedMetadata.write(metadata);
                writeHorizontalOccupancy(upgradedMetadata, occupancy);

                out.write(magic);
                out.write(version);
                out.write(flags);
                writeVarInt(out, upgradedMetadata.size());
                upgradedMetadata.writeTo(out);
                // Copies everything left, the two data lengths and the data block, without
                // decoding it.
                in.transferTo(out);
            }

            // This check runs after the copy, comparing the file's current size and time with what
            // the caller recorded; on a mismatch the copy is discarded by the finally block.
            if (Files.size(absolutePath) != expectedSize
                    || Files.getLastModifiedTime(absolutePath).toMillis() != expectedModifiedMillis) {
                return false;
            }
            moveCompletedTemplate(temporaryPath, absolutePath);
            replaced = true;
            return true;
        } finally {
            if (!replaced) {
                Files.deleteIfExists(temporaryPath);
            }
        }
    }

    // ==================== Binary Read/Write Utilities ====================

    private static byte[] decompressData(byte[] compressedData, int uncompressedSize) throws IOException {
        // An LZ4 block expands to at most 255 bytes per compressed byte.
        if (uncompressedSize < 0 || uncompressedSize > (long) compressedData.length * 255L) {
            throw new IOException("Invalid HYWT data size");
        }
        // The fast decompressor produces exactly uncompressedSize bytes and relies on that length.
        // The check above rejects negative sizes and sizes beyond the 255-to-1 bound, computed in
        // long so a large array cannot overflow int: 10 compressed bytes allow at most 2550.
        return LZ4_DECOMPRESSOR.decompress(compressedData, uncompressedSize);
    }

    /**
     * Writes seven bits per byte, low bits first, with the top bit set on every byte but the last;
     * the unsigned shift makes any negative value take five bytes. Example: 300 is written as 0xAC
     * then 0x02.
     */
    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & 0xFFFFFF80) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /**
     * Reverses writeVarInt and rejects a fifth continuation byte with a RuntimeException. At end
     * of stream read() returns -1, whose low byte has the continuation bit set, so truncated input
     * ends in that same exception rather than an EOFException.
     */
    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        int position = 0;
        byte currentByte;
        while (((currentByte = (byte) in.read()) & 0x80) != 0) {
            value |= (currentByte & 0x7F) << position;
            position += 7;
            if (position >= 32) throw new RuntimeException("VarInt is too big");
        }
        // The last byte has its top bit clear, so as a signed byte it is 0..127 and shifting it
        // spreads no sign; in a five-byte value only its low four bits fit within 32 bits, which
        // is how negative numbers come back.
        return value | (currentByte << position);
    }

    /**
     * ByteBuffer is big-endian by default, so ints, longs and floats go most significant byte
     * first, and the matching readers wrap the bytes the same way.
     */
    private static void writeInt(OutputStream out, int value) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(value);
        out.write(buffer.array());
    }

    private static int readInt(InputStream in) throws IOException {
        byte[] bytes = new byte[4];
        in.read(bytes);
        return ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * The length is the UTF-8 byte count, not the character count: "é" is written with length 2.
     */
    private static void writeString(OutputStream out, String str) throws IOException {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    private static String readString(InputStream in) throws IOException {
        int length = readVarInt(in);
        if (length < 0) {
            throw new IOException("Invalid string length: " + length);
        }
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("Unexpected end of stream while reading string");
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeLong(OutputStream out, long value) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(value);
        out.write(buffer.array());
    }

    private static long readLong(InputStream in) throws IOException {
        byte[] bytes = new byte[8];
        in.read(bytes);
        return ByteBuffer.wrap(bytes).getLong();
    }

    private static void writeFloat(OutputStream out, float value) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putFloat(value);
        out.write(buffer.array());
    }

    private static float readFloat(InputStream in) throws IOException {
        byte[] bytes = new byte[4];
        in.read(bytes);
        return ByteBuffer.wrap(bytes).getFloat();
    }

    /**
     * The tag is serialized through NbtIo into a buffer first so its byte length can go in front
     * of it; readCompoundTag then reads exactly that many bytes and parses only those.
     */
    private static void writeCompoundTag(OutputStream out, CompoundTag tag) throws IOException {
        ByteArrayOutputStream tagOut = new ByteArrayOutputStream();
        try (DataOutputStream dos = new DataOutputStream(tagOut)) {
            NbtIo.write(tag, dos);
        }
        byte[] tagBytes = tagOut.toByteArray();
        writeVarInt(out, tagBytes.length);
        out.write(tagBytes);
    }

    private static CompoundTag readCompoundTag(InputStream in) throws IOException {
        int length = readVarInt(in);
        if (length < 0) {
            throw new IOException("Invalid tag length: " + length);
        }
        byte[] tagBytes = in.readNBytes(length);
        if (tagBytes.length != length) {
            throw new EOFException("Unexpected end of stream while reading tag");
        }
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(tagBytes))) {
            return NbtIo.read(dis);
        }
    }

    /**
     * Stores a state as its registry id string followed by (property name, value name) string
     * pairs. The raw Property cast is needed because getName takes the property's own value type,
     * which a wildcard cannot supply.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void writeBlockState(OutputStream out, BlockState state) throws IOException {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        writeString(out, blockId.toString());

        Collection<Property<?>> properties = state.getProperties();
        writeVarInt(out, properties.size());
        for (Property<?> property : properties) {
            writeString(out, property.getName());
            Comparable<?> value = state.getValue(property);
            writeString(out, ((Property) property).getName((Comparable) value));
        }
    }

    /**
     * Rebuilds a state from its id and property pairs, starting from the block's default state.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState readBlockState(InputStream in) throws IOException {
        String blockIdStr = readString(in);
        // Property pairs are applied by name; a name the resolved block lacks, or a value it
        // cannot parse, is skipped, leaving that property at the block's default.
        ResourceLocation blockId = ResourceLocation.parse(blockIdStr);
        // A block that resolves to null is replaced by air. Its properties are still read below
        // only to keep the stream aligned.
        Block block = BuiltInRegistries.BLOCK.get(blockId);
        BlockState state = block == null ? Blocks.AIR.defaultBlockState() : block.defaultBlockState();

        int propertyCount = readVarInt(in);
        for (int i = 0; i < propertyCount; i++) {
            String propertyName = readString(in);
            String valueStr = readString(in);

            for (Property<?> property : state.getProperties()) {
                if (property.getName().equals(propertyName)) {
                    Optional<?> value = property.getValue(valueStr);
                    if (value.isPresent()) {
                        state = (BlockState) state.setValue((Property) property, (Comparable) value.get());
                    }
                    break;
                }
            }
        }

        return state;
    }

    // ==================== Metadata-Only Readers ====================

    private static TemplateMetadata readMetadataOnly(InputStream in, byte version) throws IOException {
        // Decodes the metadata in writeMetadata's order into a TemplateMetadata. Fields gated on
        // the version keep the defaults below when the version is lower than the gate. The
        // metadata must end with a valid occupancy bitmap, or the read fails.
        String name = readString(in);
        String category = readString(in);
        String description = readString(in);

        int sizeX = readVarInt(in);
        int sizeY = readVarInt(in);
        int sizeZ = readVarInt(in);
        BlockPos size = new BlockPos(sizeX, sizeY, sizeZ);

        int entranceX = readVarInt(in);
        int entranceY = readVarInt(in);
        int entranceZ = readVarInt(in);
        BlockPos entrance = new BlockPos(entranceX, entranceY, entranceZ);

        String author = readString(in);

        long createdTime = readLong(in);
        float playerYaw = 0.0f;
        if (version >= 2) {
            playerYaw = readFloat(in);
        }

        boolean enableGeneration = false;
        int generationWeight = 1;
        int connectionLayerDepth = 10;
        int minGenerationHeight = -64;
        int maxGenerationHeight = 320;
        boolean generateOnSurface = true;
        Map<String, JsonElement> customAttributes = new LinkedHashMap<>();

        if (version >= 3) {
            enableGeneration = in.read() != 0;
            generationWeight = readVarInt(in);
            connectionLayerDepth = readVarInt(in);
        }
        if (version >= 4) {
            minGenerationHeight = readInt(in);
            maxGenerationHeight = readInt(in);
            generateOnSurface = in.read() != 0;
            int attributeCount = readVarInt(in);
            for (int i = 0; i < attributeCount; i++) {
                String key = readString(in);
                String jsonString = readString(in);
                customAttributes.put(key, parseJsonElement(jsonString));
            }
        }

        // The palette carries no byte length, so each state is parsed and discarded just to reach
        // the block counts.
        int paletteSize = readVarInt(in);
        for (int i = 0; i < paletteSize; i++) {
            readBlockState(in);
        }

        int totalBlocks = readVarInt(in);

        int blockCountSize = readVarInt(in);
        Map<String, Integer> blockCount = new HashMap<>();
        for (int i = 0; i < blockCountSize; i++) {
            String blockName = readString(in);
            int count = readVarInt(in);
            blockCount.put(blockName, count);
        }
        // A missing bitmap here raises MissingHorizontalOccupancyException before any metadata
        // object is built.
        TemplateHorizontalOccupancy horizontalOccupancy = readRequiredHorizontalOccupancy(in);

        TemplateMetadata metadata = new TemplateMetadata(
                name, category, description, size, entrance,
                author, createdTime, totalBlocks, blockCount, null, 0L, playerYaw
        );
        metadata.setGenerationEnabled(enableGeneration);
        metadata.setGenerationWeight(generationWeight);
        metadata.setConnectionLayerDepth(connectionLayerDepth);
        metadata.setMinGenerationHeight(minGenerationHeight);
        metadata.setMaxGenerationHeight(maxGenerationHeight);
        metadata.setGenerateOnSurface(generateOnSurface);
        metadata.setCustomAttributes(customAttributes);
        metadata.setHorizontalOccupancy(horizontalOccupancy);
        metadata.ensureCommonAttributes();
        return metadata;
    }

    // ==================== Full Readers ====================

    private static HywStructureTemplate readTemplate(InputStream metaIn, InputStream dataIn, boolean includeEntities, boolean includeBlockData, boolean hasMirror, byte version) throws IOException {
        // Decodes the metadata in writeMetadata's order, keeping only what the builder needs, then
        // streams every section and the optional entities from the data block into that builder.
        // Entity, block-data and mirror settings come from the header flags; generation settings
        // come from the metadata fields.
        String name = readString(metaIn);
        String category = readString(metaIn);
        String description = readString(metaIn);

        int sizeX = readVarInt(metaIn);
        int sizeY = readVarInt(metaIn);
        int sizeZ = readVarInt(metaIn);
        BlockPos size = new BlockPos(sizeX, sizeY, sizeZ);

        int entranceX = readVarInt(metaIn);
        int entranceY = readVarInt(metaIn);
        int entranceZ = readVarInt(metaIn);
        BlockPos entrance = new BlockPos(entranceX, entranceY, entranceZ);

        String author = readString(metaIn);

        // Read only to move past it; the builder is not given a creation time.
        readLong(metaIn); // Created time
        float playerYaw = 0.0f;
        if (version >= 2) {
            playerYaw = readFloat(metaIn);
        }

        boolean enableGeneration = false;
        int generationWeight = 1;
        int connectionLayerDepth = 10;
        int minGenerationHeight = -64;
        int maxGenerationHeight = 320;
        boolean generateOnSurface = true;
        Map<String, JsonElement> customAttributes = new LinkedHashMap<>();

        if (version >= 3) {
            enableGeneration = metaIn.read() != 0;
            generationWeight = readVarInt(metaIn);
            connectionLayerDepth = readVarInt(metaIn);
        }
        if (version >= 4) {
            minGenerationHeight = readInt(metaIn);
            maxGenerationHeight = readInt(metaIn);
            generateOnSurface = metaIn.read() != 0;
            int attributeCount = readVarInt(metaIn);
            for (int i = 0; i < attributeCount; i++) {
                String key = readString(metaIn);
                String jsonString = readString(metaIn);
                customAttributes.put(key, parseJsonElement(jsonString));
            }
        }

        // This palette turns the ids of every section below back into block states.
        BlockPalette palette = BlockPalette.read(metaIn);

        // The total block count and the per-block counts are skipped rather than passed to the
        // builder.
        readVarInt(metaIn);

        int blockCountSize = readVarInt(metaIn);
        for (int i = 0; i < blockCountSize; i++) {
            readString(metaIn);
            readVarInt(metaIn);
        }
        // The bitmap is parsed and discarded, but its absence still makes a full read fail.
        readRequiredHorizontalOccupancy(metaIn);

        HywStructureTemplate.Builder builder = new HywStructureTemplate.Builder(name, size)
                .setCategory(category)
                .setDescription(description)
                .setEntrance(entrance)
                .setAuthor(author)
                .setPlayerYaw(playerYaw)
                .setIncludeEntities(includeEntities)
                .setIncludeBlockData(includeBlockData)
                .setHasMirrorVersion(hasMirror)
                .setEnableGeneration(enableGeneration)
                .setGenerationWeight(generationWeight)
                .setConnectionLayerDepth(connectionLayerDepth)
                .setMinGenerationHeight(minGenerationHeight)
                .setMaxGenerationHeight(maxGenerationHeight)
                .setGenerateOnSurface(generateOnSurface)
                .putAllAttributes(customAttributes);

        // Sections are decoded in stored order, each adding blocks to the builder's section at its
        // X, Y and Z.
        int chunkCount = readVarInt(dataIn);
        for (int i = 0; i < chunkCount; i++) {
            int chunkX = readVarInt(dataIn);
            int chunkY = readVarInt(dataIn);
            int chunkZ = readVarInt(dataIn);
            readChunkData(dataIn, builder, palette, chunkX, chunkY, chunkZ, includeBlockData);
        }

        // Only read under the header's entity flag, mirroring the writer's condition.
        if (includeEntities) {
            int entityCount = readVarInt(dataIn);
            for (int i = 0; i < entityCount; i++) {
                String entityType = readString(dataIn);
                int entityX = readVarInt(dataIn);
                int entityY = readVarInt(dataIn);
                int entityZ = readVarInt(dataIn);
                CompoundTag nbt = readCompoundTag(dataIn);
                builder.addEntity(entityType, new BlockPos(entityX, entityY, entityZ), nbt);
            }
        }

        return builder.build();
    }

    /**
     * Decodes one section: buffers its runs, loads its tile tags keyed by local index, then walks
     * the runs from cell 0 upward and adds each non-air cell, with its tag if it has one, to the
     * builder's section. The runs are buffered because the tile tags follow them in the stream but
     * are needed while blocks are placed.
     */
    private static void readChunkData(InputStream in, HywStructureTemplate.Builder builder, BlockPalette palette,
                                      int chunkX, int chunkY, int chunkZ, boolean includeBlockData) throws IOException {
        // Read run data
        int runCount = readVarInt(in);
        // At most one run per cell, so 4096 bounds the arrays allocated next.
        if (runCount < 0 || runCount > 4096) {
            throw new IOException("Invalid HYWT section run count: " + runCount);
        }
        int[] paletteIds = new int[runCount];
        int[] runLengths = new int[runCount];
        int totalLength = 0;
        for (int i = 0; i < runCount; i++) {
            paletteIds[i] = readVarInt(in);
            runLengths[i] = readVarInt(in);
            int nextTotal = totalLength + runLengths[i];
            // Same checks as in readHorizontalOccupancyFromData, but a total below 4096 is
            // accepted and the cells past it get no block.
            if (runLengths[i] < 0 || nextTotal < totalLength || nextTotal > 4096) {
                throw new IOException("Invalid HYWT section run length");
            }
            totalLength = nextTotal;
        }

        // Read tile entity data into a lookup map
        Int2ObjectOpenHashMap<CompoundTag> tileData = new Int2ObjectOpenHashMap<>();
        if (includeBlockData) {
            int tileCount = readVarInt(in);
            for (int i = 0; i < tileCount; i++) {
                CompoundTag tag = readCompoundTag(in);
                // Masking to 0..15 keeps each tag within the section; two tags with the same
                // position leave only the later one in the map.
                int x = tag.getByte("x") & 0xF;
                int y = tag.getByte("y") & 0xF;
                int z = tag.getByte("z") & 0xF;
                tileData.put(HywStructureTemplate.TemplateChunk.localIndex(x, y, z), tag);
            }
        }

        // Stream runs directly into the 16^3 section, skipping air.
        HywStructureTemplate.TemplateChunk targetChunk = builder.getOrCreateSection(chunkX, chunkY, chunkZ);
        // The section is created even when every run is air.
        int index = 0;
        for (int runIndex = 0; runIndex < runCount; runIndex++) {
            // Unknown ids come back as air from getState and are skipped with the rest of the air.
            BlockState state = palette.getState(paletteIds[runIndex]);
            int runEnd = index + runLengths[runIndex];
            while (index < runEnd) {
                if (!state.isAir()) {
                    builder.addSectionBlock(targetChunk, index, state, tileData.get(index));
                }
                index++;
            }
        }
    }

    /**
     * Text that does not parse as JSON is kept as a JSON string primitive holding the raw text, so
     * one bad attribute does not fail the whole read.
     */
    private static JsonElement parseJsonElement(String jsonString) {
        try {
            return JsonParser.parseString(jsonString);
        } catch (JsonSyntaxException e) {
            return new JsonPrimitive(jsonString);
        }
    }
}
