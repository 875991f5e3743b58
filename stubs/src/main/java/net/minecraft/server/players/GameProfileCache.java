// Stand-in for Minecraft 1.21.1 net.minecraft.server.players.GameProfileCache: only what this mod calls.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** The profiles the server has seen, by id and by name. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();

    public void add(GameProfile profile) {
        byId.put(profile.getId(), profile);
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * Unknown names stay empty; Minecraft's may fetch them.
     */
    public Optional<GameProfile> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }
}
