/*
 * Keeps a static in-memory list of entity type ids, checked by isInExpBlacklist, loaded from
 * exp_blacklist.json5 in the target list directory. loadExpBlacklist must run for the file's
 * contents to apply. It migrates the file from the old config root, writes a default when none
 * exists, then always parses the file and replaces the list held before. Changes made through
 * addToBlacklist and removeFromBlacklist affect only the in-memory list and are replaced on the
 * next load.
 */
package minelio.hundred_years_war.main.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

public class ExpBlacklistManager {
    /**
     * Replaced wholesale on each load. Every failure path falls back to an empty list, and a null
     * parse result is replaced by an empty list.
     */
    private static List<String> expBlacklist = new ArrayList<>();
    private static final Logger LOGGER = HywLogger.LOGGER;

    public static void loadExpBlacklist() {
        File configDir = ConfigFileMigration.TARGET_LISTS_DIR.toFile();
        if (!configDir.exists()) {
            configDir.mkdirs();
            LOGGER.info("Created directory: {}", configDir.getPath());
        }

        // Uses whichever path moveLegacyFile returns, so a failed migration still reads the file
        // at the old root.
        File expBlacklistFile = ConfigFileMigration.moveLegacyFile(
            ConfigFileMigration.CONFIG_ROOT.resolve("exp_blacklist.json5"),
            new File(configDir, "exp_blacklist.json5").toPath()
        ).toFile();

        if (!expBlacklistFile.exists()) {
            LOGGER.info("exp_blacklist.json5 not found, creating default experience blacklist");
            // The default list it assigns is overwritten by the read below, which parses the file
            // just written. If writing failed, that read fails too and the list ends up empty.
            createDefaultExpBlacklist(expBlacklistFile);
        } else {
            LOGGER.info("Found existing exp_blacklist.json5");
        }

        try (Reader reader = Files.newBufferedReader(expBlacklistFile.toPath(), StandardCharsets.UTF_8)) {
            StringBuilder content = new StringBuilder();
            char[] buffer = new char[1024];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                content.append(buffer, 0, length);
            }
            // Strips line comments before Gson parses the text: everything from // to the end of
            // each line is removed.
            String jsonContent = content.toString().replaceAll("//.*", "");

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // An empty or whitespace-only file parses to null, handled below; malformed JSON
            // throws and is caught below.
            expBlacklist = gson.fromJson(
                jsonContent,
                new TypeToken<List<String>>() {}.getType()
            );
            // An empty file yields null
            if (expBlacklist == null) {
                expBlacklist = new ArrayList<>();
            }

            LOGGER.info("Loaded experience blacklist: {}", expBlacklist);
        } catch (IOException | JsonParseException e) {
            LOGGER.error("Failed to load exp_blacklist.json5: {}", e.getMessage(), e);
            expBlacklist = new ArrayList<>();
        }
    }

    private static void createDefaultExpBlacklist(File expBlacklistFile) {
        try {
            List<String> defaultBlacklist = new ArrayList<>();
            defaultBlacklist.add("minecraft:silverfish");

            try (Writer writer = Files.newBufferedWriter(expBlacklistFile.toPath(), StandardCharsets.UTF_8)) {
                writer.write("// Experience blacklist - these entities won't grant experience when killed by units\n");
                writer.write("// Format: \"namespace:entity_id\"\n");
                writer.write("// Example: \"minecraft:silverfish\" for silverfish\n");
                writer.write("[\n");
                for (int i = 0; i < defaultBlacklist.size(); i++) {
                    // Writes one quoted id per line with commas between entries, producing a JSON
                    // array that the loader reads back once the comment lines are stripped.
                    writer.write("  \"" + defaultBlacklist.get(i) + "\"");
                    if (i < defaultBlacklist.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }
                writer.write("]\n");
            }

            expBlacklist = defaultBlacklist;
            LOGGER.info("Created default experience blacklist: {}", defaultBlacklist);
        } catch (IOException e) {
            LOGGER.error("Failed to create default experience blacklist", e);
            expBlacklist = new ArrayList<>();
        }
    }

    public static boolean isInExpBlacklist(LivingEntity entity) {
        if (entity == null) return false;
        // Compares registry key strings; a silverfish, for example, yields minecraft:silverfish
        // and matches the default entry.
        String entityIdString = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        return expBlacklist.contains(entityIdString);
    }

    public static List<String> getExpBlacklist() {
        // Returns a new list, so callers cannot change the held list through it.
        return new ArrayList<>(expBlacklist);
    }

    /**
     * Skips duplicates; ids are not checked against the registry.
     */
    public static void addToBlacklist(String entityId) {
        if (!expBlacklist.contains(entityId)) {
            expBlacklist.add(entityId);
        }
    }

    public static void removeFromBlacklist(String entityId) {
        expBlacklist.remove(entityId);
    }
}
