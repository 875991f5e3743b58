// Stand-in for NeoForge 21.1 net.neoforged.fml.ModList: only what this mod calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The mods that are loaded. */
public class ModList {
    private static ModList INSTANCE = new ModList(List.of());

    private final List<String> modIds;

    private ModList(List<String> modIds) {
        this.modIds = Collections.unmodifiableList(new ArrayList<>(modIds));
    }

    public static ModList of(List<String> modIds) {
        INSTANCE = new ModList(modIds);
        return INSTANCE;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    public int size() {
        return modIds.size();
    }
}
