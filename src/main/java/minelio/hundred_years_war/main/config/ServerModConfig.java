/*
 * Holds the server-side settings in one shared instance, which is loaded from a commented JSON
 * file under the config folder and written back to it. load() parses the file leniently, first as
 * is and then after a regex pass that strips comments and trailing commas. It fills missing keys
 * from a legacy freecam file, then merges each known key over compiled defaults, accepting renamed
 * legacy keys. When a key was missing, malformed or renamed, or the file version differs from the
 * current one, it rewrites the file from the in-memory values. Getters expose the settings, and a
 * few of them return fixed pathfinding constants that are neither read from nor written to the
 * file.
 */
package minelio.hundred_years_war.main.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

import minelio.hundred_years_war.main.utils.ConfigFileMigration;

/**
 * Main server-side configuration for the Hundred Years' War mod
 */
public class ServerModConfig {
    /**
     * The single shared object that every getter is read through. load() copies new values into it
     * field by field instead of replacing it, so references captured elsewhere stay current after
     * a reload.
     */
    public static final ServerModConfig INSTANCE = new ServerModConfig();

    // ============ Config Version ============
    private static final int CONFIG_VERSION = 16;
    /**
     * These group-pathfinding limits are compile-time constants. They are exposed only through
     * their getters and never appear in the saved file.
     */
    private static final int GROUP_PATHFINDING_STEPS_PER_TICK = 200;
    private static final int GROUP_PATHFINDING_MAX_EXPANDED_NODES = 60000;
    private static final int GROUP_PATHFINDING_SEARCH_PADDING = 64;
    /**
     * The version parsed from the file is kept only inside mergeWithDefaults to decide on a
     * rewrite and on the budget migration. The merged object and every save always carry
     * CONFIG_VERSION.
     */
    private int configVersion = CONFIG_VERSION;

    // ============ Recruitment System ============

    /** Whether to enable the recruitment system (default: true) */
    public boolean enableRecruitSystem = true;

    // ============ First Join Settings ============
    /** Whether to give a manual to players on first join (default: true) */
    public boolean enableFirstJoinManual = true;

    // ============ Scroll Settings ============

    /** Whether to generate scrolls in treasure chests (default: true) */
    public boolean enableScrollLootGeneration = true;

    /** Whether to allow monsters to drop scrolls (default: true) */
    public boolean enableScrollMobDrops = true;

    // ============ Soldier Settings ============
    /** Whether to allow recalling soldiers to inventory (default: true) */
    public boolean allowSoldierRecall = true;

    /** Whether to allow changing soldier equipment (default: true) */
    public boolean allowEquipmentChange = true;

    /** Whether units can drop any equipment under any circumstance (default: true) */
    public boolean dropEquipment = true;

    /** Whether units use managed equipment durability when attacking or taking hits (default: true) */
    public boolean enableUnitEquipmentDurability = true;

    /** Whether units gradually maintain managed equipment back to 50% durability (default: true) */
    public boolean enableUnitEquipmentSelfRepair = true;

    /** Whether units play armor or horse armor hit sounds when taking damage while protected (default: true) */
    public boolean enableArmorHitSound = true;

    /** Whether to allow recalling siege units to inventory in survival mode (default: false) */
    public boolean allowSiegeRecall = false;

    /** Whether to enable player puppets */
    public boolean enablePlayerPuppets = true;

    /** Restore pending puppet commands when returning to the player */
    public boolean restorePuppetCommandQueue = false;

    /** Half-size of the survival freecam cube centered on the player */
    public double freecamSurvivalRange = 128.0D;

    /** Distance from the freecam cube boundary where the warning border starts */
    public double freecamBoundaryWarningDistance = 16.0D;

    /** Whether access to HYW RTSfreecam is limited to whitelisted player names */
    public boolean enableRtsFreecamWhitelist = false;

    /** Player names allowed to use HYW RTSfreecam when the whitelist is enabled */
    public List<String> rtsFreecamWhitelist = new ArrayList<>();

    /** Follow distance (inner) - maximum follow distance when idle */
    public double followDistanceInner = 5.0;

    /** Follow distance (outer) - maximum follow distance during combat */
    public double followDistanceOuter = 15.0;

    /** Base combat entity instant pathfinding range, used for immediate pathfinding when entities are not controlled by long-range pathfinding.
     * Higher values make entity pathfinding smarter but impact server performance heavily.
     * E.g., 20 is smooth for 500 entities, 200 causes severe lag with just 50 entities. */
    public float baseCombatEntityPathfindingRange = 35.0f;

    /** Maximum number of pathfinding tasks processed per tick. */
    public int pathfindingTasksPerTick = 10;

    // ============ Soldier Settings ============
    /** Soldier level cap */
    public int soldierLevelCap = 99999;

    /** Whether to enable worship mechanism (Resistance and Regeneration effects based on controlled units) */
    public boolean enableWorshipMechanism = true;


    // ============ Siege Tree Felling Settings ============
    /** Whether to enable siege tree felling */
    public boolean enableSiegeTreeFelling = true;

    /** Extra range for felling trees (in blocks) */
    public double siegeTreeFellingExtraRange = 3.0;

    /** Ticks between felling checks for siege units */
    public int siegeTreeFellingInterval = 40;

    /** Distance threshold to re-check tree felling (blocks) */
    public double siegeTreeFellingMoveThreshold = 2.0;

    // ============ Tree Filling Settings ============
    /** Maximum wood count when placing trees */
    public int maxTreeLogCount = 100;

    /** Minimum wood count when placing trees */
    public int minTreeLogCount = 1;

    /** Maximum tree height for tree filling */
    public int maxTreeHeight = 30;

    /** Minimum tree height for tree filling */
    public int minTreeHeight = 1;

    /** Maximum number of siege tree blocks a unit can process per action */
    public int maxSiegeTreeBlocksPerAction = 50;

    /** Particle chance (0.0 to 1.0) of each unit processing a block during siege tree felling */
    public float siegeTreeParticleChance = 0.3f;

    // ============ Unit Behavior Settings ============

