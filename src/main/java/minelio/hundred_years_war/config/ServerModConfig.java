/*
 * Holds the server's main gameplay switches in one shared object, INSTANCE, and keeps it in step
 * with config/hundredyearswar/hyw_main.json5. load() makes sure the directory exists. If the file
 * is missing, load() writes it through save(); otherwise it turns the JSON5 text into plain JSON,
 * parses it with Gson into a temporary object and copies every field into INSTANCE through
 * copyFrom. save() writes the current INSTANCE values back by hand as commented JSON5. Callers
 * read settings through the instance getters, and getCurrentEquipmentFileName picks an equipment
 * file name from one of those settings.
 */
package minelio.hundred_years_war.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import net.fabricmc.loader.api.FabricLoader;

/**
 * 服务器核心配置文件 (hyw_main.json5)
 * 支持注释的配置文件，用于定义核心游戏机制
 */
public class ServerModConfig {

    // 单例实例，用于保存配置状态
    public static final ServerModConfig INSTANCE = new ServerModConfig();

    // 是否启用募兵制衡机制
    public boolean enableRecruitBalance = true;

    // 玩家初次进入世界时是否获得手册
    public boolean enableFirstJoinManual = true;

    // 是否启用战争卷轴掉落（宝箱）
    public boolean enableScrollLootGeneration = true;

    // 是否启用战争卷轴掉落（生物）
    public boolean enableScrollMobDrops = true;

    // 是否允许召回士兵到物品栏
    public boolean allowSoldierRecall = true;

    // 是否允许更换士兵装备
    public boolean allowEquipmentChange = true;

    // 生存模式是否允许召回攻城单位
    public boolean allowSiegeRecall = false;

    // 士兵跟随距离配置
    public double followDistanceInner = 5.0D;  // 内圈跟随距离（静止时的跟随距离）
    public double followDistanceOuter = 15.0D; // 外圈跟随距离（战斗时的跟随距离）

    // 士兵等级上限
    public int soldierLevelCap = 99999;

    // 是否允许召唤4级兵种
    public boolean allowLevel4ArmySummoning = false;

    // 是否允许召唤亡灵军队
    public boolean allowNecromancySummoning = false;

    // 是否启用膜拜机制
    public boolean enableWorshipMechanism = true;

    // 是否允许使用近战武器攻击苦力怕
    public boolean allowMeleeAttackCreeper = false;

    // 玩家友伤伤害倍数（玩家伤害队内士兵时的伤害倍率）
    public double playerFriendlyFireDamageMultiplier = 0.5D;

    // 是否允许士兵在死亡时掉落装备
    public boolean allowEquipmentDrop = false;

    // 是否允许士兵与玩家共享经验
    public boolean shareExperienceWithPlayer = true;

    // 是否启动傀儡模式
    public boolean enablePlayerPuppets = true;

    // 是否启用Better Mob Combat集成
    public boolean enableBetterMobCombat = true;

    // 是否启用Epic Knights兼容性
    public boolean enableEpicKnightsCompat = false;

    // 配置文件路径
    private static final String CONFIG_FILE = "config/hundredyearswar/hyw_main.json5";

