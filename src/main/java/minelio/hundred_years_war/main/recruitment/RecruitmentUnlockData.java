/*
 * Keeps, for each player UUID, a set of recruitment unlock keys as world saved data, and decides
 * whether a player may recruit a unit type. get always reads from the overworld's storage when a
 * server is present, so all dimensions share one instance. The NBT constructor and save mirror
 * each other: a "Players" list of compounds, each holding "PlayerUuid" and a string list
 * "Unlocks". Empty sets are dropped in both directions. unlock marks the data dirty so the next
 * save writes it.
 */
package minelio.hundred_years_war.main.recruitment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import minelio.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public class RecruitmentUnlockData extends SavedData {
    public static final String UNLOCK_DESERT_RAIDER = "desert_raider";
    public static final String UNLOCK_DESERT_RAIDER_ASSASSIN = "desert_raider_assassin";

    private static final String DATA_NAME = "hundred_years_war_recruitment_unlocks";
    private static final String DESERT_RAIDER_RACE = "desert_raider";
    private static final String DESERT_RAIDER_ASSASSIN_UNIT = "desert_raider_assassin";
    /**
     * Desert raider units that need no unlock even though they belong to that race.
     */
    private static final Set<String> DESERT_RAIDER_UNLOCK_EXCLUDED_UNITS = Set.of(
            "desert_raider_assassin_chief",
            "desert_raider_boss"
    );

    private final Map<UUID, Set<String>> playerUnlocks = new HashMap<>();

    public RecruitmentUnlockData() {
    }

    public RecruitmentUnlockData(CompoundTag tag, HolderLookup.Provider registries) {
        // 10 and 8 are the NBT type ids for compound and string tags, so entries of any other type
        // are not read.
        ListTag entries = tag.getList("Players", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entryTag = entries.getCompound(i);
            // Entries without a UUID are skipped rather than failing the load.
            if (!entryTag.hasUUID("PlayerUuid")) {
                continue;
            }

            Set<String> unlocks = new HashSet<>();
            ListTag unlockTags = entryTag.getList("Unlocks", 8);
            for (int j = 0; j < unlockTags.size(); j++) {
                String unlock = unlockTags.getString(j);
                if (!unlock.isBlank()) {
                    unlocks.add(unlock);
                }
            }

            // A player with no non-blank unlocks gets no map entry, which matches what save leaves
            // out.
            if (!unlocks.isEmpty()) {
                playerUnlocks.put(entryTag.getUUID("PlayerUuid"), unlocks);
            }
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, Set<String>> entry : playerUnlocks.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }

            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("PlayerUuid", entry.getKey());

            ListTag unlockTags = new ListTag();
            for (String unlock : entry.getValue()) {
                unlockTags.add(StringTag.valueOf(unlock));
            }
            entryTag.put("Unlocks", unlockTags);
            entries.add(entryTag);
        }
        tag.put("Players", entries);
        return tag;
    }

    public static RecruitmentUnlockData get(ServerLevel world) {
        // Falls back to the given level when it has no server reference.
        ServerLevel storageLevel = world.getServer() != null ? world.getServer().overworld() : world;
        DimensionDataStorage storage = storageLevel.getDataStorage();
        // The same constructors serve the fresh-data case and the load-from-NBT case; no data
        // fixer type is given.
        return storage.computeIfAbsent(
                new SavedData.Factory<>(
                        RecruitmentUnlockData::new,
                        RecruitmentUnlockData::new,
                        null
                ),
                DATA_NAME
        );
    }

    /**
     * Creates the player's set on first use and returns false without marking dirty when the key
     * is already present.
     */
    public boolean unlock(UUID playerUuid, String unlockKey) {
        Set<String> unlocks = playerUnlocks.computeIfAbsent(playerUuid, ignored -> new HashSet<>());
        if (!unlocks.add(unlockKey)) {
            return false;
        }

        setDirty();
        return true;
    }

    public boolean hasUnlock(UUID playerUuid, String unlockKey) {
        Set<String> unlocks = playerUnlocks.get(playerUuid);
        return unlocks != null && unlocks.contains(unlockKey);
    }

    public static boolean canRecruitUnit(Player player, RecruitmentConfig.UnitTypeConfig unitType) {
        String requiredUnlock = getRequiredUnlock(unitType);
        // Units with no requirement and creative-mode players are always allowed.
        if (requiredUnlock == null || player.isCreative()) {
            return true;
        }

        if (player.level() instanceof ServerLevel serverLevel) {
            return get(serverLevel).hasUnlock(player.getUUID(), requiredUnlock);
        }

        // Without a server level the stored data cannot be read, so a gated unit is refused.
        return false;
    }

    /**
     * Example: a normalized race of "desert_raider" with unit "desert_raider_assassin" needs the
     * assassin unlock, "desert_raider_boss" needs nothing, and any other unit of that race needs
     * the general desert raider unlock. Units of other races return null.
     */
    private static String getRequiredUnlock(RecruitmentConfig.UnitTypeConfig unitType) {
        String raceId = RecruitmentConfigManager.normalizeRaceId(unitType.getRaceId());
        if (!DESERT_RAIDER_RACE.equals(raceId)) {
            return null;
        }

        String unitId = unitType.getId();
        if (DESERT_RAIDER_ASSASSIN_UNIT.equals(unitId)) {
            return UNLOCK_DESERT_RAIDER_ASSASSIN;
        }
        if (DESERT_RAIDER_UNLOCK_EXCLUDED_UNITS.contains(unitId)) {
            return null;
        }

        return UNLOCK_DESERT_RAIDER;
    }
}
