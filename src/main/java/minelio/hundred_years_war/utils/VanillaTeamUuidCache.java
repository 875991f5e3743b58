/*
 * Maps a team name to the name-based UUID of "team:" + name, so the same name gives the same UUID
 * on every run; the concurrent map only memoizes the result across threads.
 */
package minelio.hundred_years_war.utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 把原版 Team 的名字稳定映射到 UUID 的快速缓存
 */
public final class VanillaTeamUuidCache {
    private static final Map<String, UUID> CACHE = new ConcurrentHashMap<>();

    public static UUID get(String teamName) {
        return CACHE.computeIfAbsent(
            teamName, n -> UUID.nameUUIDFromBytes(("team:" + n).getBytes(StandardCharsets.UTF_8)));
    }

    private VanillaTeamUuidCache(){}
}
