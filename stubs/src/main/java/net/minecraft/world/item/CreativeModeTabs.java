// Stand-in for Minecraft 1.21.1 net.minecraft.world.item.CreativeModeTabs: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTabs {
    private static CreativeModeTab.ItemDisplayParameters cachedParameters;

    /**
     * Rebuilds the tab contents when the parameters changed since the last build; the stand-in has
     * no tab registry to walk, so it only records the parameters and reports whether they changed.
     */
    public static boolean tryRebuildTabContents(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions, holders);
        if (parameters.equals(cachedParameters)) {
            return false;
        }
        cachedParameters = parameters;
        return true;
    }
}
