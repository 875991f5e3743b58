/*
 * Keeps four lists of entity IDs (targets to attack, targets never to attack, and separate
 * hostile-mode versions of both) and answers whether a living entity's registry ID appears in one
 * of them. Each load method follows the same path through loadList: ensure the directory exists,
 * move any file from the older config root, write a default file if none exists, then read and
 * parse the file with line comments stripped. The lists are static shared state, empty until their
 * load method runs, and each load swaps in a fresh list. An entry matches either a full
 * "namespace:id" or a bare "namespace:" that covers every entity in that namespace.
 */
package minelio.hundred_years_war.main.utils;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

public class TargetListManager {
    /**
     * Root that loadList combines with each file's name to look for a copy at the older location.
     */
    private static final File LEGACY_CONFIG_DIR = ConfigFileMigration.CONFIG_ROOT.toFile();
    private static final File CONFIG_DIR = ConfigFileMigration.TARGET_LISTS_DIR.toFile();
    private static final File TARGET_LIST_FILE = new File(CONFIG_DIR, "target_list.json5");
    private static final File TARGET_BLACKLIST_FILE = new File(CONFIG_DIR, "target_blacklist.json5");
    private static final File HOSTILE_TARGET_LIST_FILE = new File(CONFIG_DIR, "hostile_target_list.json5");
    private static final File HOSTILE_TARGET_BLACKLIST_FILE = new File(CONFIG_DIR, "hostile_target_blacklist.json5");
    /**
     * Here GSON is only used to parse; the default files are written by hand so they can start
     * with comment lines.
     */
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().create();

    private static final Logger LOGGER = HywLogger.LOGGER;

    /**
     * Entries shared by both default blacklists. List.of is immutable, so the creators copy it
     * into an ArrayList before adding to it.
     */
    private static final List<String> DEFAULT_TARGET_BLACKLIST = List.of(
            "minecraft:villager",
            "minecraft:iron_golem",
            "guardvillagers:guard",
            "minecolonies:citizen"
    );

    /**
     * The load methods replace these four references outright, and matching and the getters read
     * whichever list is current. Only targetList is also changed in place, through addToTargetList
     * and removeFromTargetList.
     */
    private static List<String> targetList = new ArrayList<>();
    private static List<String> targetBlacklist = new ArrayList<>();
    private static List<String> hostileTargetList = new ArrayList<>();
    private static List<String> hostileTargetBlacklist = new ArrayList<>();  // Blacklist for hostile mode

    /**
     * Each public load method reads one file and replaces its field with the result, so calling it
     * again picks up any edits made to the file since the last load.
     */
    public static void loadTargetList() {
        targetList = loadList(TARGET_LIST_FILE, TargetListManager::createDefaultTargetList, "target list");
    }

    public static void loadTargetBlacklist() {
        targetBlacklist = loadList(TARGET_BLACKLIST_FILE, TargetListManager::createDefaultTargetBlacklist, "target blacklist");
    }

    public static void loadHostileTargetList() {
        hostileTargetList = loadList(HOSTILE_TARGET_LIST_FILE, TargetListManager::createDefaultHostileTargetList, "hostile target list");
    }

    // Load hostile target blacklist
    public static void loadHostileTargetBlacklist() {
        hostileTargetBlacklist = loadList(HOSTILE_TARGET_BLACKLIST_FILE, TargetListManager::createDefaultHostileTargetBlacklist, "hostile target blacklist");
    }

    /**
     * Returns the list parsed from disk, never the creator's in-memory list. After a default is
     * written, the file is read back, so the field the creator set is overwritten by the caller
     * with this result. If writing the default fails, the caller still gets whatever readList
     * returns, which is an empty list when the file cannot be read or parsed.
     */
    private static List<String> loadList(File file, Consumer<File> defaultCreator, String description) {
        // Runs before the move so the destination directory exists.
        ensureConfigDir();
        // The path returned by moveLegacyFile replaces file, so the existence check, write and
        // read below all use the location it reports. For target_list.json5 it is given the copy
        // under the legacy root and the one under the target_lists directory.
        file = ConfigFileMigration.moveLegacyFile(new File(LEGACY_CONFIG_DIR, file.getName()).toPath(), file.toPath()).toFile();
        if (!file.exists()) {
            // If the file does not exist, create a default file
            LOGGER.info("{} does not exist, creating default {}", file.getName(), description);
            // The creator writes the file and sets its field; the read below then reloads that
            // same file.
            defaultCreator.accept(file);
        } else {
            LOGGER.info("Found existing {}", file.getName());
        }
        // Read JSON5 format file (supports comments)
        return readList(file, description);
    }

