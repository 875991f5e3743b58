/*
 * Keeps the client's per-item unlock flags for spoiler-protected items and stores them as JSON in
 * the client data directory. load reads the file, accepting either an "unlocks" object or a flat
 * object, and rebuilds the map to hold exactly the registry's protected ids. It then marks the
 * state loaded and writes the file back. shouldHide, unlock and tick all load on first use. tick
 * scans the player's items every tenth call and unlocks any protected item found; each new unlock
 * saves the file and asks for the creative tab contents to be rebuilt.
 */
package minelio.hundred_years_war.client.spoiler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.config.ClientModConfig;
import minelio.hundred_years_war.main.spoiler.SpoilerProtectionRegistry;
import minelio.hundred_years_war.main.utils.ConfigFileMigration;

public final class ClientSpoilerUnlocks {
    /**
     * Pretty printing writes the saved file indented, with one unlock per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Old location; load passes it with CONFIG_FILE to the migration helper and reads whichever
     * path that helper returns.
     */
    private static final File LEGACY_CONFIG_FILE = ConfigFileMigration.CONFIG_ROOT
            .resolve("hyw_spoiler_unlocks.json5")
            .toFile();
    private static final File CONFIG_FILE = ConfigFileMigration.CLIENT_DATA_DIR
            .resolve("hyw_spoiler_unlocks.json5")
            .toFile();

    /**
     * Insertion order is kept, and ensureKnownEntries sets it to the registry's order, so the
     * saved file lists ids in that order.
     */
    private static final Map<String, Boolean> UNLOCKS = new LinkedHashMap<>();

    /**
     * Set only at the end of load, even when reading failed, so a broken file is not read again on
     * every call.
     */
    private static boolean loaded;
    private static int tickCounter;

    private ClientSpoilerUnlocks() {
    }

