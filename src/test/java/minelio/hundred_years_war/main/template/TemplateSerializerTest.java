/*
 * Exercises the serializer on a sample keep written both to a temporary folder and to a byte
 * array. It covers the metadata-only read, the full read, and how the serializer handles bad or
 * altered input. The sample spans a 20 x 21 x 34 box, so its blocks fall into several sections,
 * and one block carries block-entity data. The id normalizer of the template manager is checked
 * here too.
 */
package minelio.hundred_years_war.main.template;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonPrimitive;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import minelio.hundred_years_war.ModRegistration;

/** Building templates: the .hywt file format written on save and read on place and list. */
class TemplateSerializerTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    /**
     * Air at (18,4,2) is added on purpose: the metadata read expects three blocks from these four
     * additions, so the air block does not count toward the total.
     */
    private static HywStructureTemplate sample() {
        CompoundTag chest = new CompoundTag();
        chest.putString("Lock", "key");
        return new HywStructureTemplate.Builder("Keep", new BlockPos(20, 21, 34))
                .setCategory("military")
                .setAuthor("Tester")
                .setEntrance(new BlockPos(10, 0, 0))
                .setIncludeBlockData(true)
                .setEnableGeneration(true)
                .setGenerationWeight(7)
                .putAttribute("description", new JsonPrimitive("A small keep"))
                .addBlock(new BlockPos(0, 0, 0), Blocks.STONE_BRICKS.defaultBlockState(), null)
                .addBlock(new BlockPos(17, 4, 2), Blocks.SPAWNER.defaultBlockState(), chest)
                .addBlock(new BlockPos(18, 4, 2), Blocks.AIR.defaultBlockState(), null)
                .addBlock(new BlockPos(3, 20, 33), Blocks.DIRT.defaultBlockState(), null)
                .build();
    }

    @Test
    void fileRoundTripKeepsBlocksDataAndMetadata() throws IOException {
        Path file = dir.resolve("keep.hywt");
        TemplateSerializer.serialize(sample(), file);

        TemplateMetadata meta = TemplateSerializer.deserializeMetadata(file);
        assertEquals("Keep", meta.getName());
        assertEquals(new BlockPos(20, 21, 34), meta.getSize());
        assertEquals(3, meta.getTotalBlocks());
        assertNotNull(meta.getHorizontalOccupancy(), "the occupancy bitmap is written");

        HywStructureTemplate loaded = TemplateSerializer.deserializeFull(file);
        assertEquals("military", loaded.getCategory());
        assertEquals(new BlockPos(10, 0, 0), loaded.getEntrance());
        assertTrue(loaded.isGenerationEnabled());
        assertEquals(7, loaded.getGenerationWeight());
        assertTrue(loaded.getBlockAt(new BlockPos(0, 0, 0)).is(Blocks.STONE_BRICKS));
        assertTrue(loaded.getBlockAt(new BlockPos(17, 4, 2)).is(Blocks.SPAWNER), "a block in the second section");
        assertTrue(loaded.getBlockAt(new BlockPos(3, 20, 33)).is(Blocks.DIRT), "sections above and beyond");
        // An empty spot may come back as null or as air, so the test accepts both.
        var empty = loaded.getBlockAt(new BlockPos(1, 0, 0));
        assertTrue(empty == null || empty.isAir());
        // Block (17,4,2) is looked up in section (1,0,0) at local (1,4,2). Since 17 = 16 + 1,
        // sections are 16 blocks wide along x.
        HywStructureTemplate.TemplateChunk section = loaded.getChunks().get(new HywStructureTemplate.ChunkPos(1, 0, 0));
        assertEquals("key", section.getTileData(1, 4, 2).getString("Lock"));
    }

    @Test
    void bytesRoundTripAndBadInputIsRefused() throws IOException {
        byte[] bytes = TemplateSerializer.serializeToBytes(sample());
        assertEquals("Keep", TemplateSerializer.deserializeFromBytes(bytes).getName());

        Path bad = dir.resolve("bad.hywt");
        // A six-byte file that is not a template; the metadata read must reject it with an
        // IOException.
        Files.write(bad, new byte[] {'N', 'O', 'P', 'E', 5, 0});
        assertThrows(IOException.class, () -> TemplateSerializer.deserializeMetadata(bad));
        // Half of a valid template; the byte read must fail with an IOException instead of
        // returning a partly filled template.
        byte[] truncated = java.util.Arrays.copyOf(bytes, bytes.length / 2);
        assertThrows(IOException.class, () -> TemplateSerializer.deserializeFromBytes(truncated));
    }

    @Test
    void aBlockNoLongerRegisteredReadsAsAirAndTheRestStillReads() throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so the bytes survive the string round
        // trip. Only the block id text changes, and the replacement keeps the same length. This
        // relies on the block id being stored as readable text.
        String bytes = new String(TemplateSerializer.serializeToBytes(sample()), StandardCharsets.ISO_8859_1);
        HywStructureTemplate loaded = TemplateSerializer.deserializeFromBytes(bytes
                .replace("minecraft:stone_bricks", "minecraft:stone_brickz").getBytes(StandardCharsets.ISO_8859_1));
        var gone = loaded.getBlockAt(new BlockPos(0, 0, 0));
        assertTrue(gone == null || gone.isAir());
        assertTrue(loaded.getBlockAt(new BlockPos(3, 20, 33)).is(Blocks.DIRT));
    }

    @Test
    void templateIdsAreNormalized() {
        // The result is trimmed, loses its folder part and extension, is lower-cased, and has its
        // space turned into an underscore: "  sub/dir/My Keep.HYWT " becomes my_keep.
        assertEquals("my_keep", TemplateManager.normalizeTemplateId("  sub/dir/My Keep.HYWT "));
        // Leading dots are removed, and a null id gives the empty string.
        assertEquals("hidden", TemplateManager.normalizeTemplateId("..hidden"));
        assertEquals("", TemplateManager.normalizeTemplateId(null));
    }
}
