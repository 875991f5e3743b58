/*
 * Decides per player whether RTS freecam may be used, from an on/off flag and a name whitelist
 * stored on ServerModConfig.INSTANCE. Each mutating method changes that shared state, calls
 * ServerModConfig.save() only when something actually changed, and returns whether it did. Names
 * are compared after trimming and ignoring case, against list entries that are trimmed as well.
 */
package minelio.hundred_years_war.main.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * RTS Freecam 白名单的访问入口，数据由 ServerModConfig 持有和保存。
 */
public final class RtsFreecamServerConfig {
    private RtsFreecamServerConfig() {
    }

    public static void load() {
        // 数据由 ServerModConfig 持有，这里无需单独加载。
    }

    public static void save() {
        ServerModConfig.save();
    }

    /**
     * When the whitelist is disabled, every non-null player passes; otherwise the profile name
     * must match an entry.
     */
    public static boolean canUse(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return !ServerModConfig.INSTANCE.enableRtsFreecamWhitelist
                || containsPlayerName(player.getGameProfile().getName());
    }

    public static boolean isWhitelistEnabled() {
        return ServerModConfig.INSTANCE.enableRtsFreecamWhitelist;
    }

    /**
     * Returns false and skips the save when the flag already has the requested value.
     */
    public static boolean setWhitelistEnabled(boolean enabled) {
        if (ServerModConfig.INSTANCE.enableRtsFreecamWhitelist == enabled) {
            return false;
        }
        ServerModConfig.INSTANCE.enableRtsFreecamWhitelist = enabled;
        save();
        return true;
    }

    /**
     * The trimmed name is what gets stored, so " Steve " is added as "Steve"; the duplicate check
     * ignores case, so "steve" is rejected if "Steve" is present.
     */
    public static boolean addPlayerName(String playerName) {
        String normalized = normalizePlayerName(playerName);
        if (normalized == null || containsPlayerName(normalized)) {
            return false;
        }
        ServerModConfig.INSTANCE.rtsFreecamWhitelist.add(normalized);
        save();
        return true;
    }

    /**
     * Removes every matching entry, not just the first, so case-variant duplicates in a
     * hand-edited list are all removed together.
     */
    public static boolean removePlayerName(String playerName) {
        String normalized = normalizePlayerName(playerName);
        if (normalized == null) {
            return false;
        }
        boolean removed = false;
        Iterator<String> iterator = ServerModConfig.INSTANCE.rtsFreecamWhitelist.iterator();
        while (iterator.hasNext()) {
            String existing = iterator.next();
            if (existing != null && existing.trim().equalsIgnoreCase(normalized)) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            save();
        }
        return removed;
    }

    public static boolean clearWhitelist() {
        if (ServerModConfig.INSTANCE.rtsFreecamWhitelist.isEmpty()) {
            return false;
        }
        ServerModConfig.INSTANCE.rtsFreecamWhitelist.clear();
        save();
        return true;
    }

    /**
     * Returns a copy, so callers can iterate or modify it without touching the live list.
     */
    public static List<String> getWhitelistSnapshot() {
        return new ArrayList<>(ServerModConfig.INSTANCE.rtsFreecamWhitelist);
    }

    private static boolean containsPlayerName(String playerName) {
        String normalized = normalizePlayerName(playerName);
        if (normalized == null) {
            return false;
        }
        for (String allowedName : ServerModConfig.INSTANCE.rtsFreecamWhitelist) {
            if (allowedName != null && allowedName.trim().equalsIgnoreCase(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null, empty or whitespace-only names become null, which every caller treats as no match and
     * no change.
     */
    private static String normalizePlayerName(String playerName) {
        if (playerName == null) {
            return null;
        }
        String normalized = playerName.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
