// Stand-in for NeoForge 21.1 net.neoforged.fml.loading.LoadingModList: only what this mod calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

/** The mods found before loading starts: one file a mod id. */
public class LoadingModList {
    private static LoadingModList INSTANCE;

    private final Map<String, ModFileInfo> modFiles = new LinkedHashMap<>();

    private LoadingModList(List<String> modIds) {
        for (String modId : modIds) {
            modFiles.put(modId, new ModFileInfo(modId));
        }
    }

    public static LoadingModList of(List<String> modIds) {
        INSTANCE = new LoadingModList(modIds);
        return INSTANCE;
    }

    public static LoadingModList get() {
        return INSTANCE;
    }

    public ModFileInfo getModFileById(String modId) {
        return modFiles.get(modId);
    }

    /** No mod file is a jar here: resources come from the class path. */
    public Path findResource(String className) {
        return null;
    }
}