    // 静态加载方法，供外部调用
    public static void load(){
        // IOException and JsonParseException are caught and printed here, so a missing directory,
        // an unreadable file or malformed content never propagates to the caller, and INSTANCE
        // keeps whatever values it held before the call (the field defaults on a first load).
        try {
            File configDir = new File("config/hundredyearswar");
            if (!configDir.exists()) {
                configDir.mkdirs();
                System.out.println("已创建config/hundredyearswar目录");
            }

            File configFile = new File(CONFIG_FILE);

            // 如果配置文件不存在，创建默认配置
            if (!configFile.exists()) {
                System.out.println("hyw_main.json5不存在，创建默认配置");
                // On a first run INSTANCE still holds the field initializer values, so those
                // defaults are what gets written; returning here skips parsing, which leaves
                // INSTANCE untouched.
                save();
                return;
            }

            // 读取配置文件
            try (Reader reader = new FileReader(configFile)) {
                // The whole file is read into memory in 1024-character chunks before any text
                // processing, because the regex clean-up below works on the complete string rather
                // than line by line.
                StringBuilder content = new StringBuilder();
                char[] buffer = new char[1024];
                int length;
                while ((length = reader.read(buffer)) != -1) {
                    content.append(buffer, 0, length);
                }

                // 移除注释、为未加引号的字段名加引号并去掉尾随逗号，以便Gson能够解析
                String jsonContent = content.toString()
                        .replaceAll("//.*", "")
                        .replaceAll("([a-zA-Z_][a-zA-Z0-9_]*):", "\"$1\":")
                        .replaceAll(",\\s*}", "}");

                // 解析JSON
                Gson gson = new Gson();
                // The three replacements above run in order: everything from // to end of line is
                // dropped, a bare identifier directly followed by a colon is quoted
                // (soldierLevelCap: 5 becomes "soldierLevelCap": 5, while the already quoted keys
                // save() writes are left alone because a quote sits before their colon), and a
                // comma before a closing brace is removed (true,\n} becomes true}). Keys absent
                // from the file keep their field initializer values, because Gson builds the
                // object through the no-argument constructor.
                ServerModConfig loaded = gson.fromJson(jsonContent, ServerModConfig.class);

                // Gson returns null when the cleaned text is empty, for example a file holding
                // only comments; INSTANCE is then left as it was and no success message is
                // printed.
                if (loaded != null) {
                    // 将加载的配置复制到单例
                    copyFrom(loaded);
                    System.out.println("成功加载主配置文件");
                }
            }
        } catch (IOException | JsonParseException e) {
            System.err.println("加载主配置文件时出错: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 静态保存方法，供外部调用
    public static void save(){
        // The same directory check as load() runs here, so save() also works when called on its
        // own rather than only from load().
        try {
            // 确保配置目录存在
            File configDir = new File("config/hundredyearswar");
            if (!configDir.exists()) {
                configDir.mkdirs();
            }

            File configFile = new File(CONFIG_FILE);

            // FileWriter truncates any existing file, so the output is regenerated entirely from
            // INSTANCE; hand edits and extra comments in the file are replaced by this fixed
            // layout.
            try (Writer writer = new FileWriter(configFile)) {
                // 写入带注释的JSON5内容
                writer.write("{\n");
                // Each setting is written with its key already quoted and its value concatenated
                // as a Java literal (true, 5.0, 99999), and the explanatory lines use // so that
                // load() strips them again.
                writer.write("  // Enable recruitment balance feature (survival mode summoning gives units weakness and slowness effects)\n");
                writer.write("  \"enableRecruitBalance\": " + INSTANCE.enableRecruitBalance + ",\n\n");

                writer.write("  // Give manual to players on first join\n");
                writer.write("  \"enableFirstJoinManual\": " + INSTANCE.enableFirstJoinManual + ",\n\n");

                writer.write("  // Generate scrolls in treasure chests\n");
                writer.write("  \"enableScrollLootGeneration\": " + INSTANCE.enableScrollLootGeneration + ",\n\n");

                writer.write("  // Allow monsters to drop scrolls\n");
                writer.write("  \"enableScrollMobDrops\": " + INSTANCE.enableScrollMobDrops + ",\n\n");

                writer.write("  // Allow recalling soldiers to inventory (shift + right click)\n");
                writer.write("  \"allowSoldierRecall\": " + INSTANCE.allowSoldierRecall + ",\n\n");

                writer.write("  // Allow changing soldier equipment (shift + attack)\n");
                writer.write("  \"allowEquipmentChange\": " + INSTANCE.allowEquipmentChange + ",\n\n");

                writer.write("  // Allow recalling siege units to inventory in survival mode (shift + right click)\n");
                writer.write("  \"allowSiegeRecall\": " + INSTANCE.allowSiegeRecall + ",\n\n");

                writer.write("  // Allow melee attack creepers\n");
                writer.write("  \"allowMeleeAttackCreeper\": " + INSTANCE.allowMeleeAttackCreeper + ",\n\n");

                writer.write("  // Player friendly fire damage multiplier (damage dealt by players to their own soldiers)\n");
                writer.write("  \"playerFriendlyFireDamageMultiplier\": " + INSTANCE.playerFriendlyFireDamageMultiplier + ",\n\n");

                writer.write("  // Allow soldiers to drop equipment when killed\n");
                writer.write("  \"allowEquipmentDrop\": " + INSTANCE.allowEquipmentDrop + ",\n\n");

                writer.write("  // Whether soldiers share experience with the player upon killing mobs\n");
                writer.write("  \"shareExperienceWithPlayer\": " + INSTANCE.shareExperienceWithPlayer + ",\n\n");

                writer.write("  // Soldier follow distance configuration\n");
                writer.write("  // Follow distance (inner) - maximum follow distance when idle\n");
                // The two follow distances are written with only a single newline between them so
                // they read as one group under the shared heading above.
                writer.write("  \"followDistanceInner\": " + INSTANCE.followDistanceInner + ",\n");
                writer.write("  // Follow distance (outer) - maximum follow distance during combat\n");
                writer.write("  \"followDistanceOuter\": " + INSTANCE.followDistanceOuter + ",\n\n");

                writer.write("  // Soldier level cap\n");
                writer.write("  \"soldierLevelCap\": " + INSTANCE.soldierLevelCap + ",\n\n");


                writer.write("  // Allow summoning tier 4 armies\n");
                writer.write("  \"allowLevel4ArmySummoning\": " + INSTANCE.allowLevel4ArmySummoning + ",\n\n");

                writer.write("  // Allow summoning undead armies\n");
                writer.write("  \"allowNecromancySummoning\": " + INSTANCE.allowNecromancySummoning + ",\n\n");

                writer.write("  // Enable worship mechanism (resistance boost and health regeneration based on nearby controlled entities)\n");
                writer.write("  \"enableWorshipMechanism\": " + INSTANCE.enableWorshipMechanism + ",\n\n");

                writer.write("  // Enable player puppets (whether to convert players into controllable units in RTS mode)\n");
                writer.write("  \"enablePlayerPuppets\": " + INSTANCE.enablePlayerPuppets + ",\n\n");

                writer.write("  // Enable Better Mob Combat integration (use Better Combat attack system for melee units)\n");
                writer.write("  \"enableBetterMobCombat\": " + INSTANCE.enableBetterMobCombat + ",\n\n");

                writer.write("  // Enable Epic Knights compatibility (use Epic Knights equipment by default)\n");
                // The final entry has no trailing comma, so once load() strips the comments the
                // text is strict JSON even without its trailing-comma removal step.
                writer.write("  \"enableEpicKnightsCompat\": " + INSTANCE.enableEpicKnightsCompat + "\n");

                writer.write("}\n");
                System.out.println("已保存主配置文件");
            }
        } catch (IOException e) {
            System.err.println("保存主配置文件时出错: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 将另一个配置实例的值复制到当前实例
    private static void copyFrom(ServerModConfig other) {
        // The fields are copied one by one because INSTANCE is final and is the object other code
        // reads from. A new setting must be added here, in save() and as a field; if it is left
        // out here, loading silently ignores its value, and if it is left out of save(), it is
        // never written to the file.
        INSTANCE.enableRecruitBalance = other.enableRecruitBalance;
        INSTANCE.enableFirstJoinManual = other.enableFirstJoinManual;
        INSTANCE.enableScrollLootGeneration = other.enableScrollLootGeneration;
        INSTANCE.enableScrollMobDrops = other.enableScrollMobDrops;
        INSTANCE.allowSoldierRecall = other.allowSoldierRecall;
        INSTANCE.allowEquipmentChange = other.allowEquipmentChange;
        INSTANCE.allowSiegeRecall = other.allowSiegeRecall;
        INSTANCE.followDistanceInner = other.followDistanceInner;
        INSTANCE.followDistanceOuter = other.followDistanceOuter;
        INSTANCE.soldierLevelCap = other.soldierLevelCap;
        INSTANCE.allowLevel4ArmySummoning = other.allowLevel4ArmySummoning;
        INSTANCE.allowNecromancySummoning = other.allowNecromancySummoning;
        INSTANCE.enableWorshipMechanism = other.enableWorshipMechanism;
        INSTANCE.allowMeleeAttackCreeper = other.allowMeleeAttackCreeper;
        INSTANCE.playerFriendlyFireDamageMultiplier = other.playerFriendlyFireDamageMultiplier;
        INSTANCE.allowEquipmentDrop = other.allowEquipmentDrop;
        INSTANCE.shareExperienceWithPlayer = other.shareExperienceWithPlayer;
        INSTANCE.enablePlayerPuppets = other.enablePlayerPuppets;
        INSTANCE.enableBetterMobCombat = other.enableBetterMobCombat;
        INSTANCE.enableEpicKnightsCompat = other.enableEpicKnightsCompat;
    }

    // Getter methods
    public boolean isEnableRecruitBalance() {
        // The getters are instance methods, so callers reach the loaded values through INSTANCE;
        // reading a freshly constructed object would only give the defaults.
        return enableRecruitBalance;
    }

    public boolean isEnableFirstJoinManual() {
        return enableFirstJoinManual;
    }

    public boolean isEnableScrollLootGeneration() {
        return enableScrollLootGeneration;
    }

    public boolean isEnableScrollMobDrops() {
        return enableScrollMobDrops;
    }

    public boolean isAllowSoldierRecall() {
        return allowSoldierRecall;
    }

    public boolean isAllowEquipmentChange() {
        return allowEquipmentChange;
    }

    public double getFollowDistanceInner() {
        return followDistanceInner;
    }

    public double getFollowDistanceOuter() {
        return followDistanceOuter;
    }

    public int getSoldierLevelCap() {
        return soldierLevelCap;
    }

    public boolean isAllowLevel4ArmySummoning() {
        return allowLevel4ArmySummoning;
    }

    public boolean isAllowNecromancySummoning() {
        return allowNecromancySummoning;
    }

    public boolean isEnableWorshipMechanism() {
        return enableWorshipMechanism;
    }

    public boolean isAllowSiegeRecall() {
        return allowSiegeRecall;
    }

    public boolean isAllowMeleeAttackCreeper() {
        return allowMeleeAttackCreeper;
    }

    public boolean isEnablePlayerPuppets() {
        return enablePlayerPuppets;
    }

    public double getPlayerFriendlyFireDamageMultiplier() {
        return playerFriendlyFireDamageMultiplier;
    }

    public boolean isAllowEquipmentDrop() {
        return allowEquipmentDrop;
    }

    public boolean isShareExperienceWithPlayer() {
        return shareExperienceWithPlayer;
    }

    public boolean isEnableBetterMobCombat() {
        return enableBetterMobCombat;
    }

    public boolean isEnableEpicKnightsCompat() {
        return enableEpicKnightsCompat;
    }

    /**
     * 获取当前应该使用的装备文件名
     * 根据是否启用Epic Knights兼容性以及模组是否加载来决定
     */
    public static String getCurrentEquipmentFileName() {
        // Both conditions must hold. With the compatibility flag true and the magistuarmory mod
        // present, the result is equipment_epic_knights.json; with the flag true but the mod
        // absent, or with the flag false, it is equipment.json. Because of && short-circuiting,
        // the loader is not queried when the flag is false.
        boolean useEpicKnights = INSTANCE.isEnableEpicKnightsCompat() &&
                                FabricLoader.getInstance().isModLoaded("magistuarmory");
        return useEpicKnights ? "equipment_epic_knights.json" : "equipment.json";
    }
}
