/*
 * Runs one template through the manager's whole life on disk: it is saved into the shared template
 * folder, found by a rescan, read back as metadata and blocks, renamed, and listed over the packet
 * loop. The manager is one shared instance, and its files go to its real root folder. For that
 * reason the after-each step deletes the files for both ids and rescans, so a later run finds no
 * leftover template. The steps inside the test must stay in order: the rename needs the rescanned
 * entry, and the list request must see the renamed id.
 */
package minelio.hundred_years_war.main.template;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.main.network.packets.TemplateListRequestPacket;
import minelio.hundred_years_war.main.network.packets.TemplateListResponsePacket;

/**
 * Building templates: saved under the template folder, found again by a rescan (as at the next
 * server start), loaded, renamed, and listed to a client that asks.
 */
class TemplateManagerTest {
    private static final String ID = "t1_test_watchtower";
    private static final String RENAMED = "t1_test_watchtower_b";

    private final TestWorld world = new TestWorld();
    private final TemplateManager manager = TemplateManager.getInstance();

    @BeforeAll
    static void registries() {
        ModRegistration.ensure();
    }

    @AfterEach
    void removeFiles() throws Exception {
        Files.deleteIfExists(TemplateManager.TEMPLATE_ROOT.resolve(ID + TemplateManager.FILE_EXTENSION));
        Files.deleteIfExists(TemplateManager.TEMPLATE_ROOT.resolve(RENAMED + TemplateManager.FILE_EXTENSION));
        manager.rescanTemplates();
    }

    @Test
    void saveRescanLoadRenameAndList() {
        manager.initialize(world.server);
        HywStructureTemplate tower = new HywStructureTemplate.Builder("Watchtower", new BlockPos(3, 9, 3))
                .addBlock(new BlockPos(1, 8, 1), Blocks.STONE_BRICKS.defaultBlockState(), null)
                .build();
        // The file name given becomes the id t1_test_watchtower. The name is lower-cased, its
        // spaces become underscores and the .hywt extension is dropped, as the normalizer tests in
        // the serializer test show.
        assertTrue(manager.saveTemplate(tower, "T1 Test Watchtower.hywt"));
        Path file = TemplateManager.TEMPLATE_ROOT.resolve(ID + TemplateManager.FILE_EXTENSION);
        assertTrue(Files.exists(file));
        assertFalse(manager.saveTemplate(tower, "  "), "an empty id is refused");

        manager.rescanTemplates();
        assertTrue(manager.isTemplateWritable(ID));
        assertEquals("Watchtower", manager.getMetadata(ID).getName());
        assertTrue(manager.loadTemplate(ID).getBlockAt(new BlockPos(1, 8, 1)).is(Blocks.STONE_BRICKS));

        assertEquals(RENAMED, manager.renameTemplate(ID, RENAMED));
        assertNull(manager.getMetadata(ID));
        assertFalse(Files.exists(file));
        // Renaming an unknown id gives null.
        assertNull(manager.renameTemplate("no_such_template", "x"));

        // Clears the packets captured so far, so lastSent below can only return the response to
        // this request.
        PacketLoop.reset();
        PacketLoop.sendToServer(new TemplateListRequestPacket(), world.join("Builder", false));
        TemplateListResponsePacket list = PacketLoop.lastSent(TemplateListResponsePacket.class, TemplateListResponsePacket::decode);
        assertTrue(list.getMetadataCollection().stream().anyMatch(m -> RENAMED.equals(m.getTemplateId())));
    }
}
