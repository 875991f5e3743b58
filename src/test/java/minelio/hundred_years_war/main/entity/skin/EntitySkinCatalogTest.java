package minelio.hundred_years_war.main.entity.skin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import minelio.hundred_years_war.main.entity.skin.EntitySkinCatalog.SkinSource;

/** Entity skins: the skin ids that packets carry and the paths they may name. */
class EntitySkinCatalogTest {
    @Test
    void skinIdsRoundTripAndPathsCannotEscape() {
        String builtin = EntitySkinCatalog.serializeSkinId(SkinSource.BUILTIN, "archer\\red/./a.png");
        assertEquals("builtin:archer/red/a.png", builtin);
        assertEquals("archer/red/a.png", EntitySkinCatalog.parseSkinId(builtin).orElseThrow().relativePath());
        assertEquals(SkinSource.CUSTOM, EntitySkinCatalog.parseSkinId("custom:mine/b.png").orElseThrow().source());

        assertNull(EntitySkinCatalog.normalizeRelativePath("a/../../secret.png"));
        assertNull(EntitySkinCatalog.normalizeRelativePath("/etc/passwd"));
        assertTrue(EntitySkinCatalog.parseSkinId("custom:../x.png").isEmpty());
        assertEquals("", EntitySkinCatalog.serializeSkinId(SkinSource.CUSTOM, "../x.png"));
        assertTrue(EntitySkinCatalog.parseSkinId("other:x.png").isEmpty());
    }

    @Test
    void syncedIdsNeedProviderAndFullHash() {
        UUID provider = UUID.randomUUID();
        String hash = "ab".repeat(32);
        String synced = EntitySkinCatalog.serializeSyncedSkinId(provider, hash.toUpperCase());
        EntitySkinCatalog.ParsedSkinId parsed = EntitySkinCatalog.parseSkinId(synced).orElseThrow();
        assertEquals(provider, parsed.providerUuid());
        assertEquals(hash, parsed.contentHash());
        assertEquals(provider, EntitySkinCatalog.resolveSyncedProviderUuid(synced));

        assertEquals("", EntitySkinCatalog.serializeSyncedSkinId(provider, "abc"));
        assertTrue(EntitySkinCatalog.parseSkinId("synced:not-a-uuid:" + hash).isEmpty());
        assertTrue(EntitySkinCatalog.parseSkinId("synced::" + hash).isEmpty());
        assertTrue(EntitySkinCatalog.parseSkinId("synced:" + provider + ":" + "zz".repeat(32)).isEmpty());
    }
}
