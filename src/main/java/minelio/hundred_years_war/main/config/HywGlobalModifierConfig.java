/*
 * Holds one shared set of numeric multipliers for HYW units, read from and written back to a JSON5
 * file under config/hundredyearswar. load() parses the file leniently, merges each key against
 * defaults with lower-bound clamping, and copies the result into INSTANCE. It rewrites the file
 * when any key was missing or malformed, or when the stored version differs from CONFIG_VERSION.
 * save() writes every key by hand from INSTANCE's fields with explanatory comments, so the key
 * list in save, copyFrom and mergeWithDefaults must stay in step. If loading throws, INSTANCE is
 * reset to defaults and the file is overwritten.
 */
package minelio.hundred_years_war.main.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * 全局倍率配置，保存在单独的 JSON5 文件中。
 */
public class HywGlobalModifierConfig {
    /**
     * The single shared object that load and save read and write; every other instance built in
     * this class is only a temporary holder of defaults or merged values.
     */
    public static final HywGlobalModifierConfig INSTANCE = new HywGlobalModifierConfig();

    /**
     * Raising this makes every existing file with a different stored version get rewritten on the
     * next load, because readAndMergeConfig compares the file's version against it.
     */
    private static final int CONFIG_VERSION = 4;
    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final String CONFIG_FILE = "config/hundredyearswar/hyw_global_modifier.json5";

    /** 配置版本号 */
    private int configVersion = CONFIG_VERSION;

    /** HYW 单位造成伤害或承受伤害的统一倍率，对应旧硬编码 GLOBAL_DAMAGE_MULTIPLIER */
    public double globalDamageMultiplier = 0.5;
    /** HYW 单位伤害倍率，和 TACZ/魔法倍率叠加 */
    public double extraDamageMultiplier = 1.0;
    /** HYW 单位最大生命倍率，实际最大生命 = 原版最大生命 * 该值。 */
    public double extraHealthMultiplier = 1.0;
    /** HYW 单位移动速度倍率，实际移动速度 = 原版移动速度 * 该值。 */
    public double globalMovementSpeedMultiplier = 1.0;
    /** HYW 单位每日补给消耗倍率，实际消耗 = 基础消耗 * 该值。 */
    public double globalSupplyConsumptionMultiplier = 1.0;
    /** HYW 远程单位攻击范围与跟随范围倍率，低于 0.1 或高于 1.0 视为无效配置。 */
    public double globalRangedAttackRangeMultiplier = 1.0;
    /** 征召命令倒计时倍率，实际倒计时 = 基础倒计时 * 该值。 */
    public double recruitmentTimeMultiplier = 1.0;
    /** HYW 单位 TACZ 子弹伤害倍率，和 extraDamageMultiplier 叠加。 */
    public double taczDamageMultiplier = 1.0;
    /** HYW 单位枪械散射倍率，对普通子弹和霰弹都生效。 */
    public double taczSpreadMultiplier = 1.0;
    /** HYW 单位铁魔法伤害倍率，和 extraDamageMultiplier 叠加。 */
    public double ironSpellDamageMultiplier = 1.0;

    /**
     * Order matters: the directory must exist, then values are merged and copied into INSTANCE
     * before save(), because save() serialises INSTANCE's current fields rather than the load
     * result.
     */
    public static void load() {
        try {
            ensureConfigDirectory();
            LoadResult loadResult = readAndMergeConfig();
            copyFrom(loadResult.config());
            if (loadResult.rewriteRequired()) {
                save();
            }
            System.out.println("Loaded global modifier config");
        } catch (Exception e) {
            System.err.println("Error loading global modifier config: " + e.getMessage());
            e.printStackTrace();
            // The fallback replaces every field with defaults and overwrites the file, discarding
            // whatever the user had written.
            copyFrom(new HywGlobalModifierConfig());
            save();
        }
    }

