/*
 * Holds the client's boolean settings on one shared instance, reads them from a lenient JSON5 file
 * and rewrites that file after each load and through the two setters. load first reads the remote
 * skin download flag from an older skin sync file. That value is used wherever the main file lacks
 * the key or cannot be read. The older file is archived only after the main file has been written
 * successfully. A missing key otherwise falls back to true, and any read or parse failure resets
 * every field before the file is written.
 */
package minelio.hundred_years_war.client.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import minelio.hundred_years_war.main.utils.ConfigFileMigration;

/**
 * 客户端本地配置项。
 *
 * <p>支持以下选项：</p>
 * <ul>
 *     <li>{@code enableUnitArrowTrails}：是否在客户端渲染 HYW 箭矢的满力暴击额外拖尾。</li>
 *     <li>{@code renderTeamIndicatorOnLookedAtEntity}：准星对准命令选战范围内的单位时保留队伍指示。</li>
 *     <li>{@code enableSpoilerProtection}：创造模式剧透保护，默认开启。</li>
 *     <li>{@code enableRepeatedMessageCounter}：是否为重复显示的相同提示追加计数。</li>
 *     <li>{@code enableRemoteSkinDownloads}：是否允许下载和使用远程皮肤。</li>
 *     <li>{@code showRtsKeyHints}：进入 RTS 镜头时显示模式快捷键提示，默认开启。</li>
 * </ul>
 *
 */
public class ClientModConfig {
    /**
     * The single shared instance: every static getter and setter reads or writes its public
     * fields, and saveInternal serialises it.
     */
    public static final ClientModConfig INSTANCE = new ClientModConfig();

    /**
     * This is a relative path, so it resolves against the process working directory.
     */
    private static final String CONFIG_FILE = "config/hundredyearswar/hyw_client.json5";
    /**
     * The older file held only the remote skin download switch. It is read during load and
     * archived once its value has been carried into the new file.
     */
    private static final File LEGACY_SKIN_SYNC_CONFIG_FILE = ConfigFileMigration.CONFIG_ROOT.resolve("entity_skin_sync_client.json5").toFile();

    // ========== 客户端配置 ==========
    /** 是否在客户端渲染 HYW 箭矢的满力暴击额外拖尾 */
    public boolean enableUnitArrowTrails = true;
    /** 准星对准命令选战范围内的单位时是否显示队伍指示 */
    public boolean renderTeamIndicatorOnLookedAtEntity = true;
    /** 创造模式货架剧透保护 */
    public boolean enableSpoilerProtection = true;
    /** 重复显示相同提示时追加计数 */
    public boolean enableRepeatedMessageCounter = true;
    /** 是否允许下载和使用远程皮肤 */
    public boolean enableRemoteSkinDownloads = true;
    /** 进入 RTS 镜头时是否显示模式快捷键提示 */
    public boolean showRtsKeyHints = true;