    /** Whether to allow melee attack creepers */
    public boolean allowMeleeAttackCreeper = false;

    /** Whether units without an owner are friendly to the Enemy faction. */
    public boolean nullOwnerUnitsFriendlyToEnemy = false;

    /** When true and null-owner units are friendly to Enemy, null-owner non-siege units are removed in peaceful mode. */
    public boolean removeNullOwnerUnitsInPeacefulWhenFriendlyToEnemy = false;

    /** When true and null-owner units are friendly to Enemy, null-owner non-siege units can naturally despawn. */
    public boolean despawnNullOwnerUnitsWhenFriendlyToEnemy = false;

    /** Whether units without an owner aggressively attack all living non-natural entities and Enemy mobs. */
    public boolean nullOwnerUnitsAggressive = true;

    /** Whether players can damage friendly player units. */
    public boolean enablePlayerFriendlyFire = false;

    /** Multiplier used when players damage friendly player units with friendly fire enabled. */
    public double playerFriendlyFireDamageMultiplier = 0.25D;

    /** Whether soldiers share experience with the player */
    public boolean shareExperienceWithPlayer = true;

    // ============ Compat Settings ============

    /** Whether to enable BetterCombat integration for HYW entities (default: true) */
    public boolean enableBetterCombatCompat = true;

    /** Whether to enable Epic Fight integration (default: true) */
    public boolean enableEpicFightCompat = true;

    /** Whether to enable Epic Knights compatibility (use Epic Knights equipment by default) */
    public boolean enableEpicKnightsCompat = false;

    /** Whether to enable automatic nearby structure simulation and materialization (default: true) */
    public boolean enableNearStructureGeneration = true;

    /** Shared main-thread building placement budget per tick, in milliseconds. */
    public double buildingPlacementBudgetMillis = 40.0D;

    // ============ Supply System Settings ============
    /** Whether to enable supply system (soldiers require supply to function) */
    public boolean enableSupplySystem = true;

    /**
     * A relative path, resolved against the process working directory. ensureConfigDirectory
     * creates the same folder.
     */
    private static final String CONFIG_FILE = "config/hundredyearswar/hyw_main.json5";
    /**
     * Older location of the freecam whitelist settings. mergeLegacyFreecamConfig reads it during
     * load, and load archives it only once the merged values have been written to the main file.
     */
    private static final File LEGACY_FREECAM_CONFIG_FILE = ConfigFileMigration.CONFIG_ROOT.resolve("hyw_freecam.json5").toFile();

    /**
     * Loading runs in a fixed order: make sure the folder exists, read and merge, publish into
     * INSTANCE, save if needed, then archive the legacy file. Publishing comes before saving
     * because saveInternal serializes INSTANCE, not the merge result.
     */
    public static void load() {
        try {
            ensureConfigDirectory();
            LoadResult result = readAndMergeConfig();
            copyFrom(result.config());
            // The || short-circuits, so the file is written only when a rewrite is required. If no
            // rewrite is needed, the file already holds every current key, and the legacy file can
            // be archived without writing.
            boolean configPersisted = !result.rewriteRequired() || saveInternal();
            if (configPersisted) {
                // This is skipped when the save failed. The legacy file then stays in place and is
                // merged again on the next load, so its whitelist is not lost.
                ConfigFileMigration.archiveDeprecated(LEGACY_FREECAM_CONFIG_FILE.toPath(), "hyw_main.json5");
            }
            System.out.println("Loaded main config");
        } catch (Exception e) {
            System.err.println("Error loading main config: " + e.getMessage());
            e.printStackTrace();
            // Any unexpected exception during loading resets INSTANCE to a fresh default object
            // and writes those defaults out. The server still starts with a complete configuration
            // and a well-formed file.
            copyFrom(new ServerModConfig());
            save();
        }
    }

    /**
     * A public wrapper that discards the success flag. Only load() needs to know whether the write
     * worked.
     */
    public static void save() {
        saveInternal();
    }

