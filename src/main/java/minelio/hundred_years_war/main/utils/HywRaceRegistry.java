/*
 * Maps race ids to translation keys in a static, shared map that keeps registration order for
 * listing. Lookups normalize the id first, so a null or blank id resolves to the default race, and
 * an unregistered id falls back to a key built from the same prefix.
 */
package minelio.hundred_years_war.main.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HywRaceRegistry {
    public static final String DEFAULT_RACE_ID = "mercenary";

    private static final Map<String, String> RACE_TRANSLATION_KEYS = new LinkedHashMap<>();

    static {
        register("mercenary", "recruitment.hundred_years_war.race.mercenary");
        register("undead", "recruitment.hundred_years_war.race.undead");
        register("bandit", "recruitment.hundred_years_war.race.bandit");
        register("desert_raider", "recruitment.hundred_years_war.race.desert_raider");
        register("wood_elf", "recruitment.hundred_years_war.race.wood_elf");
    }

    private HywRaceRegistry() {
    }

    public static void register(String raceId, String translationKey) {
        if (raceId == null || raceId.isBlank()) {
            return;
        }
        // A repeated id replaces its key but keeps its original position in the insertion-ordered
        // map.
        RACE_TRANSLATION_KEYS.put(raceId, translationKey);
    }

    public static String normalizeRaceId(String raceId) {
        if (raceId == null || raceId.isBlank()) {
            return DEFAULT_RACE_ID;
        }
        return raceId.trim().toLowerCase(Locale.ROOT);
    }

    public static String getTranslationKey(String raceId) {
        String normalized = normalizeRaceId(raceId);
        // Example: " Wood_Elf " becomes "wood_elf" and finds its registered key, while "orc"
        // yields recruitment.hundred_years_war.race.orc.
        return RACE_TRANSLATION_KEYS.getOrDefault(normalized, "recruitment.hundred_years_war.race." + normalized);
    }

    public static List<String> getRegisteredRaceIds() {
        return new ArrayList<>(RACE_TRANSLATION_KEYS.keySet());
    }
}
