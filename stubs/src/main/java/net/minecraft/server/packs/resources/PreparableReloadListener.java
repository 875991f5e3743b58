// Stand-in for Minecraft 1.21.1 net.minecraft.server.packs.resources.PreparableReloadListener: only what this mod calls.
package net.minecraft.server.packs.resources;

/** Something that reloads its state when the packs change. */
public interface PreparableReloadListener {
    default String getName() {
        return getClass().getSimpleName();
    }
}
