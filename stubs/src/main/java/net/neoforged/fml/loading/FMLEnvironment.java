// Stand-in for NeoForge 21.1 net.neoforged.fml.loading.FMLEnvironment: only what this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side this game runs as; the loader sets it before the mod is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;
    /**
     * Both fields are final in NeoForge and read from the loader; here they can be assigned.
     */
    public static boolean production = false;
}
