/*
 * Keeps the client's per-pack and per-skin enable choices, and a per-pack armor option, in a JSON5
 * file under the client data directory. Gson maps the file to one static instance that can be
 * replaced. load moves the older file out of the config root, strips comments and trailing commas,
 * parses the result and then always saves, so a damaged or missing file ends up as defaults.
 * Lookups return the stored choice when there is one, and otherwise the default declared by the
 * skin pack catalog. Every load and setter raises a revision counter.
 */
package minelio.hundred_years_war.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import minelio.hundred_years_war.main.entity.skin.EntitySkinPackCatalog;
import minelio.hundred_years_war.main.utils.ConfigFileMigration;

public final class EntitySkinPackClientConfig {
    private static final Path LEGACY_CONFIG_PATH = ConfigFileMigration.CONFIG_ROOT
            .resolve("entity_skin_packs_client.json5");
    private static final Path CONFIG_PATH = ConfigFileMigration.CLIENT_DATA_DIR
            .resolve("entity_skin_packs_client.json5");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * This instance is replaced wholesale on each load, so a reference taken earlier stops
     * reflecting the saved state.
     */
    private static EntitySkinPackClientConfig instance = new EntitySkinPackClientConfig();
    /**
     * Rises by one on each load and each setter call. It is not saved, so it starts from 0 in
     * every session.
     */
    private static long revision;

    /**
     * Keys are pack ids. A missing key means the pack's defaultEnabled applies.
     */
    public Map<String, Boolean> skinPacks = new HashMap<>();
    /**
     * Keys are built by entryKey in the form packId:texturePath.
     */
    public Map<String, Boolean> skinEntries = new HashMap<>();
    public Map<String, PackOptions> packOptions = new HashMap<>();

    private EntitySkinPackClientConfig() {
    }

    public static void init() {
        load();
    }

    public static void load() {
        // The migration helper returns the path that load then reads.
        Path activeConfigPath = ConfigFileMigration.moveLegacyFile(LEGACY_CONFIG_PATH, CONFIG_PATH);
        if (!Files.isRegularFile(activeConfigPath)) {
            instance = new EntitySkinPackClientConfig();
            revision++;
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(activeConfigPath, StandardCharsets.UTF_8)) {
            EntitySkinPackClientConfig loaded = GSON.fromJson(stripJson5(reader), EntitySkinPackClientConfig.class);
            // An empty file makes Gson return null, and an explicit null in the file would leave a
            // map null. Each such case is replaced with an empty map.
            instance = loaded == null ? new EntitySkinPackClientConfig() : loaded;
            if (instance.skinPacks == null) {
                instance.skinPacks = new HashMap<>();
            }
            if (instance.skinEntries == null) {
                instance.skinEntries = new HashMap<>();
            }
            if (instance.packOptions == null) {
                instance.packOptions = new HashMap<>();
            }
        } catch (IOException | JsonParseException ignored) {
            // A read or parse failure discards the file's contents, and the save below overwrites
            // the file with an empty configuration.
            instance = new EntitySkinPackClientConfig();
        }

        revision++;
        save();
    }

    public static void save() {
        try {
            // If the directory cannot be created, the save is skipped without any report.
            Files.createDirectories(CONFIG_PATH.getParent());
        } catch (IOException ignored) {
            return;
        }

        // The header comments written here are removed again by stripJson5 on the next load.
        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
            writer.write("// Hundred Years War client skin pack configuration\n");
            writer.write("// Missing packs and skins use their built-in defaultEnabled value.\n");
            writer.write("// Missing pack options use the defaults declared by that skin pack.\n");
            GSON.toJson(instance, writer);
            writer.write("\n");
        } catch (IOException ignored) {
        }
    }

    public static boolean isPackEnabled(EntitySkinPackCatalog.SkinPack pack) {
        Boolean configured = instance.skinPacks.get(pack.id());
        return configured != null ? configured : pack.defaultEnabled();
    }

    public static void setPackEnabled(String packId, boolean enabled) {
        instance.skinPacks.put(packId, enabled);
        revision++;
        save();
    }

    public static boolean isEntryEnabled(EntitySkinPackCatalog.SkinPackEntry entry) {
        Boolean configured = instance.skinEntries.get(entryKey(entry));
        return configured != null ? configured : entry.defaultEnabled();
    }

    public static void setEntryEnabled(EntitySkinPackCatalog.SkinPackEntry entry, boolean enabled) {
        instance.skinEntries.put(entryKey(entry), enabled);
        revision++;
        save();
    }

    public static boolean hideArmorByDefault(EntitySkinPackCatalog.SkinPack pack) {
        PackOptions configured = instance.packOptions.get(pack.id());
        // A PackOptions whose hideArmorByDefault is still null counts as unset and falls through
        // to the pack's own option.
        return configured != null && configured.hideArmorByDefault != null
                ? configured.hideArmorByDefault
                : pack.options().hideArmorByDefault();
    }

    public static void setHideArmorByDefault(EntitySkinPackCatalog.SkinPack pack, boolean hideArmor) {
        // The options object is created on first use, so only packs that have been changed appear
        // in the file.
        PackOptions configured = instance.packOptions.computeIfAbsent(pack.id(), ignored -> new PackOptions());
        configured.hideArmorByDefault = hideArmor;
        revision++;
        save();
    }

    public static long getRevision() {
        return revision;
    }

    public static Set<String> getDisabledEntryKeys() {
        Set<String> disabled = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : instance.skinEntries.entrySet()) {
            // Only entries with an explicit choice are checked. Any value other than TRUE,
            // including null, counts as disabled, while entries disabled only by their catalog
            // default are left out.
            if (!Boolean.TRUE.equals(entry.getValue())) {
                disabled.add(entry.getKey());
            }
        }
        return disabled;
    }

    private static String entryKey(EntitySkinPackCatalog.SkinPackEntry entry) {
        // For example, pack knights with texture skins/a.png gives the key knights:skins/a.png.
        return entry.packId() + ":" + entry.texturePath();
    }

    public static final class PackOptions {
        public Boolean hideArmorByDefault;
    }

    private static String stripJson5(Reader reader) throws IOException {
        StringBuilder content = new StringBuilder();
        char[] buffer = new char[1024];
        int length;
        while ((length = reader.read(buffer)) != -1) {
            content.append(buffer, 0, length);
        }

        // Removes line comments and any trailing comma before } or ], so {"a": true,} parses as
        // {"a": true}. Bare keys are not quoted here.
        return content.toString()
                .replaceAll("(?m)//.*$", "")
                .replaceAll(",\\s*}", "}")
                .replaceAll(",\\s*]", "]");
    }
}
