// Stand-in for NeoForge 21.1 net.neoforged.fml.loading.moddiscovery.ModFileInfo: only what this mod calls.
package net.neoforged.fml.loading.moddiscovery;

public class ModFileInfo {
    private final String modId;

    public ModFileInfo(String modId) {
        this.modId = modId;
    }

    /**
     * Gives the mod id here; NeoForge gives the module name of the mod's jar.
     */
    public String moduleName() {
        return modId;
    }
}
