package minelio.hundred_years_war.main.entity.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/**
 * Server-wide switch for the AI of combat units, set by /hyw_ai. While it is off, BaseCombatEntity
 * skips its goals, navigation and controls, so units stand still but still take damage and can be
 * ridden. Held per server instance and not saved: a restart turns the AI back on.
 */
public final class BaseCombatAiControl {
    /**
     * Only whether a key is present matters; the stored TRUE is never read. Weak keys let a
     * stopped server's entry be collected.
     */
    private static final Map<MinecraftServer, Boolean> DISABLED = Collections.synchronizedMap(new WeakHashMap<>());

    private BaseCombatAiControl() {
    }

    public static void setDisabled(MinecraftServer server, boolean disabled) {
        // A null server is ignored, and isDisabled reports it as enabled.
        if (server == null) {
            return;
        }
        if (disabled) {
            DISABLED.put(server, Boolean.TRUE);
        } else {
            // Removing rather than storing FALSE keeps the map holding disabled servers only.
            DISABLED.remove(server);
        }
    }

    /**
     * Flips the switch and returns the new disabled state.
     */
    public static boolean toggle(MinecraftServer server) {
        boolean disabled = !isDisabled(server);
        setDisabled(server, disabled);
        return disabled;
    }

    public static boolean isDisabled(MinecraftServer server) {
        return server != null && DISABLED.containsKey(server);
    }
}
