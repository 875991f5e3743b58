/*
 * Keeps each player's formation settings in a static in-memory map keyed by UUID and persists that
 * map as a pretty-printed JSON object whose keys are UUID strings. load must run first: it records
 * the file path, clears the map and reads the entries, and save writes only after that and only if
 * reading did not fail. getSettings creates default settings on first access without saving them,
 * while updateFormation sets both formation fields and then rewrites the whole file. Both loaded
 * and updated values pass through the FormationTypes sanitizers in the setters.
 */
package minelio.hundred_years_war.main.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * 玩家设置管理器，负责持久化保存玩家的个人设置
 * 使用 JSON 文件存储玩家设置数据
 */
public class PlayerSettingsManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<UUID, PlayerSettings> SETTINGS = new HashMap<>();
    /**
     * Null until load runs, and save does nothing while it is null.
     */
    private static Path storagePath;
    // Set when the settings file could not be read, so that file is not overwritten
    private static boolean loadFailed = false;

    /**
     * 从文件加载所有玩家设置
     */
    public static void load(Path path) {
        storagePath = path;
        // Clearing before the existence check means a missing file leaves an empty map rather than
        // settings from an earlier load.
        SETTINGS.clear();
        loadFailed = false;

        if (!Files.exists(path)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            JsonElement rootElement = JsonParser.parseReader(reader);
            // A root that is not an object, such as a JSON array, leaves the map empty without
            // marking a failure, so the next save replaces the file.
            if (!rootElement.isJsonObject()) {
                return;
            }

            JsonObject root = rootElement.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                try {
                    // A non-UUID key, a non-object value or a non-string formation throws, and
                    // that entry is skipped.
                    UUID uuid = UUID.fromString(entry.getKey());
                    JsonObject data = entry.getValue().getAsJsonObject();
                    
                    PlayerSettings settings = new PlayerSettings();
                    
                    // 加载阵型设置
                    if (data.has("currentFormation")) {
                        settings.setCurrentFormation(data.get("currentFormation").getAsString());
                    }
                    if (data.has("lastNonNoneFormation")) {
                        settings.setLastNonNoneFormation(data.get("lastNonNoneFormation").getAsString());
                    }
                    
                    SETTINGS.put(uuid, settings);
                } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException ignored) {
                }
            }
        } catch (IOException | JsonParseException e) {
            // On a read error whatever entries were loaded so far are kept, and save leaves the
            // file as it is.
            loadFailed = true;
            e.printStackTrace();
        }

    }

    /**
     * 保存所有玩家设置到文件
     */
    public static void save() {
        // Nothing is written before load has set the path, or after it failed to read the file.
        if (storagePath == null || loadFailed) {
            return;
        }

        try {
            if (storagePath.getParent() != null) {
                Files.createDirectories(storagePath.getParent());
            }

            // The whole JSON tree is built in memory from the map before the file is opened for
            // writing.
            JsonObject root = new JsonObject();
            for (Map.Entry<UUID, PlayerSettings> entry : SETTINGS.entrySet()) {
                JsonObject data = new JsonObject();
                PlayerSettings settings = entry.getValue();
                
                // 保存阵型设置
                data.addProperty("currentFormation", settings.getCurrentFormation());
                data.addProperty("lastNonNoneFormation", settings.getLastNonNoneFormation());
                
                root.add(entry.getKey().toString(), data);
            }

            try (Writer writer = Files.newBufferedWriter(storagePath)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取指定玩家的设置，如果不存在则创建默认设置
     */
    public static PlayerSettings getSettings(UUID uuid) {
        // A newly created default is stored in the map but reaches the file only on the next save.
        return SETTINGS.computeIfAbsent(uuid, u -> new PlayerSettings());
    }

    /**
     * 获取指定玩家的设置
     */
    public static PlayerSettings getSettings(ServerPlayer player) {
        return getSettings(player.getUUID());
    }

    /**
     * 更新玩家的阵型设置并保存
     */
    public static void updateFormation(UUID uuid, String currentFormation, String lastNonNoneFormation) {
        PlayerSettings settings = getSettings(uuid);
        settings.setCurrentFormation(currentFormation);
        settings.setLastNonNoneFormation(lastNonNoneFormation);
        // Every update rewrites the entire file, unless load could not read it.
        save();
    }

    /**
     * 玩家设置数据类
     */
    public static class PlayerSettings {
        /**
         * These defaults apply to new players and to fields missing from the file.
         */
        private String currentFormation = "none";
        private String lastNonNoneFormation = "tight";

        public String getCurrentFormation() {
            return currentFormation;
        }

        public void setCurrentFormation(String currentFormation) {
            this.currentFormation = FormationTypes.sanitize(currentFormation);
        }

        public String getLastNonNoneFormation() {
            return lastNonNoneFormation;
        }

        public void setLastNonNoneFormation(String lastNonNoneFormation) {
            this.lastNonNoneFormation = FormationTypes.sanitizeNonNone(lastNonNoneFormation);
        }
    }
}