    // Generic helper for reading list files
    private static List<String> readList(File file, String description) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // Read file contents (strip comments before JSON parsing)
            StringBuilder content = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                content.append(buffer, 0, len);
            }
            // Drops "//" and everything after it up to the end of the line, wherever it appears on
            // that line, since '.' does not match line breaks; block comments are left in place.
            // For example, the line   "minecraft:zombie", // note   becomes   "minecraft:zombie",
            // with only trailing spaces left.
            String jsonContent = content.toString().replaceAll("//.*", "");

            // Parse JSON
            List<String> list = GSON.fromJson(jsonContent, new TypeToken<List<String>>(){}.getType());
            // Gson yields null when the text holds no JSON value, such as a file that contains
            // only comments; this keeps the result non-null.
            if (list == null) {
                list = new ArrayList<>();
            }
            LOGGER.info("Loaded {}: {}", description, list);
            return list;
        } catch (IOException | com.google.gson.JsonParseException e) {
            // Only I/O and JSON parse errors are caught. The exception is passed as the last
            // argument, so SLF4J logs its stack trace as well as the message.
            LOGGER.error("Failed to load {}: {}", file.getName(), e.getMessage(), e);
        }
        // Reached only after a read or parse failure. A failure leaves the list empty, so nothing
        // matches; it does not fall back to the defaults.
        return new ArrayList<>();
    }

    private static void ensureConfigDir() {
        // Ensure the target_lists config directory exists
        if (!CONFIG_DIR.exists()) {
            // mkdirs also creates any missing parent directories.
            CONFIG_DIR.mkdirs();
            LOGGER.info("Created directory: {}", CONFIG_DIR.getPath());
        }
    }

    // Create the default target list
    private static void createDefaultTargetList(File targetListFile) {
        try {
            List<String> defaultTargets = new ArrayList<>();
            defaultTargets.add("minecraft:zombie");
            defaultTargets.add("minecraft:skeleton");
            defaultTargets.add("minecraft:spider");
            try (Writer writer = Files.newBufferedWriter(targetListFile.toPath(), StandardCharsets.UTF_8)) {
                writer.write("// Target list - BaseCombatEntity will actively attack these entities\n");
                writer.write("// Format: \"namespace:entity_id\", or \"namespace:\" for all entities in a namespace\n");
                writer.write("// In addition to this list, soldiers will also attack enemy players, enemy soldiers, and some monsters\n");
                writer.write("[\n");
                for (int i = 0; i < defaultTargets.size(); i++) {
                    writer.write("  \"" + defaultTargets.get(i) + "\"");
                    // A comma follows every entry but the last. With three entries, commas follow
                    // the first two and none follows the third, which keeps the array valid JSON.
                    if (i < defaultTargets.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }
                writer.write("]\n");
            }
            // Only reached once the writer has closed without error. loadList later replaces this
            // with the list read back from the file.
            targetList = defaultTargets;
            LOGGER.info("Created default target list: {}", defaultTargets);
        } catch (IOException e) {
            LOGGER.error("Failed to create default target list", e);
            targetList = new ArrayList<>();
        }
    }

    // Create the default target blacklist
    private static void createDefaultTargetBlacklist(File targetBlacklistFile) {
        try {
            // The copy is required because DEFAULT_TARGET_BLACKLIST is immutable and add would
            // throw UnsupportedOperationException on it.
            List<String> defaultTargets = new ArrayList<>(DEFAULT_TARGET_BLACKLIST);
            defaultTargets.add("touhou_little_maid:maid");
            try (Writer writer = Files.newBufferedWriter(targetBlacklistFile.toPath(), StandardCharsets.UTF_8)) {
                writer.write("// Target blacklist - BaseCombatEntity will never attack these entities\n");
                writer.write("// Format: \"namespace:entity_id\", or \"namespace:\" for all entities in a namespace\n");
                writer.write("// These entries are defaults only; after creation, this file is authoritative\n");
                writer.write("[\n");
                for (int i = 0; i < defaultTargets.size(); i++) {
                    writer.write("  \"" + defaultTargets.get(i) + "\"");
                    if (i < defaultTargets.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }
                writer.write("]\n");
            }
            targetBlacklist = defaultTargets;
            LOGGER.info("Created default target blacklist: {}", defaultTargets);
        } catch (IOException e) {
            LOGGER.error("Failed to create default target blacklist", e);
            targetBlacklist = new ArrayList<>();
        }
    }

    // Create the default hostile target list
    private static void createDefaultHostileTargetList(File targetListFile) {
        try {
            List<String> defaultTargets = new ArrayList<>();
            defaultTargets.add("minecraft:villager");
            defaultTargets.add("minecraft:iron_golem");
            try (Writer writer = Files.newBufferedWriter(targetListFile.toPath(), StandardCharsets.UTF_8)) {
                writer.write("// Hostile target list - only used when nullOwnerUnitsFriendlyToEnemy is true\n");
                writer.write("// Format: \"namespace:entity_id\", or \"namespace:\" for all entities in a namespace\n");
                writer.write("// Entries here override the default null-owner exclusions for natural creatures and Enemy targets\n");
                writer.write("// Natural creatures include Animal / WaterAnimal / AmbientCreature (for example fish, squid, dolphins, and bats)\n");
                writer.write("// Default examples: villager and iron golem\n");
                writer.write("[\n");
                for (int i = 0; i < defaultTargets.size(); i++) {
                    writer.write("  \"" + defaultTargets.get(i) + "\"");
                    if (i < defaultTargets.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }
                writer.write("]\n");
            }
            hostileTargetList = defaultTargets;
            LOGGER.info("Created default hostile target list: {}", defaultTargets);
        } catch (IOException e) {
            LOGGER.error("Failed to create default hostile target list", e);
            hostileTargetList = new ArrayList<>();
        }
    }

    // Create the default hostile target blacklist
    private static void createDefaultHostileTargetBlacklist(File targetBlacklistFile) {
        try {
            List<String> defaultTargets = new ArrayList<>(DEFAULT_TARGET_BLACKLIST);
            try (Writer writer = Files.newBufferedWriter(targetBlacklistFile.toPath(), StandardCharsets.UTF_8)) {
                writer.write("// Hostile target blacklist - only used when nullOwnerUnitsFriendlyToEnemy is true\n");
                writer.write("// Format: \"namespace:entity_id\", or \"namespace:\" for all entities in a namespace\n");
                writer.write("// These entries are defaults only; after creation, this file is authoritative\n");
                writer.write("[\n");
                for (int i = 0; i < defaultTargets.size(); i++) {
                    writer.write("  \"" + defaultTargets.get(i) + "\"");
                    if (i < defaultTargets.size() - 1) {
                        writer.write(",");
                    }
                    writer.write("\n");
                }
                writer.write("]\n");
            }
            hostileTargetBlacklist = defaultTargets;
            LOGGER.info("Created default hostile target blacklist: {}", defaultTargets);
        } catch (IOException e) {
            LOGGER.error("Failed to create default hostile target blacklist", e);
            hostileTargetBlacklist = new ArrayList<>();
        }
    }

    // Check if an entity is in the target list (whitelist)
    public static boolean isInTargetList(LivingEntity entity) {
        // Delegates with hostile set to false, so this checks the regular target list.
        return isInTargetList(entity, false);
    }

    // Check whether an entity is in the specified whitelist
    public static boolean isInTargetList(LivingEntity entity, boolean hostile) {
        // A null entity never matches, so callers get false rather than an exception.
        if (entity == null) return false;

        // The hostile flag chooses which list is consulted. The regular and hostile lists are
        // independent, so an ID in one has no effect on checks against the other.
        return matchesEntity(hostile ? hostileTargetList : targetList, entity);
    }

    // Check if an entity is in the blacklist
    public static boolean isInTargetBlacklist(LivingEntity entity) {
        return isInTargetBlacklist(entity, false);
    }

    // Check whether an entity is in the specified blacklist
    public static boolean isInTargetBlacklist(LivingEntity entity, boolean hostile) {
        if (entity == null) return false;

        return matchesEntity(hostile ? hostileTargetBlacklist : targetBlacklist, entity);
    }

    // Shared entity matching logic: exact ID or namespace wildcard
    private static boolean matchesEntity(List<String> entries, LivingEntity entity) {
        // Registry key of the entity's type, for example minecraft:zombie for a zombie.
        net.minecraft.resources.ResourceLocation entityId = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());

        // Both checks are exact string comparisons. A type keyed "guardvillagers:guard" matches an
        // entry "guardvillagers:guard" or "guardvillagers:", but not "guardvillagers" without the
        // colon.
        return entries.contains(entityId.toString()) ||
               entries.contains(entityId.getNamespace() + ":");
    }

    // Get the current target list
    public static List<String> getTargetList() {
        // Returns a copy, so callers can change the result without touching the stored list, and
        // later loads don't alter a list that was already handed out.
        return new ArrayList<>(targetList);
    }

    // Get the current target blacklist
    public static List<String> getTargetBlacklist() {
        return new ArrayList<>(targetBlacklist);
    }

    // Get the current hostile target list
    public static List<String> getHostileTargetList() {
        return new ArrayList<>(hostileTargetList);
    }

    // Get the current hostile target blacklist
    public static List<String> getHostileTargetBlacklist() {
        return new ArrayList<>(hostileTargetBlacklist);
    }

    // Add an entity to the target list
    public static void addToTargetList(String entityId) {
        // Skips duplicates, so repeated adds leave one entry. Changes live only in memory: nothing
        // here writes the file, and the next loadTargetList replaces them with the file's
        // contents.
        if (!targetList.contains(entityId)) {
            targetList.add(entityId);
        }
    }

    // Remove an entity from the target list
    public static void removeFromTargetList(String entityId) {
        // Removes the first matching entry; an ID that isn't in the list is ignored.
        targetList.remove(entityId);
    }
}