    /**
     * Writes INSTANCE by hand as a commented JSON5 document and returns true on success. Gson's
     * lenient reader accepts the // comment lines, so a file written here parses on the first pass
     * in parseJson. Any key added here also needs a matching read in mergeWithDefaults and a copy
     * in copyFrom.
     */
    private static boolean saveInternal() {
        try {
            ensureConfigDirectory();
            File configFile = new File(CONFIG_FILE);
            // Files.newBufferedWriter with no options creates the file or truncates an existing
            // one. Its whole old content is replaced by what follows.
            try (Writer writer = Files.newBufferedWriter(configFile.toPath(), StandardCharsets.UTF_8)) {
                // The current version is stamped before writing, so a file that was migrated on
                // load no longer reports its old version. Without this, the next load would see a
                // mismatch and rewrite the file again.
                INSTANCE.configVersion = CONFIG_VERSION; // Ensure current version is saved
            writer.write("{\n");
            writer.write("  // Config file version\n");
                // Values are concatenated with Java's toString, so booleans appear as true or
                // false and doubles as text such as 0.25 or 128.0. Every entry but the last ends
                // with a comma.
                writer.write("  \"configVersion\": " + INSTANCE.configVersion + ",\n\n");
            writer.write("  // Enable global recruitment system\n");
                writer.write("  \"enableRecruitSystem\": " + INSTANCE.enableRecruitSystem + ",\n\n");

            writer.write("  // Give manual to players on first join\n");
                writer.write("  \"enableFirstJoinManual\": " + INSTANCE.enableFirstJoinManual + ",\n\n");

            writer.write("  // Generate scrolls in treasure chests\n");
                writer.write("  \"enableScrollLootGeneration\": " + INSTANCE.enableScrollLootGeneration + ",\n\n");

            writer.write("  // Allow monsters to drop scrolls\n");
                writer.write("  \"enableScrollMobDrops\": " + INSTANCE.enableScrollMobDrops + ",\n\n");

            writer.write("  // Allow recalling soldiers to inventory (sneak + right click)\n");
                writer.write("  \"allowSoldierRecall\": " + INSTANCE.allowSoldierRecall + ",\n\n");

            writer.write("  // Allow changing soldier equipment (sneak + attack)\n");
                writer.write("  \"allowEquipmentChange\": " + INSTANCE.allowEquipmentChange + ",\n\n");

            writer.write("  // Whether units can drop any equipment under any circumstance\n");
                writer.write("  \"dropEquipment\": " + INSTANCE.dropEquipment + ",\n\n");

            writer.write("  // Whether units use managed equipment durability when attacking or taking hits\n");
                writer.write("  \"enableUnitEquipmentDurability\": " + INSTANCE.enableUnitEquipmentDurability + ",\n\n");

            writer.write("  // Whether units gradually maintain managed equipment back to 50% durability (only works when enableUnitEquipmentDurability is true)\n");
                writer.write("  \"enableUnitEquipmentSelfRepair\": " + INSTANCE.enableUnitEquipmentSelfRepair + ",\n\n");

            writer.write("  // Whether units play armor or horse armor hit sounds when taking damage while protected\n");
                writer.write("  \"enableArmorHitSound\": " + INSTANCE.enableArmorHitSound + ",\n\n");

            writer.write("  // Allow recalling siege units to inventory in survival mode (sneak + right click)\n");
                writer.write("  \"allowSiegeRecall\": " + INSTANCE.allowSiegeRecall + ",\n\n");

            writer.write("  // Allow melee attack creepers\n");
                writer.write("  \"allowMeleeAttackCreeper\": " + INSTANCE.allowMeleeAttackCreeper + ",\n\n");

            writer.write("  // Whether null-owner units are friendly to the Enemy faction: they will not fight vanilla/modded Enemy mobs,\n");
            writer.write("  // and the hostile target list / aggressive behavior below will apply only when this is true\n");
                writer.write("  \"nullOwnerUnitsFriendlyToEnemy\": " + INSTANCE.nullOwnerUnitsFriendlyToEnemy + ",\n\n");

            writer.write("  // When true and nullOwnerUnitsFriendlyToEnemy is true, null-owner non-siege units are removed in peaceful difficulty\n");
                writer.write("  \"removeNullOwnerUnitsInPeacefulWhenFriendlyToEnemy\": " + INSTANCE.removeNullOwnerUnitsInPeacefulWhenFriendlyToEnemy + ",\n\n");

            writer.write("  // When true and nullOwnerUnitsFriendlyToEnemy is true, null-owner non-siege units can naturally despawn\n");
                writer.write("  \"despawnNullOwnerUnitsWhenFriendlyToEnemy\": " + INSTANCE.despawnNullOwnerUnitsWhenFriendlyToEnemy + ",\n\n");

            writer.write("  // Whether null-owner units aggressively attack all living entities except natural creatures\n");
            writer.write("  // (Animal / WaterAnimal / AmbientCreature, such as livestock, fish, squid, dolphins, and bats) and Enemy mobs\n");
                writer.write("  \"nullOwnerUnitsAggressive\": " + INSTANCE.nullOwnerUnitsAggressive + ",\n\n");

            writer.write("  // Whether players can damage friendly units. When false, player melee, projectiles and compatible area damage cannot hurt friendly units\n");
                writer.write("  \"enablePlayerFriendlyFire\": " + INSTANCE.enablePlayerFriendlyFire + ",\n\n");

            writer.write("  // Player friendly fire damage multiplier (only used when enablePlayerFriendlyFire is true)\n");
                // A double written as 0.25 is read back by tryGetDouble as the same value, so
                // saving and loading round-trips.
                writer.write("  \"playerFriendlyFireDamageMultiplier\": " + INSTANCE.playerFriendlyFireDamageMultiplier + ",\n\n");

            writer.write("  // Whether soldiers share experience with the player upon killing mobs\n");
                writer.write("  \"shareExperienceWithPlayer\": " + INSTANCE.shareExperienceWithPlayer + ",\n\n");


            writer.write("  // Soldier follow distance configuration\n");
            writer.write("  // Follow distance (inner) - maximum follow distance when idle\n");
                writer.write("  \"followDistanceInner\": " + INSTANCE.followDistanceInner + ",\n");
            writer.write("  // Follow distance (outer) - maximum follow distance during combat\n");
                writer.write("  \"followDistanceOuter\": " + INSTANCE.followDistanceOuter + ",\n\n");

            writer.write("  // Base combat entity instant pathfinding range, used for immediate pathfinding when entities are not controlled by long-range pathfinding,\n");
            writer.write("  // such as before long-range paths finish or during formation movement. Higher values make entity pathfinding smarter but impact performance heavily\n");
            writer.write("  // (e.g., 20 supports 500 entities smoothly, 200 causes lag with just 50 entities)\n");
                writer.write("  \"baseCombatEntityPathfindingRange\": " + INSTANCE.baseCombatEntityPathfindingRange + ",\n\n");

            writer.write("  // Soldier level cap\n");
                writer.write("  \"soldierLevelCap\": " + INSTANCE.soldierLevelCap + ",\n\n");

            writer.write("  // Enable worship mechanism (resistance boost and health regeneration based on nearby controlled entities)\n");
                writer.write("  \"enableWorshipMechanism\": " + INSTANCE.enableWorshipMechanism + ",\n\n");

            writer.write("  // Enable player puppets (whether to convert players into controllable units in RTS mode)\n");
                writer.write("  \"enablePlayerPuppets\": " + INSTANCE.enablePlayerPuppets + ",\n\n");

            writer.write("  // Restore puppet command queue when returning to player\n");
                writer.write("  \"restorePuppetCommandQueue\": " + INSTANCE.restorePuppetCommandQueue + ",\n\n");

            writer.write("  // Half-size of the survival freecam cube centered on the player (creative mode ignores this)\n");
                writer.write("  \"freecamSurvivalRange\": " + INSTANCE.freecamSurvivalRange + ",\n");

            writer.write("  // Distance from the cube boundary where the warning border starts rendering\n");
                writer.write("  \"freecamBoundaryWarningDistance\": " + INSTANCE.freecamBoundaryWarningDistance + ",\n\n");

            writer.write("  // Enable the HYW RTSfreecam whitelist. When false, every player may use HYW RTSfreecam\n");
                writer.write("  \"enableRtsFreecamWhitelist\": " + INSTANCE.enableRtsFreecamWhitelist + ",\n\n");
            // The names are built into a Gson JsonArray so that its toString quotes and escapes
            // each one. For example, the list PlayerOne, PlayerTwo is written as
            // ["PlayerOne","PlayerTwo"].
            JsonArray whitelist = new JsonArray();
                for (String playerName : INSTANCE.rtsFreecamWhitelist) {
                whitelist.add(playerName);
            }
            writer.write("  // Player names allowed to use HYW RTSfreecam when the whitelist is enabled\n");
                writer.write("  \"rtsFreecamWhitelist\": " + whitelist + ",\n\n");

            writer.write("  // Enable Better Combat integration for HYW entities (requires Better Combat)\n");
                writer.write("  \"enableBetterCombatCompat\": " + INSTANCE.enableBetterCombatCompat + ",\n\n");


            writer.write("  // Enable Epic Fight integration (requires Epic Fight)\n");
                writer.write("  \"enableEpicFightCompat\": " + INSTANCE.enableEpicFightCompat + ",\n\n");


            writer.write("  // Enable Epic Knights compatibility (use Epic Knights equipment by default)\n");
                writer.write("  \"enableEpicKnightsCompat\": " + INSTANCE.enableEpicKnightsCompat + ",\n\n");

            writer.write("  // Enable automatic nearby structure simulation and materialization\n");
                // The file key enableStructureGeneration differs from the field name
                // enableNearStructureGeneration. mergeWithDefaults reads this same key, so the two
                // spellings must change together.
                writer.write("  \"enableStructureGeneration\": " + INSTANCE.enableNearStructureGeneration + ",\n\n");

            writer.write("  // Shared main-thread building placement budget per tick (milliseconds, clamped to 1-80)\n");
                writer.write("  \"buildingPlacementBudgetMillis\": " + INSTANCE.buildingPlacementBudgetMillis + ",\n\n");


            writer.write("  // Enable supply system (soldiers require supply and suffer penalties when not supplied)\n");
                // The last entry has no trailing comma, so the object stays valid for the first,
                // lenient parse pass.
                writer.write("  \"enableSupplySystem\": " + INSTANCE.enableSupplySystem + "\n");

            writer.write("}\n");
            System.out.println("Saved main config");
            }
            return true;
        } catch (IOException e) {
            System.err.println("Error saving main config: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Publishes a loaded or default object into INSTANCE one field at a time. A field that is not
     * copied here keeps its previous INSTANCE value across reloads.
     */
    private static void copyFrom(ServerModConfig other) {
        INSTANCE.configVersion = other.configVersion;
        INSTANCE.enableRecruitSystem = other.enableRecruitSystem;
        INSTANCE.enableFirstJoinManual = other.enableFirstJoinManual;
        INSTANCE.enableScrollLootGeneration = other.enableScrollLootGeneration;
        INSTANCE.enableScrollMobDrops = other.enableScrollMobDrops;
        INSTANCE.allowSoldierRecall = other.allowSoldierRecall;
        INSTANCE.allowEquipmentChange = other.allowEquipmentChange;
        INSTANCE.dropEquipment = other.dropEquipment;
        INSTANCE.enableUnitEquipmentDurability = other.enableUnitEquipmentDurability;
        INSTANCE.enableUnitEquipmentSelfRepair = other.enableUnitEquipmentSelfRepair;
        INSTANCE.enableArmorHitSound = other.enableArmorHitSound;
        INSTANCE.allowSiegeRecall = other.allowSiegeRecall;
        INSTANCE.followDistanceInner = other.followDistanceInner;
        INSTANCE.followDistanceOuter = other.followDistanceOuter;
        INSTANCE.baseCombatEntityPathfindingRange = other.baseCombatEntityPathfindingRange;
        INSTANCE.pathfindingTasksPerTick = other.pathfindingTasksPerTick;
        INSTANCE.soldierLevelCap = other.soldierLevelCap;
        INSTANCE.enableWorshipMechanism = other.enableWorshipMechanism;
        INSTANCE.allowMeleeAttackCreeper = other.allowMeleeAttackCreeper;
        INSTANCE.nullOwnerUnitsFriendlyToEnemy = other.nullOwnerUnitsFriendlyToEnemy;
        INSTANCE.removeNullOwnerUnitsInPeacefulWhenFriendlyToEnemy = other.removeNullOwnerUnitsInPeacefulWhenFriendlyToEnemy;
        INSTANCE.despawnNullOwnerUnitsWhenFriendlyToEnemy = other.despawnNullOwnerUnitsWhenFriendlyToEnemy;
        INSTANCE.nullOwnerUnitsAggressive = other.nullOwnerUnitsAggressive;
        INSTANCE.enablePlayerFriendlyFire = other.enablePlayerFriendlyFire;
        INSTANCE.playerFriendlyFireDamageMultiplier = other.playerFriendlyFireDamageMultiplier;
        INSTANCE.shareExperienceWithPlayer = other.shareExperienceWithPlayer;
        INSTANCE.enablePlayerPuppets = other.enablePlayerPuppets;
        INSTANCE.restorePuppetCommandQueue = other.restorePuppetCommandQueue;
        INSTANCE.freecamSurvivalRange = other.freecamSurvivalRange;
        INSTANCE.freecamBoundaryWarningDistance = other.freecamBoundaryWarningDistance;
        INSTANCE.enableRtsFreecamWhitelist = other.enableRtsFreecamWhitelist;
        // The list is copied into a new ArrayList. INSTANCE therefore never shares a mutable list
        // with the source object, which may be a throwaway default.
        INSTANCE.rtsFreecamWhitelist = new ArrayList<>(other.rtsFreecamWhitelist);
        INSTANCE.enableBetterCombatCompat = other.enableBetterCombatCompat;
        INSTANCE.enableEpicFightCompat = other.enableEpicFightCompat;
        INSTANCE.enableEpicKnightsCompat = other.enableEpicKnightsCompat;
        INSTANCE.enableNearStructureGeneration = other.enableNearStructureGeneration;
        INSTANCE.buildingPlacementBudgetMillis = other.buildingPlacementBudgetMillis;
        INSTANCE.enableSupplySystem = other.enableSupplySystem;
    }

    public boolean isEnableRecruitSystem() {
        return enableRecruitSystem;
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

    public boolean isDropEquipment() {
        return dropEquipment;
    }

    public boolean isEnableUnitEquipmentDurability() {
        return enableUnitEquipmentDurability;
    }

    public boolean isEnableUnitEquipmentSelfRepair() {
        return enableUnitEquipmentSelfRepair;
    }

    public boolean isEnableArmorHitSound() {
        return enableArmorHitSound;
    }

    public double getFollowDistanceInner() {
        return followDistanceInner;
    }

    public double getFollowDistanceOuter() {
        return followDistanceOuter;
    }

    public float getBaseCombatEntityPathfindingRange() {
        return baseCombatEntityPathfindingRange;
    }

    public int getPathfindingTasksPerTick() {
        return pathfindingTasksPerTick;
    }

    /**
     * Returns a fixed constant rather than a configurable field. The same holds for the next two
     * getters.
     */
    public int getGroupPathfindingStepsPerTick() {
        return GROUP_PATHFINDING_STEPS_PER_TICK;
    }

    public int getGroupPathfindingMaxExpandedNodes() {
        return GROUP_PATHFINDING_MAX_EXPANDED_NODES;
    }

    public int getGroupPathfindingSearchPadding() {
        return GROUP_PATHFINDING_SEARCH_PADDING;
    }

    public int getSoldierLevelCap() {
        return soldierLevelCap;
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

    public boolean isNullOwnerUnitsFriendlyToEnemy() {
        return nullOwnerUnitsFriendlyToEnemy;
    }

    public boolean isRemoveNullOwnerUnitsInPeacefulWhenFriendlyToEnemy() {
        return removeNullOwnerUnitsInPeacefulWhenFriendlyToEnemy;
    }

    public boolean isDespawnNullOwnerUnitsWhenFriendlyToEnemy() {
        return despawnNullOwnerUnitsWhenFriendlyToEnemy;
    }

    public boolean isNullOwnerUnitsAggressive() {
        return nullOwnerUnitsAggressive;
    }

    public boolean isEnablePlayerFriendlyFire() {
        return enablePlayerFriendlyFire;
    }

    public boolean isEnablePlayerPuppets() {
        return enablePlayerPuppets;
    }

    public boolean isRestorePuppetCommandQueue() {
        return restorePuppetCommandQueue;
    }

    public double getPlayerFriendlyFireDamageMultiplier() {
        return playerFriendlyFireDamageMultiplier;
    }

    public boolean isShareExperienceWithPlayer() {
        return shareExperienceWithPlayer;
    }

    public boolean isEnableBetterCombatCompat() {
        return enableBetterCombatCompat;
    }

    public boolean isEnableEpicFightCompat() {
        return enableEpicFightCompat;
    }

    public boolean isEnableEpicKnightsCompat() {
        return enableEpicKnightsCompat;
    }

    public boolean isEnableNearStructureGeneration() {
        return enableNearStructureGeneration;
    }

    public double getBuildingPlacementBudgetMillis() {
        // The stored value is clamped to 1 to 80 milliseconds on every read. For example, 0 reads
        // as 1.0, 120 as 80.0, and 40 stays 40.0.
        return Math.max(1.0D, Math.min(80.0D, buildingPlacementBudgetMillis));
    }

    public boolean isEnableSupplySystem() {
        return enableSupplySystem;
    }

    /**
     * If mkdirs fails, nothing is logged here. The later attempt to open the file then throws an
     * IOException, which the caller handles.
     */
    private static void ensureConfigDirectory() {
        File configDir = new File("config/hundredyearswar");
        // The message is printed only when the folder did not exist and was actually created.
        if (!configDir.exists() && configDir.mkdirs()) {
            System.out.println("Created config/hundredyearswar directory");
        }
    }

    /**
     * A missing or unparsable file is treated as an empty object. Every key then falls back to its
     * default and marks usedDefault, and the missing configVersion reads as 0. Both force a
     * rewrite, so the file is regenerated with defaults.
     */
    private static LoadResult readAndMergeConfig() {
        File configFile = new File(CONFIG_FILE);
        JsonObject json;
        if (!configFile.exists()) {
            System.out.println("hyw_main.json5 missing, writing defaults");
            json = new JsonObject();
        } else if ((json = parseJson(configFile)) == null) {
            System.err.println("Failed to parse config file, using defaults and rewriting file");
            json = new JsonObject();
        }
        // The legacy merge runs before the defaults merge, so keys copied from the old freecam
        // file count as present values rather than defaults.
        boolean legacyMerged = mergeLegacyFreecamConfig(json);
        MergeResult mergeResult = mergeWithDefaults(json);
        // A rewrite happens for any of three reasons: a legacy key was copied in, some key needed
        // a default or a legacy name, or the stored version differs from CONFIG_VERSION. For
        // example, a complete file stamped with version 15 is still rewritten to stamp 16.
        boolean rewrite = legacyMerged || mergeResult.requiresRewrite() || mergeResult.fileVersion() != CONFIG_VERSION;
        return new LoadResult(mergeResult.config(), rewrite);
    }

    /**
     * Returns the file's top-level object, or null if neither pass yields one. Callers treat null
     * as "no usable content".
     */
    private static JsonObject parseJson(File configFile) {
        // Try to parse as standard JSON first
        try (Reader reader = Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8)) {
            JsonReader jsonReader = new JsonReader(reader);
            // Lenient mode lets Gson accept // comments and unquoted names. That covers files
            // produced by saveInternal without needing the regex pass.
            jsonReader.setLenient(true);
            JsonElement element = JsonParser.parseReader(jsonReader);
            // A document whose top level is not an object, or an empty document, falls through to
            // the second pass instead of being returned.
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (Exception ignored) {
            // Try to strip comments and handle JSON5 syntax
        }

        // Strip comments and convert JSON5 syntax to standard JSON
        try {
            // Each pass has a job. Comment removal deletes everything from // to the end of a
            // line. Key quoting turns enableSupplySystem: true into "enableSupplySystem": true,
            // while a key already in quotes is left alone because a quote sits between the name
            // and the colon. The last two passes drop a comma before a closing brace or bracket,
            // so true,\n} becomes true}.
            String jsonContent = Files.readString(configFile.toPath(), StandardCharsets.UTF_8)
                    .replaceAll("(?m)//.*$", "") // Remove single-line comments
                    .replaceAll("([a-zA-Z_][a-zA-Z0-9_]*):", "\"$1\":") // Convert unquoted keys to quoted keys
                    .replaceAll(",\\s*}", "}") // Remove trailing commas before closing braces
                    .replaceAll(",\\s*]", "]"); // Remove trailing commas before closing brackets

            JsonElement element = JsonParser.parseString(jsonContent);
            // Null here means no usable object. The caller then uses an empty object, or skips the
            // legacy file.
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            return element.getAsJsonObject();
        } catch (Exception e) {
            System.err.println("Error reading config file " + configFile.getPath() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds a fresh config whose values come from the JSON where usable and from a second default
     * instance otherwise. Every helper shares one MergeState. Any missing, malformed or
     * legacy-named key sets usedDefault, which the caller turns into a file rewrite.
     */
    private static MergeResult mergeWithDefaults(JsonObject json) {
        ServerModConfig defaults = new ServerModConfig();
        ServerModConfig merged = new ServerModConfig();
        MergeState state = new MergeState();

        merged.configVersion = CONFIG_VERSION;
        // A missing configVersion reads as 0 and also marks usedDefault. A file with no version is
        // therefore both rewritten and treated as older than 15 for the budget migration below.
        int fileVersion = getAsInt(json, "configVersion", 0, state);

        merged.enableRecruitSystem = getAsBoolean(json, "enableRecruitSystem", defaults.enableRecruitSystem, state);
        merged.enableFirstJoinManual = getAsBoolean(json, "enableFirstJoinManual", defaults.enableFirstJoinManual, state);
        merged.enableScrollLootGeneration = getAsBoolean(json, "enableScrollLootGeneration", defaults.enableScrollLootGeneration, state);
        merged.enableScrollMobDrops = getAsBoolean(json, "enableScrollMobDrops", defaults.enableScrollMobDrops, state);
        merged.allowSoldierRecall = getAsBoolean(json, "allowSoldierRecall", defaults.allowSoldierRecall, state);
        merged.allowEquipmentChange = getAsBoolean(json, "allowEquipmentChange", defaults.allowEquipmentChange, state);
        merged.dropEquipment = getAsBoolean(json, "dropEquipment", defaults.dropEquipment, state);
        // The current key wins. If only the older name enableUnitEquipmentWear is present, its
        // value is used and the file is rewritten under the new name.
        merged.enableUnitEquipmentDurability = getAsBooleanWithLegacyKey(json, "enableUnitEquipmentDurability", "enableUnitEquipmentWear", defaults.enableUnitEquipmentDurability, state);
        merged.enableUnitEquipmentSelfRepair = getAsBoolean(json, "enableUnitEquipmentSelfRepair", defaults.enableUnitEquipmentSelfRepair, state);
        merged.enableArmorHitSound = getAsBoolean(json, "enableArmorHitSound", defaults.enableArmorHitSound, state);
        merged.allowSiegeRecall = getAsBoolean(json, "allowSiegeRecall", defaults.allowSiegeRecall, state);
        merged.followDistanceInner = getAsDouble(json, "followDistanceInner", defaults.followDistanceInner, state);
        merged.followDistanceOuter = getAsDouble(json, "followDistanceOuter", defaults.followDistanceOuter, state);
        merged.pathfindingTasksPerTick = getAsInt(json, "pathfindingTasksPerTick", defaults.pathfindingTasksPerTick, state);
        merged.baseCombatEntityPathfindingRange = getAsFloat(json, "baseCombatEntityPathfindingRange", defaults.baseCombatEntityPathfindingRange, state);
        merged.soldierLevelCap = getAsInt(json, "soldierLevelCap", defaults.soldierLevelCap, state);
        merged.enableWorshipMechanism = getAsBoolean(json, "enableWorshipMechanism", defaults.enableWorshipMechanism, state);
        merged.allowMeleeAttackCreeper = getAsBoolean(json, "allowMeleeAttackCreeper", defaults.allowMeleeAttackCreeper, state);
        // This setting has its own resolver, because older files could express it through three
        // other keys.
        merged.nullOwnerUnitsFriendlyToEnemy = getNullOwnerUnitsFriendlyToEnemy(json, defaults.nullOwnerUnitsFriendlyToEnemy, state);
        merged.removeNullOwnerUnitsInPeacefulWhenFriendlyToEnemy = getAsBoolean(json, "removeNullOwnerUnitsInPeacefulWhenFriendlyToEnemy", defaults.removeNullOwnerUnitsInPeacefulWhenFriendlyToEnemy, state);
        merged.despawnNullOwnerUnitsWhenFriendlyToEnemy = getAsBoolean(json, "despawnNullOwnerUnitsWhenFriendlyToEnemy", defaults.despawnNullOwnerUnitsWhenFriendlyToEnemy, state);
        merged.nullOwnerUnitsAggressive = getAsBoolean(json, "nullOwnerUnitsAggressive", defaults.nullOwnerUnitsAggressive, state);
        merged.enablePlayerFriendlyFire = getAsBoolean(json, "enablePlayerFriendlyFire", defaults.enablePlayerFriendlyFire, state);
        merged.playerFriendlyFireDamageMultiplier = getAsDouble(json, "playerFriendlyFireDamageMultiplier", defaults.playerFriendlyFireDamageMultiplier, state);
        merged.shareExperienceWithPlayer = getAsBoolean(json, "shareExperienceWithPlayer", defaults.shareExperienceWithPlayer, state);
        // These keys are no longer read. If either one is present, a rewrite is forced, and since
        // saveInternal writes only current keys, they disappear from the file.
        if (json.has("allowLevel4ArmySummoning") || json.has("allowNecromancySummoning")) {
            state.usedDefault = true;
        }
        merged.enablePlayerPuppets = getAsBoolean(json, "enablePlayerPuppets", defaults.enablePlayerPuppets, state);
        merged.restorePuppetCommandQueue = getAsBoolean(json, "restorePuppetCommandQueue", defaults.restorePuppetCommandQueue, state);
        merged.freecamSurvivalRange = getAsDouble(json, "freecamSurvivalRange", defaults.freecamSurvivalRange, state);
        merged.freecamBoundaryWarningDistance = getAsDouble(json, "freecamBoundaryWarningDistance", defaults.freecamBoundaryWarningDistance, state);
        merged.enableRtsFreecamWhitelist = getAsBoolean(json, "enableRtsFreecamWhitelist", defaults.enableRtsFreecamWhitelist, state);
        // The whitelist is normalized on read. Trimmed, case-insensitive duplicates and empty
        // names are dropped before it reaches INSTANCE.
        merged.rtsFreecamWhitelist = getAsStringList(json, "rtsFreecamWhitelist", defaults.rtsFreecamWhitelist, state);
        // The legacy names are tried in the order given, so enableBetterCombat takes precedence
        // over enableBetterMobCombat when both exist.
        merged.enableBetterCombatCompat = getAsBooleanWithLegacyKeys(json, "enableBetterCombatCompat", defaults.enableBetterCombatCompat, state, "enableBetterCombat", "enableBetterMobCombat");
        merged.enableEpicFightCompat = getAsBoolean(json, "enableEpicFightCompat", defaults.enableEpicFightCompat, state);
        merged.enableEpicKnightsCompat = getAsBoolean(json, "enableEpicKnightsCompat", defaults.enableEpicKnightsCompat, state);
        // The value is read from the key enableStructureGeneration, matching what saveInternal
        // writes.
        merged.enableNearStructureGeneration = getAsBoolean(json, "enableStructureGeneration", defaults.enableNearStructureGeneration, state);
        // The budget is clamped at read time as well as in its getter. Clamping alone does not
        // mark usedDefault, so a file holding 100 keeps that text until a rewrite is forced for
        // another reason, while INSTANCE holds 80.
        double placementBudgetMillis = Math.max(1.0D, Math.min(80.0D, getAsDouble(json, "buildingPlacementBudgetMillis", defaults.buildingPlacementBudgetMillis, state)));
        // Files older than version 15 that still hold exactly 20 ms are moved to 40 ms and
        // rewritten. For example, version 14 with 20.0 becomes 40.0, but version 14 with 25.0
        // stays 25.0, and version 15 with 20.0 stays 20.0. The tolerance absorbs text such as
        // 20.00001.
        if (fileVersion < 15 && Math.abs(placementBudgetMillis - 20.0D) < 0.0001D) {
            placementBudgetMillis = 40.0D;
            state.usedDefault = true;
        }
        merged.buildingPlacementBudgetMillis = placementBudgetMillis;
        merged.enableSupplySystem = getAsBoolean(json, "enableSupplySystem", defaults.enableSupplySystem, state);

        // The caller needs the version parsed from the file, not the version stored in merged,
        // which is always current.
        return new MergeResult(merged, state.usedDefault, fileVersion);
    }

    /**
     * Copies only the two whitelist keys from the old freecam file, and only where the main object
     * lacks them, so the main file always wins. It returns true if anything was copied, which
     * forces a rewrite and lets load archive the old file.
     */
    private static boolean mergeLegacyFreecamConfig(JsonObject json) {
        // With no legacy file, nothing is merged and no rewrite is caused by this step.
        if (!LEGACY_FREECAM_CONFIG_FILE.isFile()) {
            return false;
        }

        boolean merged = false;
        JsonObject legacyJson = parseJson(LEGACY_FREECAM_CONFIG_FILE);
        if (legacyJson != null) {
            if (!json.has("enableRtsFreecamWhitelist") && legacyJson.has("enableRtsFreecamWhitelist")) {
                // deepCopy keeps the main object from sharing element trees with the legacy
                // document.
                json.add("enableRtsFreecamWhitelist", legacyJson.get("enableRtsFreecamWhitelist").deepCopy());
                merged = true;
            }
            if (!json.has("rtsFreecamWhitelist") && legacyJson.has("rtsFreecamWhitelist")) {
                json.add("rtsFreecamWhitelist", legacyJson.get("rtsFreecamWhitelist").deepCopy());
                merged = true;
            }
        }
        return merged;
    }

    /**
     * A missing key or a non-array value returns a copy of the default and marks usedDefault.
     * Otherwise entries are trimmed, and empty names and case-insensitive repeats are dropped,
     * keeping the first spelling. For example, [" Knight ", "knight", "", 5, {}] yields Knight and
     * 5. Only the object entry marks usedDefault, because getAsString accepts any primitive.
     */
    private static List<String> getAsStringList(JsonObject json, String key, List<String> defaultValue, MergeState state) {
        JsonElement element = json.get(key);
        if (element == null || !element.isJsonArray()) {
            state.usedDefault = true;
            return new ArrayList<>(defaultValue);
        }

        List<String> values = new ArrayList<>();
        for (JsonElement entry : element.getAsJsonArray()) {
            // A JSON null inside the array is a JsonNull, not a primitive, so it is skipped and
            // flagged like an object entry.
            if (entry == null || !entry.isJsonPrimitive()) {
                state.usedDefault = true;
                continue;
            }
            String value = entry.getAsString().trim();
            // Dropped repeats and empty names do not mark usedDefault. The file keeps them until
            // some other reason causes a rewrite.
            if (!value.isEmpty() && values.stream().noneMatch(existing -> existing.equalsIgnoreCase(value))) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Returns the file value when tryGetBoolean can interpret it. Otherwise it marks usedDefault
     * and returns the default, so an unusable value such as "yes" also forces a rewrite.
     */
    private static boolean getAsBoolean(JsonObject json, String key, boolean defaultValue, MergeState state) {
        Boolean value = tryGetBoolean(json, key);
        if (value != null) {
            return value;
        }
        state.usedDefault = true;
        return defaultValue;
    }

    private static boolean getAsBooleanWithLegacyKey(JsonObject json, String key, String legacyKey,
                                                     boolean defaultValue, MergeState state) {
        // A single legacy name delegates to the varargs form.
        return getAsBooleanWithLegacyKeys(json, key, defaultValue, state, legacyKey);
    }

    /**
     * The current key is used without marking anything. A legacy key's value is kept but marks
     * usedDefault, so the file is rewritten under the current name. For example, a file holding
     * only "enableBetterMobCombat": false returns false and triggers a rewrite.
     */
    private static boolean getAsBooleanWithLegacyKeys(JsonObject json, String key, boolean defaultValue,
                                                      MergeState state, String... legacyKeys) {
        Boolean value = tryGetBoolean(json, key);
        if (value != null) {
            return value;
        }
        for (String legacyKey : legacyKeys) {
            Boolean legacyValue = tryGetBoolean(json, legacyKey);
            if (legacyValue != null) {
                state.usedDefault = true;
                return legacyValue;
            }
        }
        state.usedDefault = true;
        return defaultValue;
    }

    /**
     * Resolves in order: the current key, then nullOwnerUnitsAsEnemy, then the two older attack
     * keys, and any non-current source marks usedDefault. With both older keys present, the units
     * count as friendly unless both are true. For example, attack true and attacked true gives
     * false, and attack false and attacked true gives true.
     */
    private static boolean getNullOwnerUnitsFriendlyToEnemy(JsonObject json, boolean defaultValue, MergeState state) {
        Boolean value = tryGetBoolean(json, "nullOwnerUnitsFriendlyToEnemy");
        if (value != null) {
            return value;
        }
        Boolean legacyValue = tryGetBoolean(json, "nullOwnerUnitsAsEnemy");
        if (legacyValue != null) {
            state.usedDefault = true;
            return legacyValue;
        }

        Boolean attackEnemy = tryGetBoolean(json, "nullOwnerUnitsAttackEnemy");
        Boolean enemyAttack = tryGetBoolean(json, "enemyAttackNullOwnerUnits");
        if (attackEnemy == null && enemyAttack == null) {
            state.usedDefault = true;
            return defaultValue;
        }
        state.usedDefault = true;
        if (attackEnemy != null && enemyAttack != null) {
            return !attackEnemy || !enemyAttack;
        }
        // With only one of the two older keys present, the result is its negation. Here
        // nullOwnerUnitsAttackEnemy false yields true.
        if (attackEnemy != null) {
            return !attackEnemy;
        }
        return !enemyAttack;
    }

    /**
     * Returns null for a missing key, a JSON null, an object or array, or any unrecognized
     * primitive, which the callers read as "use the default". Numbers map to nonzero as true.
     * getAsInt truncates, so 0.5 reads as false. Strings are trimmed and lowercased, so " TRUE "
     * is accepted while "yes" is not.
     */
    private static Boolean tryGetBoolean(JsonObject json, String key) {
        if (!json.has(key)) {
            return null;
        }
        JsonElement element = json.get(key);
        if (!element.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return primitive.getAsInt() != 0;
        }
        if (primitive.isString()) {
            String value = primitive.getAsString().trim().toLowerCase();
            if ("true".equals(value) || "false".equals(value)) {
                return Boolean.parseBoolean(value);
            }
        }
        return null;
    }

    /**
     * The same default-and-flag pattern as getAsBoolean, applied to integers.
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
     * A number is truncated by intValue, and a string is parsed as a double and then cast. So
     * "12.9" gives 12, and "1e12" saturates at Integer.MAX_VALUE because of the narrowing cast. A
     * booleans or a non-numeric string gives null.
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

    private static double getAsDouble(JsonObject json, String key, double defaultValue, MergeState state) {
        Double value = tryGetDouble(json, key);
        if (value != null) {
            return value;
        }
        state.usedDefault = true;
        return defaultValue;
    }

    /**
     * Accepts JSON numbers and numeric strings such as "35.5". Anything else, including a boolean,
     * yields null.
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
     * Reuses the double parser and narrows the result to float, so 35.5 in the file becomes 35.5f.
     */
    private static float getAsFloat(JsonObject json, String key, float defaultValue, MergeState state) {
        Double value = tryGetDouble(json, key);
        if (value != null) {
            return value.floatValue();
        }
        state.usedDefault = true;
        return defaultValue;
    }

    /**
     * A mutable flag shared by every read in one merge. Readers only ever set it to true, so a
     * single fallback anywhere forces a rewrite.
     */
    private static class MergeState {
        private boolean usedDefault = false;
    }

    /**
     * Carries the merged config and the final rewrite decision from readAndMergeConfig to load.
     */
    private record LoadResult(ServerModConfig config, boolean rewriteRequired) {}

    /**
     * Carries the parsed file version separately from the config, whose own version is always
     * overwritten with the current one.
     */
    private record MergeResult(ServerModConfig config, boolean requiresRewrite, int fileVersion) {}

    /**
     * Get the current equipment.json file name based on configuration
     * 根据配置获取当前装备配置文件名
     *
     * @return The equipment file name to load
     */
    public static String getCurrentEquipmentFileName() {
        // Enabling the option alone is not enough. The mod id checked here must also be loaded,
        // otherwise the plain equipment.json is used even when the flag is true.
        boolean useEpicKnights = INSTANCE.isEnableEpicKnightsCompat() && ModList.get().isLoaded("magistuarmory");
        return useEpicKnights ? "equipment_epic_knights.json" : "equipment.json";
    }
}