    /**
     * 从 JSON5 配置文件中读取客户端配置项。
     *
     * <p>当文件不存在或读取/解析失败时，会回退为默认配置，并立即尝试写回磁盘，
     * 以确保后续客户端行为使用的是一份可见、可持久化的配置。</p>
     */
    public static void load() {
        // This is read before the try so that the legacy value is still available in the catch
        // block. It is true when the legacy file is absent or unreadable.
        boolean legacyRemoteSkinDownloads = loadLegacyRemoteSkinDownloads();
        try {
            ensureConfigDirectory();

            File configFile = new File(CONFIG_FILE);
            if (!configFile.exists()) {
                INSTANCE.enableRemoteSkinDownloads = legacyRemoteSkinDownloads;
                // Archiving waits for a successful save. If the new file could not be written, the
                // legacy file stays in place and is read again on the next load.
                if (saveInternal()) {
                    archiveLegacySkinSyncConfig();
                }
                return;
            }

            try (JsonReader reader = new JsonReader(Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8))) {
                // Lenient mode lets Gson accept the // comments that saveInternal writes into the
                // file.
                reader.setLenient(true);
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                INSTANCE.enableUnitArrowTrails = json.has("enableUnitArrowTrails") ?
                        json.get("enableUnitArrowTrails").getAsBoolean() : true;
                INSTANCE.renderTeamIndicatorOnLookedAtEntity = json.has("renderTeamIndicatorOnLookedAtEntity") ?
                        json.get("renderTeamIndicatorOnLookedAtEntity").getAsBoolean() : true;
                INSTANCE.enableSpoilerProtection = json.has("enableSpoilerProtection") ?
                        json.get("enableSpoilerProtection").getAsBoolean() : true;
                INSTANCE.enableRepeatedMessageCounter = json.has("enableRepeatedMessageCounter") ?
                        json.get("enableRepeatedMessageCounter").getAsBoolean() : true;
                // Unlike the other keys, a missing key here falls back to the legacy value instead
                // of true, so a choice made in the older file carries over.
                INSTANCE.enableRemoteSkinDownloads = json.has("enableRemoteSkinDownloads") ?
                        json.get("enableRemoteSkinDownloads").getAsBoolean() : legacyRemoteSkinDownloads;
                INSTANCE.showRtsKeyHints = json.has("showRtsKeyHints") ?
                        json.get("showRtsKeyHints").getAsBoolean() : true;
            }
            // Saving after a successful read rewrites the file in a fixed layout. This adds any
            // missing key with its current value and restores the explanatory comments.
            if (saveInternal()) {
                archiveLegacySkinSyncConfig();
            }
        } catch (Exception e) {
            // Any failure lands here, including a root that is not an object or a value that is
            // not a boolean. The defaults are then written over the unreadable file.
            System.err.println("Error loading client config: " + e.getMessage());
            INSTANCE.enableUnitArrowTrails = true;
            INSTANCE.renderTeamIndicatorOnLookedAtEntity = true;
            INSTANCE.enableSpoilerProtection = true;
            INSTANCE.enableRepeatedMessageCounter = true;
            INSTANCE.enableRemoteSkinDownloads = legacyRemoteSkinDownloads;
            INSTANCE.showRtsKeyHints = true;
            if (saveInternal()) {
                archiveLegacySkinSyncConfig();
            }
        }
    }

    /**
     * 将当前客户端配置项写回 JSON5 配置文件。
     */
    public static void save() {
        saveInternal();
    }

    /**
     * Writes the file by hand so each key carries a comment. Returns false only on an IOException,
     * and load uses that result to decide whether to archive the legacy file.
     */
    private static boolean saveInternal() {
        try {
            ensureConfigDirectory();

            try (Writer writer = Files.newBufferedWriter(Path.of(CONFIG_FILE), StandardCharsets.UTF_8)) {
                writer.write("{\n");
                writer.write("  // Whether HYW unit arrows render the extra full-charge crit trail on this client\n");
                writer.write("  \"enableUnitArrowTrails\": " + INSTANCE.enableUnitArrowTrails + ",\n");
                writer.write("  // Whether team indicators render when the crosshair is looking at a unit within command pick distance\n");
                writer.write("  \"renderTeamIndicatorOnLookedAtEntity\": " + INSTANCE.renderTeamIndicatorOnLookedAtEntity + ",\n");
                writer.write("  // Whether spoiler-protected creative tab entries are hidden until discovered on this client\n");
                writer.write("  \"enableSpoilerProtection\": " + INSTANCE.enableSpoilerProtection + ",\n");
                writer.write("  // Whether repeated overlay messages show a counter suffix on this client\n");
                writer.write("  \"enableRepeatedMessageCounter\": " + INSTANCE.enableRepeatedMessageCounter + ",\n");
                writer.write("  // Whether this client may download and use cached remote custom skins\n");
                writer.write("  \"enableRemoteSkinDownloads\": " + INSTANCE.enableRemoteSkinDownloads + ",\n");
                writer.write("  // Whether shortcut hints are shown while RTS camera mode is active\n");
                // The last key is written without a trailing comma.
                writer.write("  \"showRtsKeyHints\": " + INSTANCE.showRtsKeyHints + "\n");
                writer.write("}\n");
            }
            return true;
        } catch (IOException e) {
            System.err.println("Error saving client config: " + e.getMessage());
            return false;
        }
    }

    private static void ensureConfigDirectory() {
        File configDir = new File("config/hundredyearswar");
        // The message prints only when the directory was missing and mkdirs created it. A failed
        // mkdirs shows up later as an IOException when the file is opened.
        if (!configDir.exists() && configDir.mkdirs()) {
            System.out.println("Created config/hundredyearswar directory");
        }
    }

    private static boolean loadLegacyRemoteSkinDownloads() {
        if (!LEGACY_SKIN_SYNC_CONFIG_FILE.isFile()) {
            return true;
        }

        try {
            // Regexes make the text parseable by Gson: line comments are removed, bare identifiers
            // before a colon are quoted, and a comma before a closing brace is dropped. For
            // example, enableRemoteSkinDownloads: false, followed by } becomes
            // "enableRemoteSkinDownloads": false}.
            String jsonContent = Files.readString(LEGACY_SKIN_SYNC_CONFIG_FILE.toPath(), StandardCharsets.UTF_8)
                    .replaceAll("(?m)//.*$", "")
                    .replaceAll("([a-zA-Z_][a-zA-Z0-9_]*):", "\"$1\":")
                    .replaceAll(",\\s*}", "}");
            JsonObject json = JsonParser.parseString(jsonContent).getAsJsonObject();
            // A missing key, like any read or parse error below, yields true, which matches the
            // field's default.
            return json.has("enableRemoteSkinDownloads") ?
                    json.get("enableRemoteSkinDownloads").getAsBoolean() : true;
        } catch (Exception e) {
            System.err.println("Error loading legacy entity skin sync config: " + e.getMessage());
            return true;
        }
    }

    private static void archiveLegacySkinSyncConfig() {
        // The name of the replacement file is passed to ConfigFileMigration together with the
        // legacy path.
        ConfigFileMigration.archiveDeprecated(LEGACY_SKIN_SYNC_CONFIG_FILE.toPath(), "hyw_client.json5");
    }

    /**
     * 是否在准星对准单位时显示队伍指示。
     */
    public static boolean shouldRenderTeamIndicatorOnLookedAtEntity() {
        return INSTANCE.renderTeamIndicatorOnLookedAtEntity;
    }

    /**
     * Unlike writing the field directly, this persists the change to disk at once.
     */
    public static void setSpoilerProtectionEnabled(boolean enabled) {
        INSTANCE.enableSpoilerProtection = enabled;
        save();
    }

    public static boolean isSpoilerProtectionEnabled() {
        return INSTANCE.enableSpoilerProtection;
    }

    public static boolean isRepeatedMessageCounterEnabled() {
        return INSTANCE.enableRepeatedMessageCounter;
    }

    public static boolean shouldShowRtsKeyHints() {
        return INSTANCE.showRtsKeyHints;
    }

    public static void toggleRtsKeyHints() {
        INSTANCE.showRtsKeyHints = !INSTANCE.showRtsKeyHints;
        save();
    }
}
