/*
 * Maps a team name to a stable UUID derived from "team:" plus the name, so the same name always
 * yields the same UUID, even after a restart; results are cached in a concurrent map.
 */
package minelio.hundred_years_war.main.utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VanillaTeamUuidCache {
    private static final Map<String, UUID> CACHE = new ConcurrentHashMap<>();

    private VanillaTeamUuidCache() {
    }

    public static UUID get(String teamName) {
        return CACHE.computeIfAbsent(teamName,
                n -> UUID.nameUUIDFromBytes(("team:" + n).getBytes(StandardCharsets.UTF_8)));
    }
}
