/*
 * Decides which textures each of the mod's combat entities may wear, and checks skin selections
 * against those textures. An entity's registry path selects a shared SkinDefinition that is built
 * once when the class loads. Each public query looks up that definition and compares a candidate
 * image's width and height with the definition's reference texture. Skins are identified by
 * strings with a builtin:, custom: or synced: prefix. Builtin skins come from the class loader
 * under the texture root, custom skins come from a config folder that is created on demand, and
 * synced ids carry only a provider UUID and a content hash. Image sizes, existence checks,
 * resource locations and indexed paths are memoised, while the manifest and the bundled root are
 * filled lazily into static fields.
 */
package minelio.hundred_years_war.main.entity.skin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public final class EntitySkinCatalog {
    public static final String MOD_ID = "hundred_years_war";
    /**
     * Class loader resource root for builtin skins. openBundledInputStream joins it with "/" and a
     * normalised relative path, so "mercenary/mercenary1m.png" is read from beneath this folder.
     */
    public static final String BUILTIN_TEXTURE_ROOT = "assets/hundred_years_war/textures/entity";
    /**
     * Path prefix used by toBuiltInResourceLocation, so "cannon.png" becomes the location
     * hundred_years_war:textures/entity/cannon.png.
     */
    public static final String BUILTIN_TEXTURE_RESOURCE_PREFIX = "textures/entity/";
    /**
     * Optional text resource with one relative texture path per line. Each line is normalised, and
     * blank or rejected lines are dropped. When the manifest yields nothing, the bundled root is
     * walked instead.
     */
    public static final String BUILTIN_TEXTURE_MANIFEST = "assets/hundred_years_war/skin_manifest.txt";
    /**
     * Relative to the process working directory. ensureCustomRootExists creates it before any
     * custom lookup, and resolveCustomPath refuses any path that resolves outside it.
     */
    public static final Path CUSTOM_TEXTURE_ROOT = Path.of("config", "hundredyearswar", "textures");

    private static final String BUILTIN_PREFIX = "builtin:";
    private static final String CUSTOM_PREFIX = "custom:";
    private static final String SYNCED_PREFIX = "synced:";
    /**
     * A synced content hash must be exactly this many characters after trimming and lowercasing,
     * and every character must be 0-9 or a-f.
     */
    private static final int SYNCED_HASH_LENGTH = 64;
    /**
     * Built during class initialisation and made immutable by Map.copyOf. Keys are entity registry
     * paths inside MOD_ID, and several keys can share one definition instance.
     */
    private static final Map<String, SkinDefinition> DEFINITIONS = createDefinitions();
    /**
     * Maps a normalised relative path to its ResourceLocation, so repeated render lookups reuse
     * one instance per path.
     */
    private static final Map<String, ResourceLocation> BUILTIN_RESOURCE_LOCATION_CACHE = new ConcurrentHashMap<>();
    /**
     * Holds an Optional because computeIfAbsent stores nothing for a null result. Keeping
     * Optional.empty records missing or undecodable textures, so they are not opened and decoded
     * again.
     */
    private static final Map<String, Optional<ImageSize>> BUNDLED_IMAGE_SIZE_CACHE = new ConcurrentHashMap<>();
    /**
     * Consulted only when no manifest entries exist, so that repeated existence checks do not
     * reopen class loader streams.
     */
    private static final Map<String, Boolean> BUNDLED_TEXTURE_EXISTS_CACHE = new ConcurrentHashMap<>();
    /**
     * Caches the indexed path chosen for a prefix, fallback and index, so the female, male and
     * unsuffixed probes run once per key.
     */
    private static final Map<IndexedTextureKey, String> INDEXED_TEXTURE_PATH_CACHE = new ConcurrentHashMap<>();

    /**
     * Filled lazily by getBundledRootPath. A resolved or dev-folder result is kept for later
     * calls, while a failed jar or other-protocol lookup leaves it null and is retried.
     */
    private static Path bundledRootPath;
    /**
     * The zip file system opened or reused for a jar-hosted texture root. It is kept referenced so
     * bundledRootPath stays usable, and it is never closed here.
     */
    private static FileSystem bundledRootFileSystem;
    /**
     * Sorted, immutable list of bundled relative paths. It is filled on first use and not reloaded
     * afterwards.
     */
    private static List<String> bundledTextureManifest;
    /**
     * Set view of the manifest for constant-time membership tests in bundledTextureExists.
     */
    private static Set<String> bundledTextureManifestSet;

    /**
     * Only static members are exposed, and the private constructor keeps the class from being
     * instantiated.
     */
    private EntitySkinCatalog() {
    }

    /**
     * A definition exists only for entity types registered under MOD_ID whose path appears in
     * DEFINITIONS.
     */
    public static boolean isSkinEditingSupported(final BaseCombatEntity entity) {
        return getDefinition(entity) != null;
    }

    public static boolean supportsCustomSkinSource(final BaseCombatEntity entity) {
        final SkinDefinition definition = getDefinition(entity);
        return definition != null && definition.supportsCustomSkinSource;
    }

    public static boolean supportsSlimModel(final BaseCombatEntity entity) {
        final SkinDefinition definition = getDefinition(entity);
        return definition != null && definition.supportsSlimModel;
    }

    /**
     * Reads the same supportsSlimModel flag as the method above. In the definitions built here,
     * that flag is true for the humanoid factories and false for siege machines.
     */
    public static boolean usesHumanoidSkinLayout(final BaseCombatEntity entity) {
        final SkinDefinition definition = getDefinition(entity);
        return definition != null && definition.supportsSlimModel;
    }

    /**
     * Resolves the entity's default texture for its current skin index, then applies the
     * definition's slim hint to that path. For example, with prefix "mercenary/priest/priest" at
     * index 1, a bundled "priest1m.png" yields false. The humanoid and siege hint functions shown
     * here never return null, so unboxing is not a risk for them.
     */
    public static boolean defaultUsesSlimModel(final BaseCombatEntity entity) {
        final SkinDefinition definition = getDefinition(entity);
        if (definition == null) {
            return false;
        }
        final String defaultPath = definition.defaultTexturePathResolver.apply(entity);
        return definition.slimHintResolver.apply(defaultPath);
    }

    /**
     * Returns "" for entities without a definition. For indexed humanoids the path depends on the
     * entity's current skin index.
     */
    public static String getDefaultTextureRelativePath(final BaseCombatEntity entity) {
        final SkinDefinition definition = getDefinition(entity);
        if (definition != null) {
            return definition.defaultTexturePathResolver.apply(entity);
        }
        return "";
    }

    /**
     * Clamped to at least 1, so callers can always present one choice. Unsupported entities also
     * report 1.
     */
    public static int getIndexedSkinCount(final BaseCombatEntity entity) {
        final SkinDefinition definition = getDefinition(entity);
        if (definition != null) {
            return Math.max(definition.indexedSkinCount, 1);
        }
        return 1;
    }

    /**
     * Serialises a source and a path into a skin id. A path that normalises to null (leading slash
     * or a ".." segment) or to "" yields "", meaning no skin. Every source other than BUILTIN gets
     * the custom: prefix. For example, BUILTIN with "a\\b.png" becomes "builtin:a/b.png".
     */
    public static String serializeSkinId(final SkinSource source, final String relativePath) {
        final String normalized = normalizeRelativePath(relativePath);
        if (normalized == null || normalized.isEmpty()) {
            return "";
        }
        return (source == SkinSource.BUILTIN ? BUILTIN_PREFIX : CUSTOM_PREFIX) + normalized;
    }

    /**
     * Produces "synced:" followed by the UUID text, a colon and the normalised hash. A null UUID
     * or an invalid hash yields "".
     */
    public static String serializeSyncedSkinId(final UUID providerUuid, final String contentHash) {
        final String normalizedHash = normalizeSyncedHash(contentHash);
        if (providerUuid == null || normalizedHash == null) {
            return "";
        }
        return SYNCED_PREFIX + providerUuid + ":" + normalizedHash;
    }

    /**
     * Inverse of the serialise methods. Blank input, an unknown prefix or a payload that fails
     * normalisation all give an empty Optional rather than an exception.
     */
    public static Optional<ParsedSkinId> parseSkinId(final String skinId) {
        if (skinId == null || skinId.isBlank()) {
            return Optional.empty();
        }
        if (skinId.startsWith(BUILTIN_PREFIX)) {
            final String relativePath = normalizeRelativePath(skinId.substring(BUILTIN_PREFIX.length()));
            return relativePath == null || relativePath.isEmpty()
                    ? Optional.empty()
                    : Optional.of(new ParsedSkinId(SkinSource.BUILTIN, relativePath, null, null));
        }
        if (skinId.startsWith(CUSTOM_PREFIX)) {
            final String relativePath = normalizeRelativePath(skinId.substring(CUSTOM_PREFIX.length()));
            return relativePath == null || relativePath.isEmpty()
                    ? Optional.empty()
                    : Optional.of(new ParsedSkinId(SkinSource.CUSTOM, relativePath, null, null));
        }
        if (skinId.startsWith(SYNCED_PREFIX)) {
            // The body must split into a non-empty UUID part and a non-empty hash part. Because
            // indexOf finds the first colon, any further colons stay inside the hash text, which
            // then fails the hex check.
            final String body = skinId.substring(SYNCED_PREFIX.length());
            final int separator = body.indexOf(':');
            if (separator <= 0 || separator >= body.length() - 1) {
                return Optional.empty();
            }
            try {
                // UUID.fromString throws IllegalArgumentException on malformed text; the catch
                // below turns that into an empty result.
                final UUID providerUuid = UUID.fromString(body.substring(0, separator));
                final String contentHash = normalizeSyncedHash(body.substring(separator + 1));
                return contentHash == null
                        ? Optional.empty()
                        : Optional.of(new ParsedSkinId(SkinSource.SYNCED, contentHash, providerUuid, contentHash));
            } catch (final IllegalArgumentException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Rewrites a builtin id whose path is a default texture known to the skin pack catalog into
     * the id of the first entry flagged defaultEntry. Non-builtin or unparseable ids come back
     * unchanged, null becomes "", and a builtin path with no flagged entry keeps its original
     * text.
     */
    public static String migrateLegacySkinId(final String skinId) {
        final ParsedSkinId parsed = parseSkinId(skinId).orElse(null);
        if (parsed == null || parsed.source != SkinSource.BUILTIN) {
            return skinId == null ? "" : skinId;
        }
        for (final EntitySkinPackCatalog.SkinPackEntry entry : EntitySkinPackCatalog.getEntriesForDefaultTexture(parsed.relativePath)) {
            if (entry.defaultEntry()) {
                return serializeSkinId(SkinSource.BUILTIN, entry.texturePath());
            }
        }
        return skinId;
    }

    /**
     * Checks in order: the entity has a definition, the migrated id parses, and a reference size
     * exists. A builtin id known to the pack catalog is then judged as a pack entry. Any other
     * builtin id must be a PNG that passes the file-name rule and matches the reference size.
     * Custom and synced ids also require custom-source support.
     */
    public static boolean isValidSkinSelection(final BaseCombatEntity entity, final String skinId) {
        final SkinDefinition definition = getDefinition(entity);
        if (definition == null) {
            return false;
        }
        final Optional<ParsedSkinId> parsed = parseSkinId(migrateLegacySkinId(skinId));
        if (parsed.isEmpty()) {
            return false;
        }
        // Without a readable reference texture, there is nothing to compare against, so every
        // selection is rejected.
        final ImageSize referenceSize = getReferenceImageSize(definition);
        if (referenceSize == null) {
            return false;
        }

        final ParsedSkinId value = parsed.get();
        if (value.source == SkinSource.BUILTIN) {
            final EntitySkinPackCatalog.SkinPackEntry packEntry = EntitySkinPackCatalog.getEntry(value.relativePath);
            if (packEntry != null) {
                return isValidSkinPackEntry(entity, packEntry);
            }
            if (!isPngFileName(value.relativePath)) {
                return false;
            }
            if (!isAllowedBuiltInSkin(definition, value.relativePath)) {
                return false;
            }
            final ImageSize candidateSize = readBundledImageSize(value.relativePath);
            // ImageSize.equals(null) is false, so an unreadable or missing bundled file fails
            // here.
            return referenceSize.equals(candidateSize);
        }

        if (!definition.supportsCustomSkinSource) {
            return false;
        }

        // Synced skins are accepted on id shape alone, because their image data is not available
        // locally.
        if (value.source == SkinSource.SYNCED) {
            return value.providerUuid != null && value.contentHash != null;
        }

        // resolveCustomPath returns null for ids that would escape the custom root, so this check
        // also covers traversal.
        final Path customPath = resolveCustomPath(value.relativePath);
        if (customPath == null || !Files.isRegularFile(customPath) || !isPngFileName(customPath.getFileName().toString())) {
            return false;
        }
        final ImageSize candidateSize = readImageSize(customPath);
        return referenceSize.equals(candidateSize);
    }

    /**
     * A pack entry is valid when the definition's packTargetMatcher accepts its target texture and
     * its own texture is a PNG. The PNG's size must also equal the reference size derived for that
     * target. Each path is normalised first, so backslashes and "." segments in pack data do not
     * matter.
     */
    public static boolean isValidSkinPackEntry(final BaseCombatEntity entity,
                                               final EntitySkinPackCatalog.SkinPackEntry entry) {
        final SkinDefinition definition = getDefinition(entity);
        if (definition == null || entry == null) {
            return false;
        }

        final String targetPath = normalizeRelativePath(entry.targetTexturePath());
        if (targetPath == null || !definition.packTargetMatcher.test(targetPath)) {
            return false;
        }

        final String texturePath = normalizeRelativePath(entry.texturePath());
        if (texturePath == null || !isPngFileName(texturePath)) {
            return false;
        }

        final ImageSize referenceSize = getPackTargetReferenceImageSize(definition, targetPath);
        final ImageSize candidateSize = readBundledImageSize(texturePath);
        return referenceSize != null && referenceSize.equals(candidateSize);
    }

    /**
     * Reference size for a pack target, tried in order: the target texture itself, then the pack
     * catalog's default entry for that target, then the definition's reference size. The last step
     * is used only when the target is the reference path. Otherwise the result is null and the
     * entry is rejected.
     */
    private static @Nullable ImageSize getPackTargetReferenceImageSize(final SkinDefinition definition,
                                                                       final String targetPath) {
        ImageSize imageSize = readBundledImageSize(targetPath);
        if (imageSize != null) {
            return imageSize;
        }
        final EntitySkinPackCatalog.SkinPackEntry defaultEntry = EntitySkinPackCatalog.getDefaultEntryForTarget(targetPath);
        if (defaultEntry != null) {
            imageSize = readBundledImageSize(defaultEntry.texturePath());
            if (imageSize != null) {
                return imageSize;
            }
        }
        return Objects.equals(targetPath, definition.referenceRelativePath)
                ? getReferenceImageSize(definition)
                : null;
    }

    /**
     * Lists one directory level of the chosen source. "" means the root, and a path rejected by
     * normalisation gives an empty list. The result is a new mutable list sorted by
     * sortSkinEntries.
     */
    public static List<SkinEntry> listDirectory(final BaseCombatEntity entity,
                                                final SkinSource source,
                                                final String relativePath) {
        final SkinDefinition definition = getDefinition(entity);
        if (definition == null) {
            return List.of();
        }

        final ImageSize referenceSize = getReferenceImageSize(definition);
        if (referenceSize == null) {
            return List.of();
        }

        final String normalized = normalizeRelativePath(relativePath);
        if (normalized == null) {
            return List.of();
        }

        // Any source other than BUILTIN, including SYNCED, is listed from the custom folder.
        final List<SkinEntry> entries = new ArrayList<>(source == SkinSource.BUILTIN
                ? listBundledDirectory(definition, referenceSize, normalized)
                : listCustomDirectory(definition, referenceSize, normalized));
        sortSkinEntries(entries);
        return entries;
    }

    /**
     * Searches the whole bundled manifest and the entire custom tree, not just one level. Every
     * whitespace-separated term must appear case-insensitively in the relative path. A blank query
     * returns nothing rather than everything.
     */
    public static List<SkinEntry> searchSkins(final BaseCombatEntity entity, final String query) {
        final SkinDefinition definition = getDefinition(entity);
        if (definition == null) {
            return List.of();
        }

        final ImageSize referenceSize = getReferenceImageSize(definition);
        if (referenceSize == null) {
            return List.of();
        }

        final String normalizedQuery = normalizeSearchQuery(query);
        if (normalizedQuery.isEmpty()) {
            return List.of();
        }

        final List<SkinEntry> entries = new ArrayList<>();

        // The manifest may contain non-image files, so the PNG filter runs before the costlier
        // size read.
        for (final String bundledPath : getBundledTextureManifest()) {
            if (!isPngFileName(bundledPath)) {
                continue;
            }

            final ImageSize candidateSize = readBundledImageSize(bundledPath);
            if (!isAllowedBuiltInSkin(definition, bundledPath)
                    || !referenceSize.equals(candidateSize)
                    || !matchesSearch(normalizedQuery, bundledPath)) {
                continue;
            }

            // The display name is the last path segment, for example "farmer2.png" for
            // "mercenary/farmer/farmer2.png".
            final int separator = bundledPath.lastIndexOf('/');
            final String name = separator < 0 ? bundledPath : bundledPath.substring(separator + 1);
            entries.add(new SkinEntry(
                    SkinSource.BUILTIN,
                    bundledPath,
                    name,
                    false,
                    Boolean.TRUE.equals(definition.slimHintResolver.apply(bundledPath)),
                    candidateSize.width(),
                    candidateSize.height()
            ));
        }

        // The root is created first so a fresh setup has the folder. The isDirectory test below
        // still guards against a failed creation.
        if (definition.supportsCustomSkinSource) {
            ensureCustomRootExists();
        }
        if (definition.supportsCustomSkinSource && Files.isDirectory(CUSTOM_TEXTURE_ROOT)) {
            try (final Stream<Path> stream = Files.walk(CUSTOM_TEXTURE_ROOT)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> isPngFileName(path.getFileName().toString()))
                        .forEach(path -> {
                            // Relativised against the root exactly as written, which works because
                            // Files.walk yields children that share the root's prefix.
                            final String childRelativePath = relativize(CUSTOM_TEXTURE_ROOT, path);
                            if (childRelativePath == null || !matchesSearch(normalizedQuery, childRelativePath)) {
                                return;
                            }
                            final ImageSize candidateSize = readImageSize(path);
                            if (!referenceSize.equals(candidateSize)) {
                                return;
                            }
                            entries.add(new SkinEntry(
                                    SkinSource.CUSTOM,
                                    childRelativePath,
                                    path.getFileName().toString(),
                                    false,
                                    Boolean.TRUE.equals(definition.slimHintResolver.apply(childRelativePath)),
                                    candidateSize.width(),
                                    candidateSize.height()
                            ));
                        });
            } catch (final IOException ignored) {
                // An I/O failure during the walk discards the builtin matches already collected
                // and returns an empty list.
                return List.of();
            }
        }

        sortSkinEntries(entries);
        return entries;
    }

    /**
     * Public form of the reference lookup. It is null when the entity is unsupported or no
     * reference texture can be read.
     */
    public static @Nullable ImageSize getReferenceImageSize(final BaseCombatEntity entity) {
        final SkinDefinition definition = getDefinition(entity);
        return definition == null ? null : getReferenceImageSize(definition);
    }

    /**
     * Migrates legacy ids before parsing. Synced ids return null because they have no local file,
     * and custom ids return null unless they resolve to a regular file inside the root.
     */
    public static @Nullable ImageSize getImageSize(final String skinId) {
        final Optional<ParsedSkinId> parsed = parseSkinId(migrateLegacySkinId(skinId));
        if (parsed.isEmpty()) {
            return null;
        }
        final ParsedSkinId value = parsed.get();
        if (value.source == SkinSource.BUILTIN) {
            return readBundledImageSize(value.relativePath);
        }
        if (value.source == SkinSource.SYNCED) {
            return null;
        }

        final Path customPath = resolveCustomPath(value.relativePath);
        return customPath != null && Files.isRegularFile(customPath) ? readImageSize(customPath) : null;
    }

    /**
     * Only the top level is checked. Directory entries count because listing adds a directory only
     * when it holds a skin of the reference size.
     */
    public static boolean hasAnyValidSkin(final BaseCombatEntity entity, final SkinSource source) {
        return !listDirectory(entity, source, "").isEmpty();
    }

    /**
     * Returns false whenever the entity cannot use the slim model, whatever the fallback.
     * Otherwise the file name hint decides, and the definition default applies when no hint is
     * present. The fallback is used only when the id does not parse. A synced id's hex hash never
     * contains a slim or wide marker, so the default applies to it.
     */
    public static boolean resolveSlimModelHint(final BaseCombatEntity entity, final String skinId, final boolean fallbackSlim) {
        final SkinDefinition definition = getDefinition(entity);
        if (definition == null || !definition.supportsSlimModel) {
            return false;
        }
        final Optional<ParsedSkinId> parsed = parseSkinId(skinId);
        if (parsed.isEmpty()) {
            return fallbackSlim;
        }
        final String relativePath = parsed.get().relativePath;
        final Boolean hinted = definition.slimHintResolver.apply(relativePath);
        return hinted != null ? hinted : fallbackSlim;
    }

    /**
     * Paths rejected by normalisation fall back to "", which maps to the bare texture prefix.
     * Results are cached per normalised path.
     */
    public static ResourceLocation toBuiltInResourceLocation(final String relativePath) {
        final String normalized = normalizeRelativePath(relativePath);
        final String path = normalized == null ? "" : normalized;
        return BUILTIN_RESOURCE_LOCATION_CACHE.computeIfAbsent(path, key -> ResourceLocation.fromNamespaceAndPath(
                MOD_ID,
                BUILTIN_TEXTURE_RESOURCE_PREFIX + key
        ));
    }

    /**
     * True only for ids that parse fully as synced, with a valid UUID and a valid hash.
     */
    public static boolean isSyncedSkinId(final String skinId) {
        return parseSkinId(skinId).map(parsed -> parsed.source == SkinSource.SYNCED).orElse(false);
    }

    public static @Nullable UUID resolveSyncedProviderUuid(final String skinId) {
        final ParsedSkinId parsed = parseSkinId(skinId).orElse(null);
        return parsed != null && parsed.source == SkinSource.SYNCED ? parsed.providerUuid : null;
    }

    public static @Nullable String resolveSyncedContentHash(final String skinId) {
        final ParsedSkinId parsed = parseSkinId(skinId).orElse(null);
        return parsed != null && parsed.source == SkinSource.SYNCED ? parsed.contentHash : null;
    }

    /**
     * Only custom ids resolve. The returned path is absolute, normalised and confined to the
     * custom root.
     */
    public static @Nullable Path resolveCustomPathFromSkinId(final String skinId) {
        final Optional<ParsedSkinId> parsed = parseSkinId(skinId);
        if (parsed.isEmpty() || parsed.get().source != SkinSource.CUSTOM) {
            return null;
        }
        return resolveCustomPath(parsed.get().relativePath);
    }

    /**
     * Builds one level of a virtual tree from the flat manifest. A file directly under the prefix
     * becomes a file entry. A deeper file collapses into its first directory segment, which is
     * added once after any file beneath it passes the name and size checks. With prefix
     * "mercenary", "mercenary/farmer/farmer1.png" yields directory "mercenary/farmer" named
     * "farmer".
     */
    private static List<SkinEntry> listBundledDirectory(final SkinDefinition definition,
                                                        final ImageSize referenceSize,
                                                        final String relativePath) {
        final List<SkinEntry> entries = new ArrayList<>();
        // With an empty path every manifest entry matches, and the remainder is the whole path.
        final String prefix = relativePath.isEmpty() ? "" : relativePath + "/";
        final Set<String> addedDirectories = new HashSet<>();

        for (final String bundledPath : getBundledTextureManifest()) {
            if (!bundledPath.startsWith(prefix)) {
                continue;
            }
            final String remainder = bundledPath.substring(prefix.length());
            if (remainder.isEmpty()) {
                continue;
            }
            final int separator = remainder.indexOf('/');
            if (separator >= 0) {
                final String directoryName = remainder.substring(0, separator);
                final String childRelativePath = relativePath.isEmpty() ? directoryName : relativePath + "/" + directoryName;
                // Once a directory has been added, its other files are skipped without reading
                // their sizes.
                if (addedDirectories.contains(childRelativePath)) {
                    continue;
                }
                // If this file fails, the directory is not marked, so later manifest files under
                // it still get a chance to qualify it.
                final ImageSize candidateSize = readBundledImageSize(bundledPath);
                if (!isAllowedBuiltInSkin(definition, bundledPath) || !referenceSize.equals(candidateSize)) {
                    continue;
                }
                entries.add(new SkinEntry(
                        SkinSource.BUILTIN,
                        childRelativePath,
                        directoryName,
                        true,
                        false,
                        0,
                        0
                ));
                addedDirectories.add(childRelativePath);
                continue;
            }

            if (!isPngFileName(remainder)) {
                continue;
            }

            final ImageSize candidateSize = readBundledImageSize(bundledPath);
            if (!isAllowedBuiltInSkin(definition, bundledPath) || !referenceSize.equals(candidateSize)) {
                continue;
            }

            entries.add(new SkinEntry(
                    SkinSource.BUILTIN,
                    bundledPath,
                    remainder,
                    false,
                    Boolean.TRUE.equals(definition.slimHintResolver.apply(bundledPath)),
                    candidateSize.width(),
                    candidateSize.height()
            ));
        }

        return entries;
    }

    /**
     * Lists one level of the custom folder with Files.list. A subdirectory is shown when any PNG
     * at any depth beneath it matches the reference size, and a PNG file is shown when its own
     * size matches. Definitions without custom support get an empty list.
     */
    private static List<SkinEntry> listCustomDirectory(final SkinDefinition definition,
                                                       final ImageSize referenceSize,
                                                       final String relativePath) {
        if (!definition.supportsCustomSkinSource) {
            return List.of();
        }

        ensureCustomRootExists();
        final Path directory = relativePath.isEmpty() ? CUSTOM_TEXTURE_ROOT : resolveCustomPath(relativePath);
        if (directory == null || !Files.isDirectory(directory)) {
            return List.of();
        }

        final List<SkinEntry> entries = new ArrayList<>();
        try (final Stream<Path> stream = Files.list(directory)) {
            stream.forEach(path -> {
                // Both sides are made absolute and normalised because resolveCustomPath returns
                // absolute paths. Path.relativize needs both paths to be of the same kind.
                final String childRelativePath = relativize(CUSTOM_TEXTURE_ROOT.toAbsolutePath().normalize(),
                        path.toAbsolutePath().normalize());
                if (childRelativePath == null) {
                    return;
                }
                if (Files.isDirectory(path)) {
                    if (containsValidCustomSkin(definition, referenceSize, path)) {
                        entries.add(new SkinEntry(
                                SkinSource.CUSTOM,
                                childRelativePath,
                                path.getFileName().toString(),
                                true,
                                false,
                                0,
                                0
                        ));
                    }
                } else if (Files.isRegularFile(path) && isPngFileName(path.getFileName().toString())) {
                    final ImageSize candidateSize = readImageSize(path);
                    if (referenceSize.equals(candidateSize)) {
                        entries.add(new SkinEntry(
                                SkinSource.CUSTOM,
                                childRelativePath,
                                path.getFileName().toString(),
                                false,
                                Boolean.TRUE.equals(definition.slimHintResolver.apply(childRelativePath)),
                                candidateSize.width(),
                                candidateSize.height()
                        ));
                    }
                }
            });
        } catch (final IOException ignored) {
            return List.of();
        }

        return entries;
    }

    /**
     * Orders entries with directories first, then by SkinSource declaration order (BUILTIN before
     * CUSTOM), then by name ignoring case. The relative path is the final tie-break, so equal
     * names from different folders in search results keep a stable order.
     */
    private static void sortSkinEntries(final List<SkinEntry> entries) {
        entries.sort((left, right) -> {
            if (left.directory != right.directory) {
                return left.directory ? -1 : 1;
            }
            final int sourceCompare = left.source.compareTo(right.source);
            if (sourceCompare != 0) {
                return sourceCompare;
            }
            final int nameCompare = left.name.compareToIgnoreCase(right.name);
            if (nameCompare != 0) {
                return nameCompare;
            }
            return left.relativePath.compareToIgnoreCase(right.relativePath);
        });
    }

    private static boolean containsValidBundledSkin(final SkinDefinition definition,
                                                    final ImageSize referenceSize,
                                                    final Path directory,
                                                    final Path rootPath) {
        try (final Stream<Path> stream = Files.walk(directory)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> isPngFileName(path.getFileName().toString()))
                    .map(path -> {
                        final String childRelativePath = relativize(rootPath, path);
                        if (childRelativePath == null || !isAllowedBuiltInSkin(definition, childRelativePath)) {
                            return null;
                        }
                        return readBundledImageSize(childRelativePath);
                    })
                    .anyMatch(referenceSize::equals);
        } catch (final IOException ignored) {
            return false;
        }
    }

    /**
     * Recursive walk that accepts the directory as soon as one PNG decodes to the reference size.
     * The builtin file-name rule is not applied to custom files.
     */
    private static boolean containsValidCustomSkin(final SkinDefinition definition,
                                                   final ImageSize referenceSize,
                                                   final Path directory) {
        if (!definition.supportsCustomSkinSource) {
            return false;
        }
        try (final Stream<Path> stream = Files.walk(directory)) {
            return stream.filter(Files::isRegularFile)
                    .filter(path -> isPngFileName(path.getFileName().toString()))
                    .map(EntitySkinCatalog::readImageSize)
                    .anyMatch(referenceSize::equals);
        } catch (final IOException ignored) {
            return false;
        }
    }

    /**
     * The reference texture's own size is used when it can be read. Otherwise the size comes from
     * the first default-flagged pack entry for that path whose texture is readable. It is null if
     * neither exists, which makes listing, search and validation return nothing.
     */
    private static @Nullable ImageSize getReferenceImageSize(final SkinDefinition definition) {
        ImageSize imageSize = readBundledImageSize(definition.referenceRelativePath);
        if (imageSize != null) {
            return imageSize;
        }
        for (final EntitySkinPackCatalog.SkinPackEntry entry : EntitySkinPackCatalog.getEntriesForDefaultTexture(definition.referenceRelativePath)) {
            if (entry.defaultEntry()) {
                imageSize = readBundledImageSize(entry.texturePath());
                if (imageSize != null) {
                    return imageSize;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for empty or rejected paths without touching the cache. Both hits and misses
     * are memoised per normalised path.
     */
    private static @Nullable ImageSize readBundledImageSize(final String relativePath) {
        final String normalized = normalizeRelativePath(relativePath);
        if (normalized == null || normalized.isEmpty()) {
            return null;
        }
        return BUNDLED_IMAGE_SIZE_CACHE.computeIfAbsent(normalized, EntitySkinCatalog::readBundledImageSizeUncached).orElse(null);
    }

    /**
     * A null stream means the resource is absent. An I/O error is treated the same, so the miss is
     * cached.
     */
    private static Optional<ImageSize> readBundledImageSizeUncached(final String relativePath) {
        try (final InputStream inputStream = openBundledInputStream(relativePath)) {
            if (inputStream == null) {
                return Optional.empty();
            }
            return Optional.ofNullable(readImageSize(inputStream));
        } catch (final IOException ignored) {
            return Optional.empty();
        }
    }

    private static @Nullable ImageSize readImageSize(final Path path) {
        try (final InputStream inputStream = Files.newInputStream(path)) {
            return readImageSize(inputStream);
        } catch (final IOException ignored) {
            return null;
        }
    }

    /**
     * ImageIO.read returns null when no installed reader recognises the data, which becomes a null
     * size rather than an exception.
     */
    private static @Nullable ImageSize readImageSize(final InputStream inputStream) throws IOException {
        final BufferedImage image = ImageIO.read(inputStream);
        return image == null ? null : new ImageSize(image.getWidth(), image.getHeight());
    }

    /**
     * Class loader resource names use "/" and have no leading slash, which normaliseRelativePath
     * already guarantees for valid input.
     */
    private static @Nullable InputStream openBundledInputStream(final String relativePath) {
        final String resourcePath = BUILTIN_TEXTURE_ROOT + "/" + relativePath;
        return EntitySkinCatalog.class.getClassLoader().getResourceAsStream(resourcePath);
    }

    /**
     * Loads the manifest once. When the manifest is missing, unreadable or empty, every regular
     * file under the bundled root is used instead. If both sources fail, the empty result is still
     * stored, so bundled listings stay empty for the rest of the process.
     */
    private static List<String> getBundledTextureManifest() {
        if (bundledTextureManifest != null) {
            return bundledTextureManifest;
        }

        final List<String> entries = new ArrayList<>();
        try (final InputStream inputStream = EntitySkinCatalog.class.getClassLoader().getResourceAsStream(BUILTIN_TEXTURE_MANIFEST)) {
            if (inputStream != null) {
                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final String normalized = normalizeRelativePath(line);
                        if (normalized != null && !normalized.isEmpty()) {
                            entries.add(normalized);
                        }
                    }
                }
            }
        } catch (final IOException ignored) {
        }

        // Without a manifest, scan the bundled texture directory directly.
        if (entries.isEmpty()) {
            final Path rootPath = getBundledRootPath();
            if (rootPath != null) {
                try (final Stream<Path> stream = Files.walk(rootPath)) {
                    stream.filter(Files::isRegularFile)
                            .map(path -> relativize(rootPath, path))
                            .filter(Objects::nonNull)
                            .forEach(entries::add);
                } catch (final IOException ignored) {
                }
            }
        }

        // Sorting makes traversal order deterministic. Listings are sorted again by
        // sortSkinEntries anyway.
        entries.sort(String::compareToIgnoreCase);
        bundledTextureManifest = List.copyOf(entries);
        return bundledTextureManifest;
    }

    private static Set<String> getBundledTextureManifestSet() {
        if (bundledTextureManifestSet != null) {
            return bundledTextureManifestSet;
        }
        bundledTextureManifestSet = Set.copyOf(getBundledTextureManifest());
        return bundledTextureManifestSet;
    }

    /**
     * Tests existence in this order: membership in the manifest, then being a default texture in
     * the pack catalog, then a cached class loader probe. The probe runs only when the manifest is
     * empty. When a manifest exists, any path not in it and not a pack default counts as missing,
     * even if the resource could be opened.
     */
    private static boolean bundledTextureExists(final String relativePath) {
        final String normalized = normalizeRelativePath(relativePath);
        if (normalized == null || normalized.isEmpty()) {
            return false;
        }
        final Set<String> manifest = getBundledTextureManifestSet();
        if (!manifest.isEmpty() && manifest.contains(normalized)) {
            return true;
        }
        if (!EntitySkinPackCatalog.getEntriesForDefaultTexture(normalized).isEmpty()) {
            return true;
        }
        if (!manifest.isEmpty()) {
            return false;
        }
        return BUNDLED_TEXTURE_EXISTS_CACHE.computeIfAbsent(normalized, EntitySkinCatalog::bundledTextureExistsUncached);
    }

    private static boolean bundledTextureExistsUncached(final String relativePath) {
        try (final InputStream inputStream = openBundledInputStream(relativePath)) {
            return inputStream != null;
        } catch (final IOException ignored) {
            return false;
        }
    }

    /**
     * Finds a browsable Path for the texture root. A file URL converts directly. A jar URL is
     * split at its first "!" into the archive URI and the entry path, which is opened through a
     * zip file system. A missing resource falls back to the source tree relative to the working
     * directory.
     */
    private static @Nullable Path getBundledRootPath() {
        if (bundledRootPath != null) {
            return bundledRootPath;
        }

        final URL resourceUrl = EntitySkinCatalog.class.getClassLoader().getResource(BUILTIN_TEXTURE_ROOT);
        if (resourceUrl == null) {
            final Path devPath = Path.of("src", "main", "resources", BUILTIN_TEXTURE_ROOT);
            bundledRootPath = Files.exists(devPath) ? devPath : null;
            return bundledRootPath;
        }

        try {
            if ("file".equalsIgnoreCase(resourceUrl.getProtocol())) {
                bundledRootPath = Path.of(resourceUrl.toURI());
                return bundledRootPath;
            }
            // Other URL protocols cannot be walked here, so no root is returned and the manifest
            // must supply the paths.
            if (!"jar".equalsIgnoreCase(resourceUrl.getProtocol())) {
                return null;
            }

            final URI resourceUri = resourceUrl.toURI();
            final String uriString = resourceUri.toString();
            final int separator = uriString.indexOf('!');
            if (separator < 0) {
                return null;
            }

            final URI jarUri = URI.create(uriString.substring(0, separator));
            String entryPath = uriString.substring(separator + 1);
            if (entryPath.startsWith("/")) {
                entryPath = entryPath.substring(1);
            }

            // A file system for this jar may already be open elsewhere in the process. Reusing it
            // avoids the FileSystemAlreadyExistsException that newFileSystem would throw.
            try {
                bundledRootFileSystem = FileSystems.getFileSystem(jarUri);
            } catch (final FileSystemNotFoundException ignored) {
                bundledRootFileSystem = FileSystems.newFileSystem(jarUri, Collections.emptyMap());
            }
            bundledRootPath = entryPath.isEmpty()
                    ? bundledRootFileSystem.getPath("/")
                    : bundledRootFileSystem.getPath(entryPath);
            return bundledRootPath;
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Creation failures are ignored. Callers recheck with isDirectory or isRegularFile before
     * reading.
     */
    private static void ensureCustomRootExists() {
        try {
            Files.createDirectories(CUSTOM_TEXTURE_ROOT);
        } catch (final IOException ignored) {
        }
    }

    /**
     * Maps a normalised relative path to an absolute path under the custom root. "" yields the
     * root itself, and an input rejected by normalisation yields null.
     */
    private static @Nullable Path resolveCustomPath(final String relativePath) {
        final String normalized = normalizeRelativePath(relativePath);
        if (normalized == null) {
            return null;
        }

        ensureCustomRootExists();
        final Path root = CUSTOM_TEXTURE_ROOT.toAbsolutePath().normalize();
        // Slashes are converted to the platform separator before resolving, and normalize removes
        // any "." segments.
        final Path resolved = normalized.isEmpty()
                ? root
                : root.resolve(normalized.replace("/", FileSystems.getDefault().getSeparator())).normalize();
        // Reject paths that escape the custom texture root.
        return resolved.startsWith(root) ? resolved : null;
    }

    /**
     * Converts backslashes to slashes and trims the result. A leading slash gives null, empty and
     * "." segments are dropped, and any ".." segment also gives null. Null or blank input gives
     * "". For example, " a\\.\\b//c.png " becomes "a/b/c.png", while "a/../b.png" becomes null.
     */
    public static @Nullable String normalizeRelativePath(final String relativePath) {
        if (relativePath == null || relativePath.isBlank()) {
            return "";
        }

        final String candidate = relativePath.replace('\\', '/').trim();
        if (candidate.startsWith("/")) {
            return null;
        }

        final List<String> parts = new ArrayList<>();
        for (final String part : candidate.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                return null;
            }
            parts.add(part);
        }
        return String.join("/", parts);
    }

    private static String normalizeSearchQuery(final String query) {
        return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Splits the query on whitespace and requires every term as a substring of the lowercased
     * path. For example, "farmer 2" matches "mercenary/farmer/farmer2.png".
     */
    private static boolean matchesSearch(final String normalizedQuery, final String relativePath) {
        final String candidate = relativePath.toLowerCase(Locale.ROOT);
        for (final String part : normalizedQuery.split("\\s+")) {
            if (!part.isEmpty() && !candidate.contains(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only siege definitions set this flag. For them a builtin skin must share the reference file
     * name, ignoring case and folder. With reference "cannon.png", "alt/cannon.png" passes but
     * "cannon_cart.png" does not.
     */
    private static boolean isAllowedBuiltInSkin(final SkinDefinition definition, final String relativePath) {
        if (!definition.requireSameFileNameAsReference) {
            return true;
        }
        return fileName(definition.referenceRelativePath).equalsIgnoreCase(fileName(relativePath));
    }

    private static String fileName(final String relativePath) {
        final int separator = relativePath.lastIndexOf('/');
        return separator < 0 ? relativePath : relativePath.substring(separator + 1);
    }

    /**
     * Path.relativize throws when the two paths differ in kind or provider. That case gives null,
     * and callers skip the path.
     */
    private static @Nullable String relativize(final Path root, final Path path) {
        try {
            return root.relativize(path).toString().replace('\\', '/');
        } catch (final Exception ignored) {
            return null;
        }
    }

    /**
     * Case-insensitive, so "SKIN.PNG" is accepted. Only the name is checked here; decoding is
     * tested separately.
     */
    private static boolean isPngFileName(final String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(".png");
    }

    /**
     * Trims and lowercases the hash, so uppercase hex is accepted. It then requires exactly
     * SYNCED_HASH_LENGTH characters in 0-9 or a-f, and anything else returns null.
     */
    private static @Nullable String normalizeSyncedHash(final String contentHash) {
        if (contentHash == null) {
            return null;
        }
        final String normalized = contentHash.trim().toLowerCase(Locale.ROOT);
        if (normalized.length() != SYNCED_HASH_LENGTH) {
            return null;
        }
        for (int i = 0; i < normalized.length(); i++) {
            final char current = normalized.charAt(i);
            final boolean digit = current >= '0' && current <= '9';
            final boolean lowerHex = current >= 'a' && current <= 'f';
            if (!digit && !lowerHex) {
                return null;
            }
        }
        return normalized;
    }

    /**
     * Looks up the entity type's registry key. Types outside MOD_ID get no definition, and the key
     * path such as "archer" selects the entry.
     */
    private static @Nullable SkinDefinition getDefinition(final BaseCombatEntity entity) {
        final ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (entityId == null || !MOD_ID.equals(entityId.getNamespace())) {
            return null;
        }
        return DEFINITIONS.get(entityId.getPath());
    }

    /**
     * Groups of entity paths share one definition instance. For example, all fourteen paths in the
     * first group use references that start from "mercenary/mercenary1m.png" with ten indexed
     * skins. The trailing boolean is the default slim flag.
     */
    private static Map<String, SkinDefinition> createDefinitions() {
        final Map<String, SkinDefinition> definitions = new HashMap<>();

        registerDefinitions(definitions, humanoidIndexed("mercenary/mercenary1m.png", "mercenary/mercenary", 10, false),
                "shieldman", "militia", "siege_engineer", "archer", "crossbowman", "handgonne_man", "matchlock_man",
                "spear_man", "warrior", "mounted_archer_rider", "mounted_lancer_rider", "mounted_light_lancer_rider",
                "mounted_matchlock_man");
        registerDefinitions(definitions, constantHumanoid("tacz/security_guard/security_guard1.png", false), "tacz_security_guard");
        registerDefinitions(definitions, humanoidIndexed("tacz/mercenary/mercenary1.png", "tacz/mercenary/mercenary", 2, false), "tacz_mercenary");
        registerDefinitions(definitions, constantHumanoid("tacz/ct/ct1.png", false), "tacz_ct");
        registerDefinitions(definitions, constantHumanoid("tacz/t/t1.png", false), "tacz_t");
        registerDefinitions(definitions, simpleIndexed("mercenary/farmer/farmer1.png", "mercenary/farmer/farmer", 2, false), "farmer");
        registerDefinitions(definitions, simpleIndexed("mercenary/fisher/fisher1.png", "mercenary/fisher/fisher", 2, false), "fisher");
        registerDefinitions(definitions, simpleIndexed("mercenary/breeder/breeder1.png", "mercenary/breeder/breeder", 2, false), "breeder");
        registerDefinitions(definitions, simpleIndexed("mercenary/miner/miner1.png", "mercenary/miner/miner", 2, false), "miner");
        registerDefinitions(definitions, simpleIndexed("mercenary/lumberjack/lumberjack1.png", "mercenary/lumberjack/lumberjack", 2, false), "lumberjack");
        registerDefinitions(definitions, simpleIndexed("mercenary/porter/porter1.png", "mercenary/porter/porter", 2, false), "porter");
        registerDefinitions(definitions, simpleIndexed("mercenary/crafter/crafter1.png", "mercenary/crafter/crafter", 2, false), "craftsman");

        registerDefinitions(definitions, humanoidIndexed("bandits/bandit/bandit1.png", "bandits/bandit/bandit", 4, false),
                "bandit_soldier", "bandit_archer", "bandit_crossbowman", "bandit_handgonne_man",
                "bandit_matchlock_man", "bandit_mounted_archer", "bandit_cavalry");
        registerDefinitions(definitions, humanoidIndexed("bandits/bandit_armored/bandit_armored1.png", "bandits/bandit_armored/bandit_armored", 4, false),
                "bandit_soldier_elite", "bandit_shield_axeman");
        registerDefinitions(definitions, humanoidIndexed("bandits/bandit_elite/bandit_elite1.png", "bandits/bandit_elite/bandit_elite", 3, false),
                "bandit_raider", "bandit_executioner");
        registerDefinitions(definitions, constantHumanoid("bandits/bandit_beast_master/bandit_beast_master1.png", false), "bandit_beastmaster");
        registerDefinitions(definitions, constantHumanoid("bandits/bandit_demolitionist/bandit_demolitionist1.png", false), "bandit_demolitionist");
        registerDefinitions(definitions, constantHumanoid("bandits/bandit_knife_thrower/bandit_knife_thrower1.png", false), "bandit_knife_thrower");
        registerDefinitions(definitions, humanoidIndexed("bandits/mage/mage1m.png", "bandits/mage/mage", 2, false), "bandit_mage");

        registerDefinitions(definitions, humanoidIndexed("desert_raider/desert_raider1m.png", "desert_raider/desert_raider", 6, false),
                "desert_raider", "desert_raider_soldier", "desert_raider_shieldman", "desert_raider_spear_man",
                "desert_raider_archer", "desert_raider_crossbowman", "desert_raider_handgonne_man",
                "desert_raider_matchlock_man", "desert_raider_siege_engineer", "desert_raider_camel_lancer",
                "desert_raider_camel_archer", "desert_raider_heavy_camel_cavalry", "desert_raider_golden_cavalry",
                "desert_raider_warrior");
        registerDefinitions(definitions, humanoidIndexed("desert_raider/dancer/desert_raider_dancer1f.png",
                "desert_raider/dancer/desert_raider_dancer", 2, true), "desert_raider_sand_dancer");
        registerDefinitions(definitions, humanoidIndexed("desert_raider/assassin/desert_raider_assassin1m.png",
                "desert_raider/assassin/desert_raider_assassin", 2, false), "desert_raider_assassin");
        registerDefinitions(definitions, constantHumanoid("desert_raider/assassin_leader/desert_raider_mini_assassin_leader1m.png", false),
                "desert_raider_assassin_chief");
        registerDefinitions(definitions, constantHumanoid("desert_raider/boss/desert_raider_boss1m.png", false), "desert_raider_boss");
        registerDefinitions(definitions, constantHumanoid("desert_raider/commander/desert_raider_commander1m.png", false), "desert_raider_commander");

        registerDefinitions(definitions, humanoidIndexed("wood_elf/wood_elf_archer/wood_elf_archer1.png",
                "wood_elf/wood_elf_archer/wood_elf_archer", 2, true), "wood_elf_archer");
        registerDefinitions(definitions, humanoidIndexed("wood_elf/wood_elf_warrior/wood_elf_warrior1.png",
                "wood_elf/wood_elf_warrior/wood_elf_warrior", 2, false), "wood_elf_warrior");
        registerDefinitions(definitions, humanoidIndexed("wood_elf/mage/mage1m.png", "wood_elf/mage/mage", 2, true), "wood_elf_mage");

        registerDefinitions(definitions, humanoidIndexed("mercenary/priest/priest1m.png", "mercenary/priest/priest", 4, true), "priest");
        registerDefinitions(definitions, humanoidIndexed("mercenary/mage/mage1m.png", "mercenary/mage/mage", 4, true), "iron_mage");

        registerDefinitions(definitions, siegeConstant("battering_ram.png"), "battering_ram");
        registerDefinitions(definitions, siegeConstant("bombard.png"), "bombard");
        registerDefinitions(definitions, siegeConstant("cannon.png"), "cannon");
        registerDefinitions(definitions, siegeConstant("culverin.png"), "culverin");
        registerDefinitions(definitions, siegeConstant("great_bombard.png"), "great_bombard");
        registerDefinitions(definitions, siegeConstant("mangonels.png"), "mangonels");
        registerDefinitions(definitions, siegeConstant("nest_of_bees.png"), "nest_of_bees");
        registerDefinitions(definitions, siegeConstant("ribauldequin.png"), "ribauldequin");
        registerDefinitions(definitions, siegeConstant("siege_tower.png"), "siege_tower");
        registerDefinitions(definitions, siegeConstant("springald.png"), "springald");
        registerDefinitions(definitions, siegeConstant("trebuchets.png"), "trebuchets");

        return Map.copyOf(definitions);
    }

    /**
     * Maps each given path to the same definition. A later registration for the same path replaces
     * an earlier one.
     */
    private static void registerDefinitions(final Map<String, SkinDefinition> definitions,
                                            final SkinDefinition definition,
                                            final String... entityPaths) {
        for (final String entityPath : entityPaths) {
            definitions.put(entityPath, definition);
        }
    }

    /**
     * Builds exactly what humanoidIndexed builds with the same arguments.
     */
    private static SkinDefinition simpleIndexed(final String referencePath,
                                                final String prefix,
                                                final int indexedSkinCount,
                                                final boolean defaultSlimModel) {
        return humanoidIndexed(referencePath, prefix, indexedSkinCount, defaultSlimModel);
    }

    private static SkinDefinition humanoidIndexed(final String referencePath,
                                                  final String prefix,
                                                  final int indexedSkinCount,
                                                  final boolean defaultSlimModel) {
        return humanoidIndexedWithFallback(referencePath, prefix, null, indexedSkinCount, defaultSlimModel);
    }

    /**
     * Indexed humanoid definition. The default texture follows the entity's current skin index.
     * Slim is supported, the hint comes from the file name and otherwise from defaultSlimModel,
     * and custom skins are allowed with no file-name restriction. Pack targets must be indexed
     * paths under the main prefix, or under the fallback prefix when one is given.
     */
    private static SkinDefinition humanoidIndexedWithFallback(final String referencePath,
                                                              final String prefix,
                                                              final @Nullable String fallbackPrefix,
                                                              final int indexedSkinCount,
                                                              final boolean defaultSlimModel) {
        return new SkinDefinition(
                referencePath,
                base -> resolveIndexedTexturePath(prefix, fallbackPrefix, base.getCurrentSkinIndex()),
                true,
                path -> resolveHumanoidSlimHint(path, defaultSlimModel),
                indexedSkinCount,
                false,
                true,
                path -> matchesIndexedTexturePath(path, prefix)
                        || (fallbackPrefix != null && matchesIndexedTexturePath(path, fallbackPrefix))
        );
    }

    /**
     * Humanoid with a single fixed texture for every entity. Its only pack target is that exact
     * normalised path.
     */
    private static SkinDefinition constantHumanoid(final String texturePath, final boolean defaultSlimModel) {
        return new SkinDefinition(
                texturePath,
                base -> texturePath,
                true,
                path -> resolveHumanoidSlimHint(path, defaultSlimModel),
                1,
                false,
                true,
                path -> Objects.equals(normalizeRelativePath(path), texturePath)
        );
    }

    /**
     * Siege definition with no slim model and no custom source. Builtin skins must share the
     * reference file name. Pack targets are the texture or its cart variant, for example
     * "cannon.png" and "cannon_cart.png".
     */
    private static SkinDefinition siegeConstant(final String texturePath) {
        return new SkinDefinition(
                texturePath,
                base -> texturePath,
                false,
                path -> false,
                1,
                true,
                false,
                path -> {
                    final String normalized = normalizeRelativePath(path);
                    if (Objects.equals(normalized, texturePath)) {
                        return true;
                    }
                    // Inserts "_cart" before the .png extension. If the path lacks that extension,
                    // "_cart" is simply appended.
                    final String cartTexturePath = texturePath.endsWith(".png")
                            ? texturePath.substring(0, texturePath.length() - 4) + "_cart.png"
                            : texturePath + "_cart";
                    return Objects.equals(normalized, cartTexturePath);
                }
        );
    }

    /**
     * Accepts the prefix followed by one or more digits, an optional single 'm' or 'f', and a
     * lowercase ".png". With prefix "bandits/bandit/bandit", "bandit12f.png" and "bandit3.png"
     * match, while "bandit.png" (no digits) and "bandit1x.png" do not.
     */
    private static boolean matchesIndexedTexturePath(final String relativePath, final String prefix) {
        final String normalized = normalizeRelativePath(relativePath);
        if (normalized == null || !normalized.startsWith(prefix)) {
            return false;
        }
        final String suffix = normalized.substring(prefix.length());
        if (!suffix.endsWith(".png")) {
            return false;
        }
        final String body = suffix.substring(0, suffix.length() - 4);
        if (body.isEmpty()) {
            return false;
        }

        int digitEnd = 0;
        while (digitEnd < body.length() && Character.isDigit(body.charAt(digitEnd))) {
            digitEnd++;
        }
        if (digitEnd <= 0) {
            return false;
        }

        return digitEnd == body.length()
                || (digitEnd == body.length() - 1 && (body.charAt(digitEnd) == 'm' || body.charAt(digitEnd) == 'f'));
    }

    /**
     * Probes "<prefix><index>f.png", then "<prefix><index>m.png". If neither exists, it returns
     * the unsuffixed "<prefix><index>.png" without checking it. For "mercenary/priest/priest" at
     * index 2, the result is "priest2f.png" if bundled, otherwise "priest2m.png", otherwise
     * "priest2.png".
     */
    private static String resolveIndexedTexturePath(final String prefix, final int skinIndex) {
        final String femalePath = prefix + skinIndex + "f.png";
        if (bundledTextureExists(femalePath)) {
            return femalePath;
        }
        final String malePath = prefix + skinIndex + "m.png";
        if (bundledTextureExists(malePath)) {
            return malePath;
        }
        return prefix + skinIndex + ".png";
    }

    private static String resolveIndexedTexturePath(final String prefix,
                                                    final @Nullable String fallbackPrefix,
                                                    final int skinIndex) {
        // The result is cached for the life of the process, so a manifest or pack change after the
        // first lookup does not alter the chosen path.
        return INDEXED_TEXTURE_PATH_CACHE.computeIfAbsent(
                new IndexedTextureKey(prefix, fallbackPrefix, skinIndex),
                key -> {
                    final String path = resolveIndexedTexturePath(key.prefix(), key.skinIndex());
                    // The primary prefix's result is kept when there is no fallback or when that
                    // path exists. Otherwise the fallback prefix is resolved for the same index.
                    if (key.fallbackPrefix() == null || bundledTextureExists(path)) {
                        return path;
                    }
                    return resolveIndexedTexturePath(key.fallbackPrefix(), key.skinIndex());
                }
        );
    }

    /**
     * A file name hint wins; otherwise the definition's default applies, so the result is never
     * null.
     */
    private static Boolean resolveHumanoidSlimHint(final String relativePath, final boolean defaultSlimModel) {
        final Boolean hinted = resolveSlimHintFromFileName(relativePath);
        return hinted != null ? hinted : defaultSlimModel;
    }

    /**
     * Examines only the last path segment, in lowercase. An ending of "f.png" or the text "slim"
     * gives true, which is checked before "m.png", "classic" or "wide" give false. So
     * "slim_wide.png" is slim, and a name with none of these markers gives null.
     */
    private static @Nullable Boolean resolveSlimHintFromFileName(final String relativePath) {
        final String lowerCase = relativePath.toLowerCase(Locale.ROOT);
        final String fileName = lowerCase.substring(lowerCase.lastIndexOf('/') + 1);
        if (fileName.endsWith("f.png") || fileName.contains("slim")) {
            return true;
        }
        if (fileName.endsWith("m.png") || fileName.contains("classic") || fileName.contains("wide")) {
            return false;
        }
        return null;
    }

    /**
     * Declaration order is also the sort order used by sortSkinEntries between sources.
     */
    public enum SkinSource {
        BUILTIN,
        CUSTOM,
        SYNCED
    }

    /**
     * For SYNCED ids, relativePath and contentHash hold the same hash string. The UUID and hash
     * are null for BUILTIN and CUSTOM.
     */
    public record ParsedSkinId(SkinSource source, String relativePath, @Nullable UUID providerUuid, @Nullable String contentHash) {
    }

    /**
     * Directory entries have slimModel false and zero width and height. File entries carry the
     * decoded size that matched the reference.
     */
    public record SkinEntry(
            SkinSource source,
            String relativePath,
            String name,
            boolean directory,
            boolean slimModel,
            int imageWidth,
            int imageHeight
    ) {
        /**
         * Listing and search produce only BUILTIN and CUSTOM entries, and their ids round-trip
         * through parseSkinId.
         */
        public String skinId() {
            return EntitySkinCatalog.serializeSkinId(source, relativePath);
        }
    }

    /**
     * Record equality on both dimensions is how every candidate is matched against the reference
     * size.
     */
    public record ImageSize(int width, int height) {
    }

    /**
     * Per-entity skin rules. The fields give the reference texture for size checks, a default path
     * resolver, the slim support flag and hint function, the indexed skin count, the builtin
     * file-name restriction, whether custom and synced skins are allowed, and which pack targets
     * apply.
     */
    private record SkinDefinition(
            String referenceRelativePath,
            Function<BaseCombatEntity, String> defaultTexturePathResolver,
            boolean supportsSlimModel,
            Function<String, Boolean> slimHintResolver,
            int indexedSkinCount,
            boolean requireSameFileNameAsReference,
            boolean supportsCustomSkinSource,
            Predicate<String> packTargetMatcher
    ) {
    }

    /**
     * The fallback is part of the key, so one prefix with different fallbacks is cached
     * separately.
     */
    private record IndexedTextureKey(String prefix, @Nullable String fallbackPrefix, int skinIndex) {
    }
}
