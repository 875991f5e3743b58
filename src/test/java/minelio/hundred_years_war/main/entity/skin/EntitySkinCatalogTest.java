/*
 * Checks EntitySkinCatalog's skin ids, made of a source prefix and a normalized relative path, and
 * the packets that put them on a militia. The first test sends the two skin packets to the server
 * side and reads back what the militia stored. The other tests call the catalog's static
 * serialize, parse, normalize and listing methods directly. Depending on the method, a rejected
 * path or id comes back as null, an empty Optional or an empty string.
 */
package minelio.hundred_years_war.main.entity.skin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.ModRegistration;
import minelio.hundred_years_war.PacketLoop;
import minelio.hundred_years_war.TestWorld;
import minelio.hundred_years_war.client.render.skin.EntitySkinPackClientManager;
import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog.SkinSource;
import minelio.hundred_years_war.main.network.packets.EntitySkinPackAssignmentPacket;
import minelio.hundred_years_war.main.network.packets.EntitySkinUpdatePacket;
import minelio.hundred_years_war.main.registry.HywEntityRegistry;

/** Entity skins: the skin ids that packets carry and the paths they may name; a militia's skin and skin pack. */
class EntitySkinCatalogTest {
    @Test
    void militiaTakesASkinAndAPackSkinThroughThePackets() {
        // Registries come first because the MILITIA entity type is read from them just below.
        ModRegistration.ensure();
        TestWorld world = new TestWorld();
        // The sender owns the militia but is not an operator.
        ServerPlayer owner = world.join("Owner", false);
        PacketLoop.reset();
        MilitiaEntity militia = HywEntityRegistry.MILITIA.get().create(world.level);
        militia.setOwnerUUID(owner.getUUID());
        world.level.addFreshEntity(militia);
        militia.tick();

        // Packets address the militia by its numeric entity id, not its UUID.
        PacketLoop.sendToServer(new EntitySkinUpdatePacket(militia.getId(), "builtin:mercenary/mercenary2m.png", false, false, false), owner);
        assertEquals("builtin:mercenary/mercenary2m.png", militia.getCustomSkinId());
        PacketLoop.sendToServer(new EntitySkinUpdatePacket(militia.getId(), "builtin:bandits/bandit/bandit2.png", false, false, false), owner);
        // The bandit skin belongs to another family than the mercenary one. The stored id keeps
        // the earlier mercenary skin instead of being replaced or cleared.
        assertEquals("builtin:mercenary/mercenary2m.png", militia.getCustomSkinId(), "another family's skin is refused");

        // Built from the militia's own default pack entry, so the assignment names a texture the
        // catalog offers for this entity.
        EntitySkinPackCatalog.SkinPackEntry entry = EntitySkinPackCatalog.getDefaultEntryForEntity(militia);
        String packSkin = EntitySkinCatalog.serializeSkinId(SkinSource.BUILTIN, entry.texturePath());
        PacketLoop.sendToServer(new EntitySkinPackAssignmentPacket(List.of(new EntitySkinPackAssignmentPacket.Assignment(militia.getId(), packSkin, true))), owner);
        // Stored apart from the custom skin id set above.
        assertEquals(packSkin, militia.getAssignedPackSkinId());

        // The pack of the default entry counts as unlocked, while the named supporter pack does
        // not.
        assertTrue(EntitySkinPackClientManager.isPackUnlocked(EntitySkinPackCatalog.getPack(entry.packId())));
        assertFalse(EntitySkinPackClientManager.isPackUnlocked(EntitySkinPackCatalog.getPack("mercenary_kingdom_guard")), "a supporter pack stays locked");
    }

    @Test
    void customSubfolderListsItsSkins() throws Exception {
        ModRegistration.ensure();
        TestWorld world = new TestWorld();
        MilitiaEntity militia = HywEntityRegistry.MILITIA.get().create(world.level);
        Path folder = EntitySkinCatalog.CUSTOM_TEXTURE_ROOT.resolve("test-subfolder");
        // Creates a real folder under CUSTOM_TEXTURE_ROOT. The finally block deletes the image
        // before the folder, because deleteIfExists throws on a directory that is not empty.
        Files.createDirectories(folder);
        try {
            // A blank 64 by 64 ARGB image written as PNG is the only file in the folder.
            ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", folder.resolve("knight.png").toFile());
            List<EntitySkinCatalog.SkinEntry> entries = EntitySkinCatalog.listDirectory(militia, SkinSource.CUSTOM, "test-subfolder");
            // Listed paths are relative to the custom root and include the subfolder, not just the
            // file name.
            assertEquals(List.of("test-subfolder/knight.png"), entries.stream().map(EntitySkinCatalog.SkinEntry::relativePath).toList());
        } finally {
            Files.deleteIfExists(folder.resolve("knight.png"));
            Files.deleteIfExists(folder);
        }
    }

    @Test
    void skinIdsRoundTripAndPathsCannotEscape() {
        // The backslash becomes a slash and the "." segment is dropped, so "archer\red/./a.png"
        // serializes to "builtin:archer/red/a.png". Parsing that id gives back the path without
        // the prefix.
        String builtin = EntitySkinCatalog.serializeSkinId(SkinSource.BUILTIN, "archer\\red/./a.png");
        assertEquals("builtin:archer/red/a.png", builtin);
        assertEquals("archer/red/a.png", EntitySkinCatalog.parseSkinId(builtin).orElseThrow().relativePath());
        assertEquals(SkinSource.CUSTOM, EntitySkinCatalog.parseSkinId("custom:mine/b.png").orElseThrow().source());

        // Both a ".." that climbs above the root and a leading slash make the normalized path
        // null.
        assertNull(EntitySkinCatalog.normalizeRelativePath("a/../../secret.png"));
        assertNull(EntitySkinCatalog.normalizeRelativePath("/etc/passwd"));
        assertTrue(EntitySkinCatalog.parseSkinId("custom:../x.png").isEmpty());
        // A rejected path makes serialize return an empty string, not null. Parse returns an empty
        // Optional both for a bad path and for the unknown "other" prefix.
        assertEquals("", EntitySkinCatalog.serializeSkinId(SkinSource.CUSTOM, "../x.png"));
        assertTrue(EntitySkinCatalog.parseSkinId("other:x.png").isEmpty());
    }

    @Test
    void syncedIdsNeedProviderAndFullHash() {
        UUID provider = UUID.randomUUID();
        // The hash is 64 lowercase hex characters.
        String hash = "ab".repeat(32);
        // Passed in uppercase; the parsed hash is lowercase, so the case is folded on the way
        // through.
        String synced = EntitySkinCatalog.serializeSyncedSkinId(provider, hash.toUpperCase());
        EntitySkinCatalog.ParsedSkinId parsed = EntitySkinCatalog.parseSkinId(synced).orElseThrow();
        assertEquals(provider, parsed.providerUuid());
        assertEquals(hash, parsed.contentHash());
        assertEquals(provider, EntitySkinCatalog.resolveSyncedProviderUuid(synced));

        // A three-character hash is not a full hash, so serialization returns an empty string.
        assertEquals("", EntitySkinCatalog.serializeSyncedSkinId(provider, "abc"));
        // A provider that is not a UUID, an empty provider, or 64 non-hex characters each make the
        // parse empty.
        assertTrue(EntitySkinCatalog.parseSkinId("synced:not-a-uuid:" + hash).isEmpty());
        assertTrue(EntitySkinCatalog.parseSkinId("synced::" + hash).isEmpty());
        assertTrue(EntitySkinCatalog.parseSkinId("synced:" + provider + ":" + "zz".repeat(32)).isEmpty());
    }
}