    public static void load() {
        // Clearing first makes a reload replace the flags instead of merging with them.
        UNLOCKS.clear();
        try {
            ensureConfigDirectory();
            File configFile = ConfigFileMigration.moveLegacyFile(LEGACY_CONFIG_FILE.toPath(), CONFIG_FILE.toPath()).toFile();
            if (configFile.exists()) {
                try (JsonReader reader = new JsonReader(Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8))) {
                    // Lenient mode lets the reader accept JSON that is not strict, such as
                    // comments, which fits the json5 file name.
                    reader.setLenient(true);
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Both {"unlocks": {"a:b": true}} and the flat form {"a:b": true} give the
                    // same map.
                    JsonObject unlocksJson = json.has("unlocks") && json.get("unlocks").isJsonObject()
                            ? json.getAsJsonObject("unlocks")
                            : json;
                    for (String key : unlocksJson.keySet()) {
                        // A value that is not a primitive, such as a nested object, makes
                        // getAsBoolean throw, which drops into the catch below.
                        UNLOCKS.put(key, unlocksJson.get(key).getAsBoolean());
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading spoiler unlocks: " + e.getMessage());
            // Any failure discards every entry read so far, so all items start out locked again.
            UNLOCKS.clear();
        }
        // Runs even after a failure, so the map always ends up holding the registry's ids: stale
        // keys are dropped and new ones start as false.
        ensureKnownEntries();
        loaded = true;
        // The file is rewritten on each load in the normalized "unlocks" form.
        save();
    }

    /**
     * True only when protection is enabled, the item is protected and it is not unlocked; an id
     * with no entry counts as locked.
     */
    public static boolean shouldHide(ResourceLocation itemId) {
        ensureLoaded();
        return ClientModConfig.INSTANCE.enableSpoilerProtection
                && SpoilerProtectionRegistry.isProtectedItem(itemId)
                && !Boolean.TRUE.equals(UNLOCKS.get(itemId.toString()));
    }

    /**
     * Returns early for items that are not protected or are already unlocked, so the save and the
     * tab rebuild happen only on a real change.
     */
    public static void unlock(ResourceLocation itemId) {
        ensureLoaded();
        if (!SpoilerProtectionRegistry.isProtectedItem(itemId)) {
            return;
        }

        String key = itemId.toString();
        if (Boolean.TRUE.equals(UNLOCKS.get(key))) {
            return;
        }

        UNLOCKS.put(key, true);
        save();
        invalidateCreativeTabs();
    }

    public static void refreshCreativeTabs() {
        invalidateCreativeTabs();
    }

    public static void tick(Minecraft client) {
        ensureLoaded();
        tickCounter++;
        // Scans only on calls 10, 20, 30 and so on, and never while there is no player.
        if (tickCounter % 10 != 0 || client.player == null) {
            return;
        }

        Inventory inventory = client.player.getInventory();
        // Covers the main inventory, armor, offhand and, below, the stack held on the cursor in an
        // open menu.
        for (ItemStack stack : inventory.items) {
            unlockFromStack(stack);
        }
        for (ItemStack stack : inventory.armor) {
            unlockFromStack(stack);
        }
        for (ItemStack stack : inventory.offhand) {
            unlockFromStack(stack);
        }

        if (client.player.containerMenu != null) {
            unlockFromStack(client.player.containerMenu.getCarried());
        }
    }

    private static void unlockFromStack(ItemStack stack) {
        // Placeholder stacks are skipped, so showing a hidden item's placeholder never unlocks
        // that item.
        if (stack.isEmpty() || SpoilerProtectionRegistry.isPlaceholderStack(stack)) {
            return;
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (SpoilerProtectionRegistry.isProtectedItem(itemId)) {
            unlock(itemId);
        }
    }

    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Builds a new map in registry order and copies only a stored TRUE; anything else becomes
     * false.
     */
    private static void ensureKnownEntries() {
        Map<String, Boolean> ordered = new LinkedHashMap<>();
        for (ResourceLocation itemId : SpoilerProtectionRegistry.protectedItemIds()) {
            String key = itemId.toString();
            ordered.put(key, Boolean.TRUE.equals(UNLOCKS.get(key)));
        }
        UNLOCKS.clear();
        UNLOCKS.putAll(ordered);
    }

    /**
     * Writes the whole map under the "unlocks" key. An IOException is only logged and leaves the
     * in-memory flags unchanged.
     */
    private static void save() {
        try {
            ensureConfigDirectory();
            JsonObject root = new JsonObject();
            JsonObject unlocks = new JsonObject();
            for (Map.Entry<String, Boolean> entry : UNLOCKS.entrySet()) {
                unlocks.addProperty(entry.getKey(), entry.getValue());
            }
            root.add("unlocks", unlocks);
            // Opening with the default options replaces the existing file contents.
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
                writer.write("\n");
            }
        } catch (IOException e) {
            System.err.println("Error saving spoiler unlocks: " + e.getMessage());
        }
    }

    /**
     * Does nothing unless a player, a level and a connection all exist, so calls from the title
     * screen have no effect.
     */
    private static void invalidateCreativeTabs() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null) {
            return;
        }

        ClientPacketListener connection = client.getConnection();
        if (connection == null) {
            return;
        }

        // Combines the player's game-master permission with the operator items tab option.
        final boolean currentPermission = client.player.canUseGameMasterBlocks()
                && (boolean) client.options.operatorItemsTab().get();
        CreativeModeTabs.tryRebuildTabContents(
                connection.enabledFeatures(),
                !currentPermission,
                client.player.level().registryAccess()
        );
    }

    private static void ensureConfigDirectory() {
        File configDir = ConfigFileMigration.CLIENT_DATA_DIR.toFile();
        // Creates the directory only when it is missing and logs only on success; if it cannot be
        // created, the later file write fails and is logged by save.
        if (!configDir.exists() && configDir.mkdirs()) {
            System.out.println("Created " + configDir.getPath() + " directory");
        }
    }
}