    /**
     * Keys are written by hand rather than through Gson so each can carry a // comment; a new
     * field that is not added here, in copyFrom and in mergeWithDefaults will not round-trip.
     * IOException is logged and swallowed, so callers get no signal that the write failed.
     */
    public static void save() {
        try {
            ensureConfigDirectory();
            File configFile = new File(CONFIG_FILE);
            try (Writer writer = new FileWriter(configFile)) {
                // The version is stamped before writing so that INSTANCE and the file agree on
                // CONFIG_VERSION after any save.
                INSTANCE.configVersion = CONFIG_VERSION;
                writer.write("{\n");
                writer.write("  // Config file version\n");
                writer.write("  \"configVersion\": " + INSTANCE.configVersion + ",\n\n");
                writer.write("  // Global damage multiplier applied once when a HYW unit deals damage to a living entity or takes damage from a living entity.\n");
                writer.write("  // This replaces the previous hardcoded GLOBAL_DAMAGE_MULTIPLIER.\n");
                writer.write("  \"globalDamageMultiplier\": " + INSTANCE.globalDamageMultiplier + ",\n\n");
                writer.write("  // Extra multiplier for all damage dealt by HYW units. Stacks with TACZ and Iron's Spellbooks multipliers.\n");
                writer.write("  \"extraDamageMultiplier\": " + INSTANCE.extraDamageMultiplier + ",\n\n");
                writer.write("  // Multiplier for HYW unit maximum health. The actual max health is base max health * this value.\n");
                writer.write("  \"extraHealthMultiplier\": " + INSTANCE.extraHealthMultiplier + ",\n\n");
                writer.write("  // Global multiplier for HYW unit movement speed. The actual movement speed is base movement speed * this value.\n");
                writer.write("  \"globalMovementSpeedMultiplier\": " + INSTANCE.globalMovementSpeedMultiplier + ",\n\n");
                writer.write("  // Global multiplier for HYW unit daily supply consumption. The actual consumption is base consumption * this value.\n");
                writer.write("  \"globalSupplyConsumptionMultiplier\": " + INSTANCE.globalSupplyConsumptionMultiplier + ",\n\n");
                writer.write("  // Global multiplier for HYW ranged unit attack range and follow range. Values below 0.1 or above 1.0 are ignored.\n");
                writer.write("  \"globalRangedAttackRangeMultiplier\": " + INSTANCE.globalRangedAttackRangeMultiplier + ",\n\n");
                writer.write("  // Global multiplier for recruitment order duration. The actual duration is base duration * this value, with a minimum of 1 tick.\n");
                writer.write("  \"recruitmentTimeMultiplier\": " + INSTANCE.recruitmentTimeMultiplier + ",\n\n");
                writer.write("  // Extra multiplier for TACZ bullet damage dealt by HYW units. Stacks with extraDamageMultiplier.\n");
                writer.write("  \"taczDamageMultiplier\": " + INSTANCE.taczDamageMultiplier + ",\n\n");
                writer.write("  // Multiplier for TACZ bullet spread used by HYW units. Applies to both regular and shotgun spread.\n");
                writer.write("  \"taczSpreadMultiplier\": " + INSTANCE.taczSpreadMultiplier + ",\n\n");
                writer.write("  // Extra multiplier for Iron's Spellbooks magic damage dealt by HYW units. Stacks with extraDamageMultiplier.\n");
                // The last entry has no trailing comma.
                writer.write("  \"ironSpellDamageMultiplier\": " + INSTANCE.ironSpellDamageMultiplier + "\n");
                writer.write("}\n");
                System.out.println("Saved global modifier config");
            }
        } catch (IOException e) {
            System.err.println("Error saving global modifier config: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public double getGlobalDamageMultiplier() {
        return globalDamageMultiplier;
    }

    public double getExtraDamageMultiplier() {
        return extraDamageMultiplier;
    }

    public double getExtraHealthMultiplier() {
        return extraHealthMultiplier;
    }

    public double getGlobalMovementSpeedMultiplier() {
        return globalMovementSpeedMultiplier;
    }

    public double getGlobalSupplyConsumptionMultiplier() {
        return globalSupplyConsumptionMultiplier;
    }

    /**
     * 配置值非有限值或超出 0.1-1.0 时视为无效，回落为 1.0。
     */
    public double getGlobalRangedAttackRangeMultiplier() {
        double multiplier = globalRangedAttackRangeMultiplier;
        // The merge step only clamps this value to at least 0.0, so this check is where the range
        // is enforced: 0.05 gives 1.0, 0.6 stays 0.6, 1.5 gives 1.0, and NaN gives 1.0.
        if (!Double.isFinite(multiplier) || multiplier < 0.1 || multiplier > 1.0) {
            return 1.0;
        }
        return multiplier;
    }

    public double getRecruitmentTimeMultiplier() {
        return recruitmentTimeMultiplier;
    }

    public double getTaczDamageMultiplier() {
        return taczDamageMultiplier;
    }

    public double getTaczSpreadMultiplier() {
        return taczSpreadMultiplier;
    }

    public double getIronSpellDamageMultiplier() {
        return ironSpellDamageMultiplier;
    }

    /**
     * Copies field by field into INSTANCE instead of swapping the reference, so code holding
     * INSTANCE sees the new values; configVersion is copied too.
     */
    private static void copyFrom(HywGlobalModifierConfig other) {
        INSTANCE.configVersion = other.configVersion;
        INSTANCE.globalDamageMultiplier = other.globalDamageMultiplier;
        INSTANCE.extraDamageMultiplier = other.extraDamageMultiplier;
        INSTANCE.extraHealthMultiplier = other.extraHealthMultiplier;
        INSTANCE.globalMovementSpeedMultiplier = other.globalMovementSpeedMultiplier;
        INSTANCE.globalSupplyConsumptionMultiplier = other.globalSupplyConsumptionMultiplier;
        INSTANCE.globalRangedAttackRangeMultiplier = other.globalRangedAttackRangeMultiplier;
        INSTANCE.recruitmentTimeMultiplier = other.recruitmentTimeMultiplier;
        INSTANCE.taczDamageMultiplier = other.taczDamageMultiplier;
        INSTANCE.taczSpreadMultiplier = other.taczSpreadMultiplier;
        INSTANCE.ironSpellDamageMultiplier = other.ironSpellDamageMultiplier;
    }

    /**
     * A failed mkdirs is not reported here; the later FileWriter in save() then fails and its
     * IOException is logged.
     */
    private static void ensureConfigDirectory() {
        File configDir = new File("config/hundredyearswar");
        if (!configDir.exists() && configDir.mkdirs()) {
            System.out.println("Created config/hundredyearswar directory");
        }
    }

    /**
     * Three outcomes: no file gives defaults plus a rewrite; an unreadable or non-object file
     * gives defaults plus a rewrite; otherwise the merged values are kept. For example, a file
     * with configVersion 3 and every key valid keeps its values but is rewritten with version 4.
     */
    private static LoadResult readAndMergeConfig() {
        File configFile = new File(CONFIG_FILE);
        if (!configFile.exists()) {
            System.out.println("hyw_global_modifier.json5 missing, writing defaults");
            return new LoadResult(new HywGlobalModifierConfig(), true);
        }

        JsonObject json = parseJson(configFile);
        if (json == null) {
            System.err.println("Failed to parse global modifier config file, using defaults and rewriting file");
            return new LoadResult(new HywGlobalModifierConfig(), true);
        }

        MergeResult mergeResult = mergeWithDefaults(json);
        // A missing version key reads as 0, which both sets requiresRewrite and differs from
        // CONFIG_VERSION.
        boolean rewrite = mergeResult.requiresRewrite() || mergeResult.fileVersion() != CONFIG_VERSION;
        return new LoadResult(mergeResult.config(), rewrite);
    }

    /**
     * 用 lenient 模式读取，以兼容 JSON5 文件中的注释等非严格 JSON 写法。
     */
    private static JsonObject parseJson(File configFile) {
        try (Reader reader = new FileReader(configFile)) {
            JsonReader jsonReader = new JsonReader(reader);
            // Lenient mode lets Gson skip the // comment lines that save() writes.
            jsonReader.setLenient(true);
            JsonElement element = JsonParser.parseReader(jsonReader);
            // A top-level array or primitive is rejected here and handled like a parse failure.
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (Exception e) {
            System.err.println("Error reading global modifier config file: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 缺失字段或非法类型回落默认值，并标记需要重写文件。
     */
    private static MergeResult mergeWithDefaults(JsonObject json) {
        // defaults supplies fallback values while merged receives the results; merged's version is
        // forced to CONFIG_VERSION because the file's own version is only used to decide on a
        // rewrite.
        HywGlobalModifierConfig defaults = new HywGlobalModifierConfig();
        HywGlobalModifierConfig merged = new HywGlobalModifierConfig();
        MergeState state = new MergeState();

        merged.configVersion = CONFIG_VERSION;
        // A missing or non-numeric version falls back to 0 and flags the rewrite.
        int fileVersion = getAsInt(json, "configVersion", 0, state);
        merged.globalDamageMultiplier = getAsDamageMultiplier(json, "globalDamageMultiplier", defaults.globalDamageMultiplier, state);
        merged.extraDamageMultiplier = getAsDamageMultiplier(json, "extraDamageMultiplier", defaults.extraDamageMultiplier, state);
        // Health, movement speed and spread use the positive variant so they can never reach zero;
        // the other keys accept 0.0.
        merged.extraHealthMultiplier = getAsPositiveMultiplier(json, "extraHealthMultiplier", defaults.extraHealthMultiplier, state);
        merged.globalMovementSpeedMultiplier = getAsPositiveMultiplier(json, "globalMovementSpeedMultiplier", defaults.globalMovementSpeedMultiplier, state);
        merged.globalSupplyConsumptionMultiplier = getAsDamageMultiplier(json, "globalSupplyConsumptionMultiplier", defaults.globalSupplyConsumptionMultiplier, state);
        // Here this key is only clamped to at least 0.0; its 0.1 to 1.0 range is checked in its
        // getter.
        merged.globalRangedAttackRangeMultiplier = getAsDamageMultiplier(json, "globalRangedAttackRangeMultiplier", defaults.globalRangedAttackRangeMultiplier, state);
        merged.recruitmentTimeMultiplier = getAsDamageMultiplier(json, "recruitmentTimeMultiplier", defaults.recruitmentTimeMultiplier, state);
        merged.taczDamageMultiplier = getAsDamageMultiplier(json, "taczDamageMultiplier", defaults.taczDamageMultiplier, state);
        merged.taczSpreadMultiplier = getAsPositiveMultiplier(json, "taczSpreadMultiplier", defaults.taczSpreadMultiplier, state);
        merged.ironSpellDamageMultiplier = getAsDamageMultiplier(json, "ironSpellDamageMultiplier", defaults.ironSpellDamageMultiplier, state);

        return new MergeResult(merged, state.usedDefault, fileVersion);
    }

    /**
     * Missing, non-numeric, NaN or infinite values fall back to the default and flag a rewrite.
     * Negative values are clamped to 0.0 without flagging: -2 becomes 0.0 in memory while the file
     * keeps -2.
     */
    private static double getAsDamageMultiplier(JsonObject json, String key, double defaultValue, MergeState state) {
        Double value = tryGetDouble(json, key);
        if (value == null || !Double.isFinite(value)) {
            state.usedDefault = true;
            return defaultValue;
        }
        return Math.max(0.0, value);
    }

    /**
     * Same fallback rule as getAsDamageMultiplier, but the floor is 0.01: a stored 0 becomes 0.01
     * in memory, and a clamp alone does not trigger a rewrite.
     */
    private static double getAsPositiveMultiplier(JsonObject json, String key, double defaultValue, MergeState state) {
        Double value = tryGetDouble(json, key);
        if (value == null || !Double.isFinite(value)) {
            state.usedDefault = true;
            return defaultValue;
        }
        return Math.max(0.01, value);
    }

    /**
     * Unlike the double readers, no finiteness check is needed because the value is already an
     * int.
     */
    private static int getAsInt(JsonObject json, String key, int defaultValue, MergeState state) {
        Integer value = tryGetInt(json, key);
        if (value != null) {
            return value;
        }
        state.usedDefault = true;
        return defaultValue;
    }

    /**
     * Numbers are truncated toward zero, so 3.9 gives 3; a numeric string such as "4.7" goes
     * through Double.parseDouble and the cast gives 4. A non-numeric string, a JSON null, an
     * object or an array gives null.
     */
    private static Integer tryGetInt(JsonObject json, String key) {
        if (!json.has(key)) {
            return null;
        }
        JsonElement element = json.get(key);
        if (!element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        try {
            if (primitive.isNumber()) {
                return primitive.getAsNumber().intValue();
            }
            if (primitive.isString()) {
                return (int) Double.parseDouble(primitive.getAsString());
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
        return null;
    }

    /**
     * Accepts numbers or numeric strings, so "1.5" gives 1.5; the string "NaN" parses to NaN,
     * which callers reject as non-finite. Booleans fall through to null.
     */
    private static Double tryGetDouble(JsonObject json, String key) {
        if (!json.has(key)) {
            return null;
        }
        JsonElement element = json.get(key);
        if (!element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        try {
            if (primitive.isNumber()) {
                return primitive.getAsNumber().doubleValue();
            }
            if (primitive.isString()) {
                return Double.parseDouble(primitive.getAsString());
            }
        } catch (NumberFormatException ignored) {
            return null;
        }
        return null;
    }

    /**
     * rewriteRequired tells load() to call save() after copying the config into INSTANCE.
     */
    private record LoadResult(HywGlobalModifierConfig config, boolean rewriteRequired) {
    }

    /**
     * fileVersion is the raw stored version, kept apart from config, whose version is always
     * CONFIG_VERSION.
     */
    private record MergeResult(HywGlobalModifierConfig config, boolean requiresRewrite, int fileVersion) {
    }

    /**
     * One mutable flag shared by every field read in a single merge; any fallback to a default
     * sets it, and nothing clears it.
     */
    private static class MergeState {
        private boolean usedDefault = false;
    }
}
