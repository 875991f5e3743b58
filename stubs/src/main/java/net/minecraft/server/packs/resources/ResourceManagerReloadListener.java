// Stand-in for Minecraft 1.21.1 net.minecraft.server.packs.resources.ResourceManagerReloadListener: only what this mod calls.
package net.minecraft.server.packs.resources;

/** A reload listener that reloads in one step from the manager. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
